/*
 * Drives the backup schedule servlet end to end. Schedules are added, updated and deleted through
 * POST and read back through GET. Their Quartz jobs are fired on time or by hand, and the test
 * checks the zip written into the folder set with the backup config servlet. schedule() and
 * listed() wrap the servlet's JSON answers. Each test waits for the zip by polling the folder,
 * because the job runs on Quartz's own threads.
 */
package com.valnovia.jira.jax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.valnovia.jira.jax.servlet.db.objects.AttachmentsBackupSchedulerGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Calendar;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import standin.Runner;

public class Servlet_AttachmentsBackupSchedulerTest extends JamTestSupport {

    /**
     * A fresh servlet instance is made per request, so the schedules that GET lists come from the
     * store and not from the servlet instance.
     */
    static HttpServlet schedules() throws Exception {
        return (HttpServlet) Runner.create(Servlet_AttachmentsBackupScheduler.class.getName());
    }

    /** Adds or updates a schedule starting at the given time; answers its id. */
    static int schedule(Call call, String projects, int period, Calendar start) throws Exception {
        // startTime joins the 12-hour hour, the unpadded minute and the AM_PM flag, so 14:05
        // becomes "2:5:1". startDate carries the full milliseconds of the same Calendar.
        call.param("selectedProjects", projects).param("period", String.valueOf(period)).param("startDate", String.valueOf(start.getTimeInMillis()))
                .param("startTime", start.get(Calendar.HOUR) + ":" + start.get(Calendar.MINUTE) + ":" + start.get(Calendar.AM_PM));
        String answer = call(schedules(), "POST", call).text();
        // An empty answer yields 0; otherwise the result is the id of the first entry in the
        // answer's schedulers array.
        return answer.isEmpty() ? 0 : new JSONObject(answer).getJSONArray("schedulers").getJSONObject(0).getInt("id");
    }

    /** The stored schedule of that id as GET lists it, or null. */
    static JSONObject listed(int id) throws Exception {
        JSONObject listed = null;
        // Walks every listed schedule and keeps the last one whose id matches, so null means no
        // stored schedule has that id.
        for (Object each : new JSONObject(call(schedules(), "GET", new Call()).text()).getJSONArray("schedulers")) {
            listed = ((JSONObject) each).getInt("id") == id ? (JSONObject) each : listed;
        }
        return listed;
    }

    @Test
    public void aScheduleStartingThisMinuteFiresAndWritesTheZipIntoTheConfiguredFolder() throws Exception {
        File dir = new File(home, "scheduled");
        // The folder is configured before the schedule is added, so the job writes its zip there.
        call((HttpServlet) Runner.create(Servlet_AttachmentBackupConfig.class.getName()), "POST", new Call().param("backupDirectory", dir.getPath()));
        // Past second 50, the 11-second sleep carries the clock into the next minute. The start
        // taken below then falls in the same minute that the scheduler counts as now.
        if (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(11000); // the start keeps whole minutes; a start a minute late would wait a day
        }
        schedule(new Call().param("operation", "add"), "[\"ALPHA\",\"BETA\"]", 4, Calendar.getInstance());
        String[] zips = new String[0];
        // Polls up to 100 times at 200 ms, about 20 seconds in all, until a zip shows up.
        for (int i = 0; i < 100 && zips.length == 0; i++) {
            Thread.sleep(200);
            zips = dir.list((d, name) -> name.endsWith(".zip"));
        }
        assertEquals(1, zips.length);
        // Waits a further half second after the zip first appears before opening it.
        Thread.sleep(500);
        try (ZipFile zip = new ZipFile(new File(dir, zips[0]))) {
            TreeSet<String> files = new TreeSet<>();
            // Each file entry's name is cut after its first slash, so only the project/issue/file
            // part is compared. ProjectsInformation.xml, by contrast, is looked up by its full
            // name.
            zip.stream().filter(entry -> !entry.isDirectory()).forEach(entry -> files.add(entry.getName().substring(entry.getName().indexOf('/') + 1)));
            assertTrue(files.toString(), files.containsAll(java.util.Arrays.asList("ALPHA/ALPHA-1/notes.txt", "ALPHA/ALPHA-2/report.csv",
                    "BETA/BETA-2/readme.txt")));
            assertNotNull(zip.getEntry("ProjectsInformation.xml"));
        }
        // The GET answer also reports the configured folder and the projects that can be chosen.
        JSONObject answer = new JSONObject(call(schedules(), "GET", new Call()).text());
        assertEquals(dir.getPath(), answer.getString("backupDirectory"));
        assertTrue(answer.toString(), answer.getJSONArray("projects").toString().contains("BETA"));
    }

    /** Two attachments of one issue named alike without an extension each keep their own entry and bytes. */
    @Test
    public void aRepeatedNameWithoutExtensionKeepsItsOwnEntry() throws Exception {
        // Two temporary files, both named LICENSE and of five and six bytes, are added to issue
        // 10100, which the zip places under ALPHA-1.
        http("POST", "/rest/internal/1.0/AttachTemporaryFile?filename=LICENSE&size=5&issueId=10100", "first".getBytes(), "admin", 201);
        http("POST", "/rest/internal/1.0/AttachTemporaryFile?filename=LICENSE&size=6&issueId=10100", "second".getBytes(), "admin", 201);
        File dir = new File(home, "repeated");
        call((HttpServlet) Runner.create(Servlet_AttachmentBackupConfig.class.getName()), "POST", new Call().param("backupDirectory", dir.getPath()));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Starting tomorrow keeps the trigger from firing by itself. The job is then run at once
        // through Quartz, under the name the generator derives from the id.
        int id = schedule(new Call().param("operation", "add"), "[\"ALPHA\"]", 3, tomorrow);
        StdSchedulerFactory.getDefaultScheduler().triggerJob(new JobKey(AttachmentsBackupSchedulerGenerator.generateJobName(id), AttachmentsBackupSchedulerGenerator.GROUP_NAME));
        String[] zips = new String[0];
        for (int i = 0; i < 100 && zips.length == 0; i++) {
            Thread.sleep(200);
            zips = dir.list((d, name) -> name.endsWith(".zip"));
        }
        Thread.sleep(500);
        TreeSet<String> contents = new TreeSet<>();
        try (ZipFile zip = new ZipFile(new File(dir, zips[0]))) {
            // Reads any entry whose path ends in ALPHA/ALPHA-1/LICENSE plus any suffix. The
            // TreeSet sorts the contents; if both entries held the same bytes, it would hold one
            // element and the comparison would fail.
            zip.stream().filter(entry -> entry.getName().matches(".*/ALPHA/ALPHA-1/LICENSE.*")).forEach(entry -> {
                try (InputStream in = zip.getInputStream(entry)) {
                    contents.add(new String(in.readAllBytes()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        assertEquals("[first, second]", contents.toString());
    }

    @Test
    public void updateAndDeleteChangeTheStoredScheduleAndAStartRebuildsItsJob() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        int id = schedule(new Call().param("operation", "add"), "[\"ALPHA\"]", 3, tomorrow);
        // The update keeps the id and replaces the projects and the period.
        schedule(new Call().param("operation", "update").param("id", String.valueOf(id)), "[\"BETA\"]", 2, tomorrow);
        assertEquals("2 [\"BETA\"]", listed(id).getInt("period") + " " + listed(id).getJSONArray("schedulerProjects"));

        // Quartz keeps its jobs in memory: after a start InstallationListener's timer task rebuilds them
        Scheduler quartz = StdSchedulerFactory.getDefaultScheduler();
        JobKey job = new JobKey(AttachmentsBackupSchedulerGenerator.generateJobName(id), AttachmentsBackupSchedulerGenerator.GROUP_NAME);
        // deleteJob returning true shows the job existed. After checkAndBuildIfNecessary, the same
        // key must resolve to a job again.
        assertTrue(quartz.deleteJob(job));
        new AttachmentsBackupSchedulerGenerator(ComponentAccessor.getComponent(ActiveObjects.class)).checkAndBuildIfNecessary();
        assertNotNull(quartz.getJobDetail(job));

        // The delete still sends projects and a period because schedule() always sets them; the
        // check below looks only at the id.
        schedule(new Call().param("operation", "delete").param("id", String.valueOf(id)), "[]", 2, tomorrow);
        assertNull(listed(id));
    }
}
