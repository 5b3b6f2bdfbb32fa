/*
 * Checks the filtered attachment export end to end through three servlets. The filter servlet
 * lists the attachment categories. The filter-download servlet writes a zip into the home's
 * data/AMJ folder and answers its path as JSON. The local-storage servlet then streams that zip
 * once. Every case reads data seeded once by JqlFunctionsTest.prepare and gets its zips through
 * filteredZip.
 */
package com.valnovia.jira.jax.servlet.servlet.attachmentExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valnovia.jira.jax.servlet.JamTestSupport;
import com.valnovia.jira.jax.servlet.jqlFunctions.JqlFunctionsTest;
import com.valnovia.jira.jax.servlet.servlet.WebServlet_AttachmentsFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The filtered download: the category list, the filtered zip in local storage, and its download. */
public class FilteredDownloadTest extends JamTestSupport {

    /**
     * Runs once for the class, so the expected entries in both tests depend on the issues and
     * attachments that JqlFunctionsTest.prepare sets up.
     */
    @BeforeClass
    public static void prepareData() throws Exception {
        JqlFunctionsTest.prepare();
    }

    /**
     * Asks the download servlet to build a filtered zip and returns the file named by
     * downloadAttachmentsPath in its JSON answer; the caller must then download or delete that
     * file.
     */
    static File filteredZip(String jql, String types, String categories) throws Exception {
        Call answer = call(licensed(WebServlet_AttachmentsFilterDownload.class), "GET", new Call().param("userJqlQuery", jql)
                .param("attachmentsTypes", types).param("attachmentsSize", "-1").param("selectedCategoryValue", categories));
        return new File(new JSONObject(answer.text()).getString("downloadAttachmentsPath"));
    }

    @Test
    public void listsCategoriesBuildsTheFilteredZipAndAnswersItOnceFromLocalStorage() throws Exception {
        JSONArray categories = new JSONObject(call(licensed(WebServlet_AttachmentsFilter.class), "GET", new Call()).text())
                .getJSONArray("attachmentsCategories");
        // Labels are compared as a set, so the order in which categories are listed does not
        // matter.
        assertEquals(2, categories.length());
        assertEquals(new HashSet<>(Arrays.asList("Docs", "Uncategorized")),
                new HashSet<>(Arrays.asList(categories.getJSONObject(0).getString("label"), categories.getJSONObject(1).getString("label"))));

        // The upper-case CSV still keeps report.csv, so the type filter is expected to ignore
        // case; the empty category list "[]" keeps files of both categories.
        File zip = filteredZip("issue in hasAttachmentsOf(alice, admin)", "pdf,txt,CSV", "[]");
        assertEquals(new File(home, "data/AMJ"), zip.getParentFile().getAbsoluteFile());
        Call download = call(licensed(WebServlet_DownloadFilteredAttachmentsFromLocalStorage.class), "GET",
                new Call().param("dataPath", zip.getPath()));
        assertEquals("attachment;filename=\"" + zip.getName() + "\"", download.headers.get("Content-Disposition"));
        assertEquals(Arrays.asList("ALPHA/ALPHA-1/notes.txt", "ALPHA/ALPHA-1/guide.pdf", "ALPHA/ALPHA-2/report.csv", "BETA/BETA-2/readme.txt"),
                JqlFunctionsTest.entries(download.out.toByteArray()));
        // The zip may be removed only after the answer is sent, so this polls up to 50 times with
        // 100 ms sleeps, about 5 seconds, before asserting.
        for (int i = 0; i < 50 && zip.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(zip.exists());
        // A second request for the same path gets 404, so each filtered zip can be downloaded only
        // once.
        assertEquals(404, call(licensed(WebServlet_DownloadFilteredAttachmentsFromLocalStorage.class), "GET",
                new Call().param("dataPath", zip.getPath())).status);
    }

    @Test
    public void categoryFilterKeepsOnlyTheFilesOfTheSelectedCategories() throws Exception {
        // With empty JQL and empty types, only the Docs category narrows the result, to guide.pdf.
        assertEquals(Arrays.asList("ALPHA/ALPHA-1/guide.pdf"), entries(filteredZip("", "", "[{\"label\":\"Docs\",\"value\":1}]")));
        // The lower-case label still matches Uncategorized; guide.pdf drops out as Docs, and
        // readme.txt because it is in project BETA.
        assertEquals(Arrays.asList("ALPHA/ALPHA-1/notes.txt", "ALPHA/ALPHA-1/screenshot.png", "ALPHA/ALPHA-2/report.csv"),
                entries(filteredZip("project = ALPHA", "png,txt,csv", "[{\"label\":\"uncategorized\",\"value\":2}]")));
    }

    /**
     * Zips read here never pass through the download servlet, so this deletes them itself;
     * Files.delete throws if the file is already gone.
     */
    static List<String> entries(File zip) throws Exception {
        List<String> entries = JqlFunctionsTest.entries(Files.readAllBytes(zip.toPath()));
        Files.delete(zip.toPath());
        return entries;
    }
}
