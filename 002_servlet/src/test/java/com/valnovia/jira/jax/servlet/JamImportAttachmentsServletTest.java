/*
 * Restores attachments from backups made by the extract servlet, through the import servlet. The
 * import takes the zip as the request body and the chosen project keys as a JSON array. It answers
 * RESULT, split into IMPORTED_PROJECTS with names and issue counts and NOT_IMPORTED_PROJECTS with
 * the issues left out. Tests run in name order on one shared home: earlier ones delete and restore
 * attachments, b_ adds two files to ALPHA-2, and e_ blocks and then frees a folder.
 */
package com.valnovia.jira.jax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.AttachmentUtils;
import com.valnovia.jira.jax.servlet.jamXml.ProjectsLoggingXmlParser;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLIssue;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLProject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Import from an uploaded backup zip; the last test deletes an issue and a project. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JamImportAttachmentsServletTest extends JamTestSupport {

    /**
     * The four issues of the two example projects that the helpers read and clear.
     */
    static final String[] ISSUES = {"ALPHA-1", "ALPHA-2", "BETA-1", "BETA-2"};

    /** A backup of both example projects made by the backup job, alone in a fresh folder. */
    public static File backup() throws Exception {
        // A fresh temporary folder for each call means the backup is the only file in it, which
        // listFiles()[0] relies on.
        File dir = Files.createTempDirectory(home.toPath(), "backups").toFile();
        call(licensed(JamExtractServlet.class), "POST", new Call().param("backupDirectory", dir.getPath())
                .param("projectSelect", "10000", "10001").param("asZipFile", "1").param("progressBarKey", "k"));
        return dir.listFiles()[0];
    }

    /** Issue key to its attachments' "name size", sorted; issues gone from Jira are left out. */
    public static Map<String, List<String>> attachments() {
        Map<String, List<String>> attachments = new TreeMap<>();
        for (String key : ISSUES) {
            Issue issue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(key);
            if (issue != null) {
                List<String> names = new ArrayList<>();
                for (Attachment attachment : issue.getAttachments()) {
                    names.add(attachment.getFilename() + " " + attachment.getFilesize());
                }
                // Names are sorted so that two maps compare equal whatever order the host lists
                // attachments in.
                Collections.sort(names);
                attachments.put(key, names);
            }
        }
        return attachments;
    }

    public static void deleteAttachments() throws Exception {
        for (String key : ISSUES) {
            // Every one of the four issues must exist here, and z_ calls this before it deletes
            // ALPHA-2; each delete over REST must answer 204.
            for (Attachment attachment : ComponentAccessor.getIssueManager().getIssueByCurrentKey(key).getAttachments()) {
                http("POST", "/rest/api/2/attachment/" + attachment.getId() + "/delete", null, "admin", 204);
            }
        }
    }

    /** A plain file where the issue's attachment folder goes, so the host cannot store its attachments; answers it. */
    public static File blockAttachmentFolder(String projectKey, String issueKey) throws Exception {
        File folder = new File(home, "data/attachments/" + projectKey + "/" + issueKey);
        // The folder is deleted first because writing a file onto the path of an existing folder
        // fails.
        FileUtils.deleteDirectory(folder);
        Files.write(folder.toPath(), new byte[0]);
        return folder;
    }

    private static JSONObject upload(File zip, String projectKeys) throws Exception {
        // The zip's bytes go in as the body and its name as a parameter; only RESULT is handed
        // back.
        Call call = new Call().param("selectedProjcetsKiesArray", projectKeys).param("zipFileName", zip.getName());
        call.body = Files.readAllBytes(zip.toPath());
        return new JSONObject(call(licensed(JamImportAttachmentsServlet.class), "POST", call).text()).getJSONObject("RESULT");
    }

    @Test
    public void a_importFromUploadedZipRestoresDeletedAttachmentsOnTheirIssues() throws Exception {
        Map<String, List<String>> before = attachments();
        File zip = backup();
        deleteAttachments();
        JSONObject result = upload(zip, "[\"ALPHA\",\"BETA\"]");
        // Each issue's attachments, by name and size, must match what was there before the backup.
        assertEquals(before, attachments());
        // similar compares JSON ignoring key order; each project has its name and a
        // KEY_ISSUES_NUM_IMPORTED count of 2.
        assertTrue(result.toString(), new JSONObject("{\"ALPHA\":\"Alpha\",\"ALPHA_ISSUES_NUM_IMPORTED\":2,\"BETA\":\"Beta\",\"BETA_ISSUES_NUM_IMPORTED\":2}")
                .similar(result.getJSONObject("IMPORTED_PROJECTS")));
        assertEquals(0, result.getJSONObject("NOT_IMPORTED_PROJECTS").length());
    }

    /**
     * Both issues' screenshot.png sit under their own name, and a name repeated on one issue under its
     * numbered entry, where getPath() looks them up; the import brings each back with its own content.
     */
    @Test
    public void b_backupEntriesMatchGetPathEvenForRepeatedNames() throws Exception {
        // Two files named dup.txt on issue 10101, the ALPHA-2 read below, give a name repeated on
        // one issue; sizes 10 and 19 are the byte counts of their texts.
        http("POST", "/rest/internal/1.0/AttachTemporaryFile?filename=dup.txt&size=10&issueId=10101", "first file".getBytes(), "admin", 201);
        http("POST", "/rest/internal/1.0/AttachTemporaryFile?filename=dup.txt&size=19&issueId=10101", "the second dup file".getBytes(), "admin", 201);
        File backup = backup();
        try (ZipFile zip = new ZipFile(backup)) {
            ProjectsLoggingXmlParser parser = new ProjectsLoggingXmlParser(zip.getInputStream(zip.getEntry("ProjectsInformation.xml")));
            parser.setIncludeProjects(true);
            parser.setIncludeIssues(true);
            parser.setIncludeAttachments(true);
            parser.parse();
            // The regex keeps the zip's file name without its folders and .zip, which is the top
            // folder inside the zip; for example, /h/backups/b1.zip gives b1.
            String top = zip.getName().replaceAll(".*/(.*)\\.zip", "$1");
            int count = 0;
            for (XMLProject project : parser.getXmlProjectsAsList()) {
                for (XMLIssue issue : project.newXmlIssueList()) {
                    for (int i = 0; i < issue.getXMLAttachmentSize(); i++, count++) {
                        // Each parsed attachment's getPath(), under that top folder, must name an
                        // entry; the path is the failure message.
                        assertNotNull(issue.getXmlAttachment(i).getPath(), zip.getEntry(top + "/" + issue.getXmlAttachment(i).getPath()));
                    }
                }
            }
            // Eight in all: the six example attachments plus the two dup.txt files.
            assertEquals(8, count);
            assertNotNull(zip.getEntry(top + "/BETA/BETA-1/screenshot.png"));
            // The second dup.txt on ALPHA-2 is stored as dup-1.txt, while the first keeps its
            // name.
            assertNotNull(zip.getEntry(top + "/ALPHA/ALPHA-2/dup-1.txt"));
        }
        deleteAttachments();
        upload(backup, "[\"ALPHA\",\"BETA\"]");
        List<String> contents = new ArrayList<>();
        for (Attachment attachment : ComponentAccessor.getIssueManager().getIssueByCurrentKey("ALPHA-2").getAttachments()) {
            if ("dup.txt".equals(attachment.getFilename())) {
                contents.add(new String(Files.readAllBytes(AttachmentUtils.getAttachmentFile(attachment).toPath())));
            }
        }
        // Contents are sorted since attachment order is not fixed; each dup.txt must come back
        // with its own text.
        Collections.sort(contents);
        assertEquals(Arrays.asList("first file", "the second dup file"), contents);
    }

    /** With nobody logged in the GET answers the login page; with no base URL it logs and answers nothing. */
    @Test
    public void c_getWithNobodyLoggedInAnswersTheLoginUrl() throws Exception {
        ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
        login(null);
        try {
            // The answer's URL is exactly the base URL with /login.jsp added.
            String url = new JSONObject(call(licensed(JamImportAttachmentsServlet.class), "GET", new Call()).text()).getString("URL");
            assertEquals(properties.getString("jira.baseurl") + "/login.jsp", url);
            // Registering properties that answer null for every key leaves no base URL.
            ComponentAccessor.register(ApplicationProperties.class, key -> null);
            assertEquals("", call(licensed(JamImportAttachmentsServlet.class), "GET", new Call()).text());
        } finally {
            // The real properties and admin are put back in finally, so later tests see them even
            // if an assertion fails.
            ComponentAccessor.register(ApplicationProperties.class, properties);
            login("admin");
        }
        // Logged in as admin, the GET answers nothing.
        assertEquals("", call(licensed(JamImportAttachmentsServlet.class), "GET", new Call()).text());
    }

    /** The import's own report is parsed and checked, and nothing is answered. */
    @Test
    public void d_excelReportParsesTheReportAndAnswersNothing() throws Exception {
        Call call = call(licensed(JamImportAttachmentExcelReport.class), "POST", new Call()
                .param("reportResult", "{\"IMPORTED_PROJECTS\":{\"ALPHA\":\"Alpha\"},\"NOT_IMPORTED_PROJECTS\":{}}").param("zipFileName", "x.zip"));
        // 200 is the default status of a Call, so this shows that nothing set another status.
        assertEquals(200, call.status);
        assertEquals("", call.text());
    }

    /** An issue whose attachments the host cannot store is not counted and lands in NOT_IMPORTED. */
    @Test
    public void e_issueWhoseAttachmentsCannotBeStoredLandsInNotImported() throws Exception {
        File zip = backup();
        // The backup is made while ALPHA-2's folder is still free; the blocking file is deleted in
        // finally so that later tests can store there.
        File blocked = blockAttachmentFolder("ALPHA", "ALPHA-2");
        JSONObject result;
        try {
            result = upload(zip, "[\"ALPHA\"]");
        } finally {
            Files.delete(blocked.toPath());
        }
        // Only ALPHA-1 counts, and ALPHA-2 is listed under ALPHA by key and project name.
        assertTrue(result.toString(), new JSONObject("{\"ALPHA\":\"Alpha\",\"ALPHA_ISSUES_NUM_IMPORTED\":1}").similar(result.getJSONObject("IMPORTED_PROJECTS")));
        assertTrue(new JSONArray("[{\"ISSUE_KEY\":\"ALPHA-2\",\"PROJECT_NAME\":\"Alpha\"}]").similar(result.getJSONObject("NOT_IMPORTED_PROJECTS").getJSONArray("ALPHA")));
        // A second upload, with the folder free, imports ALPHA again.
        upload(zip, "[\"ALPHA\"]");
    }

    /** An uploaded zip without the backup's projects information answers the import's error instead of nothing. */
    @Test
    public void f_uploadOfAZipThatIsNoBackupAnswersAnError() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A zip with one empty entry, a/notes.txt, and no ProjectsInformation.xml.
        try (ZipOutputStream other = new ZipOutputStream(bytes)) {
            other.putNextEntry(new ZipEntry("a/notes.txt"));
        }
        Call call = new Call().param("selectedProjcetsKiesArray", "[\"ALPHA\"]").param("zipFileName", "other.zip");
        call.body = bytes.toByteArray();
        call(licensed(JamImportAttachmentsServlet.class), "POST", call);
        // The error answer is status 417, with its title in M_TITLE.
        assertEquals(417, call.status);
        assertEquals("AMJ - Attachments are not Imported.", new JSONObject(call.text()).getString("M_TITLE"));
    }

    /** Issues and projects gone from Jira land in NOT_IMPORTED; a key in neither is skipped. */
    @Test
    public void z_deletedIssueAndDeletedProjectLandInNotImported() throws Exception {
        File zip = backup();
        deleteAttachments();
        // ALPHA-2 goes through the REST delete and project 10001 through its delete page, after
        // their attachments were removed.
        http("POST", "/rest/api/2/issue/ALPHA-2/delete", null, "admin", 204);
        http("GET", "/secure/project/DeleteProject.jspa?pid=10001&confirm=true", null, "admin", 200);
        JSONObject result = upload(zip, "[\"ALPHA\",\"BETA\",\"NOPE\"]");
        // ALPHA-1 gets its two attachments back, with their sizes.
        assertEquals(Arrays.asList("notes.txt 30", "screenshot.png 69"), attachments().get("ALPHA-1"));
        assertTrue(result.toString(), new JSONObject("{\"ALPHA\":\"Alpha\",\"ALPHA_ISSUES_NUM_IMPORTED\":1}").similar(result.getJSONObject("IMPORTED_PROJECTS")));
        JSONObject notImported = result.getJSONObject("NOT_IMPORTED_PROJECTS");
        assertTrue(new JSONArray("[{\"ISSUE_KEY\":\"ALPHA-2\",\"PROJECT_NAME\":\"Alpha\"}]").similar(notImported.getJSONArray("ALPHA")));
        // BETA lists both its issues; NOPE appears in neither part, so NOT_IMPORTED_PROJECTS has
        // just two keys.
        assertEquals(2, notImported.getJSONArray("BETA").length());
        assertTrue(notImported.getJSONArray("BETA").toString().contains("\"ISSUE_KEY\":\"BETA-2\""));
        assertEquals(2, notImported.length());
    }
}
