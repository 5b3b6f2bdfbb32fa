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
        Map<String, List<String>> before = JamImportAttachmentsServletTest.attachments();
        File zip = JamImportAttachmentsServletTest.backup();
        File folder = zip.getParentFile();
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

        JamImportAttachmentsServletTest.deleteAttachments();
        String answer = call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call().param("zipFilePath", folder.getPath())
                .param("zipFileName", zip.getName()).param("selectedProjcetsKiesArray", "[\"ALPHA\",\"BETA\"]")).text();
        assertEquals(before, JamImportAttachmentsServletTest.attachments());
        JSONObject result = new JSONObject(new JSONObject(answer).getString("RESULT"));
        assertEquals(2, result.getJSONObject("IMPORTED_PROJECTS").getInt("BETA_ISSUES_NUM_IMPORTED"));
        assertEquals(0, result.getJSONObject("NOT_IMPORTED_PROJECTS").length());

        http("GET", "/secure/project/DeleteProject.jspa?pid=10001&confirm=true", null, "admin", 200);
        answer = call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call().param("zipFilePath", folder.getPath())
                .param("zipFileName", zip.getName()).param("selectedProjcetsKiesArray", "[\"BETA\"]")).text();
        result = new JSONObject(new JSONObject(answer).getString("RESULT"));
        assertEquals(0, result.getJSONObject("IMPORTED_PROJECTS").length());
        assertEquals(2, new JSONArray(result.getJSONObject("NOT_IMPORTED_PROJECTS").getString("BETA")).length());
    }

    /** Nobody logged in: 401 on both; a POST without the zip's name does nothing. */
    @Test
    public void refusesWithoutUserAndIgnoresAPostWithoutZipName() throws Exception {
        login(null);
        try {
            assertEquals(401, call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "GET", new Call().param("attchDirectory", home.getPath())).status);
            assertEquals(401, call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call()).status);
        } finally {
            login("admin");
        }
        Call call = call(licensed(Servlet_ServerExtractedAttachmentsReader.class), "POST", new Call().param("zipFilePath", home.getPath()));
        assertTrue(call.status == 200 && call.text().isEmpty());
    }
}
