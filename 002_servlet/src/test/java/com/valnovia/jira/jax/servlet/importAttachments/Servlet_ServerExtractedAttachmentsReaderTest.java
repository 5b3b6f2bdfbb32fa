/*
 * Tests the server-side backup reader: a GET scans a folder for backup zips and describes each
 * one, and a POST imports the attachments of chosen projects from one zip, answering per-project
 * counts and the issues it could not import. Several tests put extra files next to the backup to
 * show what the scan and the import reject. A logged-in user is required for both methods.
 */
package com.valnovia.jira.jax.servlet.importAttachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnovia.jira.jax.servlet.JamImportAttachmentsServletTest;
import com.valnovia.jira.jax.servlet.JamTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class Servlet_ServerExtractedAttachmentsReaderTest extends JamTestSupport {

    @Test
    public void listsTheBackupsOfAFolderAndImportsFromOne() throws Exception {
        // The snapshot is taken before anything changes; after clearing and importing, the host's
        // attachments must match it exactly.
        Map<String, List<String>> before = JamImportAttachmentsServletTest.attachments();
        File zip = JamImportAttachmentsServletTest.backup();
        File folder = zip.getParentFile();
        // A zip holding one plain entry and a loose file sit beside the backup; the listing must
        // skip both and report a single backup.
        try (ZipOutputStream other = new ZipOutputStream(new FileOutputStream(new File(folder, "other.zip")))) {
            other.putNextEntry(new ZipEntry("a/notes.txt"));
        }
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});
        JSONArray backups = new JSONArray(call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "GET",
                new Call().param("attchDirectory", folder.getPath())).text());
        assertEquals(1, backups.length());
        assertEquals(zip.getName(), backups.getJSONObject(0).getString("zipFileName"));
        assertEquals("admin", backups.getJSONObject(0).getString("backupUserName"));
        assertEquals(2, backups.getJSONObject(0).getJSONArray("extractedProjects").length());

        // All attachments are removed first, so matching the snapshot shows that the import
        // recreated them.
        JamImportAttachmentsServletTest.deleteAttachments();
        String answer = call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call().param("zipFilePath", folder.getPath())
                .param("zipFileName", zip.getName()).param("selectedProjcetsKiesArray", "[\"ALPHA\",\"BETA\"]")).text();
        assertEquals(before, JamImportAttachmentsServletTest.attachments());
        // RESULT is itself JSON text; imported counts are keyed by the project key plus
        // _ISSUES_NUM_IMPORTED.
        JSONObject result = new JSONObject(new JSONObject(answer).getString("RESULT"));
        assertEquals(2, result.getJSONObject("IMPORTED_PROJECTS").getInt("BETA_ISSUES_NUM_IMPORTED"));
        assertEquals(0, result.getJSONObject("NOT_IMPORTED_PROJECTS").length());

        // Once BETA's project is deleted, importing it stores nothing and lists both of its issues
        // as not imported.
        http("GET", "/secure/project/DeleteProject.jspa?pid=10001&confirm=true", null, "admin", 200);
        answer = call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call().param("zipFilePath", folder.getPath())
                .param("zipFileName", zip.getName()).param("selectedProjcetsKiesArray", "[\"BETA\"]")).text();
        result = new JSONObject(new JSONObject(answer).getString("RESULT"));
        assertEquals(0, result.getJSONObject("IMPORTED_PROJECTS").length());
        assertEquals(2, new JSONArray(result.getJSONObject("NOT_IMPORTED_PROJECTS").getString("BETA")).length());
    }

    /** An issue whose attachments the host cannot store is not counted and is listed as not imported. */
    @Test
    public void importListsAnIssueWhoseAttachmentsCannotBeStoredAsNotImported() throws Exception {
        File zip = JamImportAttachmentsServletTest.backup();
        Call call = new Call().param("zipFilePath", zip.getParent()).param("zipFileName", zip.getName()).param("selectedProjcetsKiesArray", "[\"ALPHA\"]");
        // The returned file blocks ALPHA-2's attachment folder; deleting it in the finally lifts
        // the block even if the call throws, and before any assert runs.
        File blocked = JamImportAttachmentsServletTest.blockAttachmentFolder("ALPHA", "ALPHA-2");
        String answer;
        try {
            answer = call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", call).text();
        } finally {
            Files.delete(blocked.toPath());
        }
        JSONObject result = new JSONObject(new JSONObject(answer).getString("RESULT"));
        // Only ALPHA-1 is counted, while ALPHA-2 is reported with its project name.
        assertEquals(1, result.getJSONObject("IMPORTED_PROJECTS").getInt("ALPHA_ISSUES_NUM_IMPORTED"));
        JSONArray notImported = new JSONArray(result.getJSONObject("NOT_IMPORTED_PROJECTS").getString("ALPHA"));
        assertEquals(1, notImported.length());
        // similar compares the two objects regardless of key order.
        assertTrue(new JSONObject("{\"ISSUE_KEY\":\"ALPHA-2\",\"PROJECT_NAME\":\"Alpha\"}").similar(new JSONObject(notImported.getString(0))));
        // The same import runs again with the folder free; its answer is not read.
        call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call().param("zipFilePath", zip.getParent())
                .param("zipFileName", zip.getName()).param("selectedProjcetsKiesArray", "[\"ALPHA\"]"));
    }

    /** A zip of the backup folder without the backup's projects information answers the import's error instead of nothing. */
    @Test
    public void importFromAZipThatIsNoBackupAnswersAnError() throws Exception {
        File folder = JamImportAttachmentsServletTest.backup().getParentFile();
        try (ZipOutputStream other = new ZipOutputStream(new FileOutputStream(new File(folder, "other.zip")))) {
            other.putNextEntry(new ZipEntry("a/notes.txt"));
        }
        Call call = call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call().param("zipFilePath", folder.getPath())
                .param("zipFileName", "other.zip").param("selectedProjcetsKiesArray", "[\"ALPHA\"]"));
        // other.zip holds only notes.txt, so the import finds no projects information and answers
        // 417 instead of an empty body.
        assertEquals(417, call.status);
        assertEquals("AMJ - Attachments are not Imported.", new JSONObject(call.text()).getString("M_TITLE"));
    }

    /** Nobody logged in: 401 on both; a POST without the zip's name does nothing. */
    @Test
    public void refusesWithoutUserAndIgnoresAPostWithoutZipName() throws Exception {
        // login(null) leaves no user, and the finally restores admin for the calls that follow.
        login(null);
        try {
            assertEquals(401, call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "GET", new Call().param("attchDirectory", home.getPath())).status);
            assertEquals(401, call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call()).status);
        } finally {
            login("admin");
        }
        Call call = call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call().param("zipFilePath", home.getPath()));
        // Both conditions are required: a 200 status and an empty body, with nothing imported.
        assertTrue(call.status == 200 && call.text().isEmpty());
    }
}
