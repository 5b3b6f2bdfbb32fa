/*
 * Checks the progress servlet's JSON for a progressBarKey: ZIP_FILE_NAME, the done share PBINDEX
 * and NUM_OF_ACTIVE_EXT. One test polls it while a real extraction runs on another thread. The
 * other puts sizes straight into the shared ProgressBarIndicator singleton and reads how the share
 * is cut and how a finished key ends.
 */
package com.valnovia.jira.jax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class JamBackupProgressTest extends JamTestSupport {

    static JSONObject poll(JamBackupProgress progress, String key) throws Exception {
        return new JSONObject(call(progress, "GET", new Call().param("progressBarKey", key)).text());
    }

    @Test
    public void pollsFollowARunningExtractionUnderItsKey() throws Exception {
        // A random file of 16 << 20 = 16,777,216 bytes on issue 10102 gives the extraction enough
        // to copy for it to be seen under way; seed 1 keeps the bytes the same on each run.
        byte[] big = new byte[16 << 20];
        new Random(1).nextBytes(big);
        http("POST", "/rest/internal/1.0/AttachTemporaryFile?filename=big.bin&size=" + big.length + "&issueId=10102", big, "admin", 201);
        File dir = new File(home, "progress");
        JamExtractServlet extract = licensed(JamExtractServlet.class);
        JamBackupProgress progress = licensed(JamBackupProgress.class);
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Failures on the thread are kept and asserted after join, since JUnit only sees what its
        // own thread throws.
        Thread running = new Thread(() -> {
            try {
                login("admin");
                call(extract, "POST", new Call().param("backupDirectory", dir.getPath()).param("projectSelect", "10000", "10001")
                        .param("asZipFile", "1").param("progressBarKey", "run-1"));
            } catch (Exception e) {
                failure.set(e);
            }
        });
        running.start();
        List<String> underWay = new ArrayList<>();
        // Polls as often as it can while the thread lives, noting the name and the active count
        // only while a name is set and the share is below 1.
        while (running.isAlive()) {
            JSONObject answer = poll(progress, "run-1");
            if (!answer.optString("ZIP_FILE_NAME").isEmpty() && answer.getDouble("PBINDEX") < 1) {
                underWay.add(answer.getString("ZIP_FILE_NAME") + " " + answer.getInt("NUM_OF_ACTIVE_EXT"));
            }
        }
        running.join();
        assertEquals(null, failure.get());
        // At least one poll must have named the zip now in the folder, with one active extraction.
        assertTrue(underWay.toString(), underWay.contains(dir.list()[0] + " 1"));
        JSONObject done = poll(progress, "run-1");
        assertEquals("", done.getString("ZIP_FILE_NAME"));
        assertEquals(1, done.getInt("PBINDEX"));
        assertEquals(0, done.getInt("NUM_OF_ACTIVE_EXT"));
    }

    @Test
    public void answersTheShareCutToTwoDecimalsAndForgetsTheKeyOnceDone() throws Exception {
        // Worked shares: 500 of 1000 answers 0.5, and 456 of 1000, that is 0.456, answers 0.45,
        // cut rather than rounded.
        ProgressBarIndicator indicator = ProgressBarIndicator.getProgressBarIndicatorInstance();
        indicator.putZipFileName("half", "half.zip");
        indicator.putTotalSize("half", 1000);
        indicator.putCurrentSize("half", 500);
        JamBackupProgress progress = licensed(JamBackupProgress.class);
        assertEquals("half.zip 0.5", poll(progress, "half").getString("ZIP_FILE_NAME") + " " + poll(progress, "half").getString("PBINDEX"));
        indicator.putCurrentSize("half", 456);
        assertEquals("0.45", poll(progress, "half").getString("PBINDEX"));
        // At the total the answer is the name, 1 and 0, and the key's data is removed, so
        // getIndicatorData returns null.
        indicator.putCurrentSize("half", 1000);
        JSONObject done = poll(progress, "half");
        assertEquals("half.zip 1 0", done.getString("ZIP_FILE_NAME") + " " + done.get("PBINDEX") + " " + done.get("NUM_OF_ACTIVE_EXT"));
        assertEquals(null, indicator.getIndicatorData("half"));
    }
}
