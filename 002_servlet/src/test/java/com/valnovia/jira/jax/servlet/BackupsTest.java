/*
 * Runs the backup servlets against the runner and checks the results on disk and in the history
 * rows, which are found by zip file name. The extract helper runs a backup as a given user and
 * answers the single entry it added to the folder, whether a zip or a folder. Later calls list,
 * filter, delete, download and rename those backups. All tests of the class share one home and its
 * rows, so each test uses its own folder, and the history test clears every row before it lists.
 */
package com.valnovia.jira.jax.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.valnovia.jira.jax.servlet.extractAttachment.RenameAttachment_Servlet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServlet;

import org.junit.Test;

import standin.Runner;

/** Backups of projects' attachments: extract, history list and grid, delete, download, rename. */
public class BackupsTest extends JamTestSupport {

    /**
     * Global plugin setting where the extract keeps the backup folder; the extract test reads it,
     * and one delete test empties it.
     */
    static final String DIRECTORY_SETTING = "com.valnovia.jira.jax.servlet.JAM.backupDirectory";

    /** Extracts the projects as the user into the folder (a zip, or a folder); answers the new backup. */
    static File extract(String user, File dir, boolean asZip, String... projectIds) throws Exception {
        // Sleeping to the next whole second keeps two extracts in a row from sharing a name: at a
        // clock of 12.300 s, 1000 - 300 gives a 700 ms sleep.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the backup's name holds the second
        // Names already present, with a missing folder counting as none, so the new backup is
        // found by difference.
        List<String> before = dir.exists() ? Arrays.asList(dir.list()) : new ArrayList<>();
        // The extract runs as the given user; the finally logs admin back in even when the call
        // fails, as the later calls expect.
        login(user);
        try {
            Call extract = new Call().param("backupDirectory", dir.getPath()).param("projectSelect", projectIds);
            call(licensed(JamExtractServlet.class), "POST", asZip ? extract.param("asZipFile", "1") : extract);
        } finally {
            login("admin");
        }
        List<String> added = new ArrayList<>(Arrays.asList(dir.list()));
        added.removeAll(before);
        // Exactly one entry must be new, or the extract wrote nothing or more than one entry.
        assertEquals(1, added.size());
        return new File(dir, added.get(0));
    }

    static ActiveObjects ao() {
        return ComponentAccessor.getComponent(ActiveObjects.class);
    }

    static PluginSettings settings() {
        return ComponentAccessor.getComponent(PluginSettingsFactory.class).createGlobalSettings();
    }

    /**
     * Finds the history row by zip file name; tests expect null once the row is deleted or
     * renamed.
     */
    static IAttachmentsEntity row(String name) {
        return new AttachmentsEntity(ao()).findEntityByCondition(AttachmentsEntity.FLD_ZIP_FILE_NAME, name);
    }

    /**
     * Built without registering the licensed manager first, for servlets the tests call without
     * the licence set up.
     */
    static HttpServlet plain(Class<?> type) throws Exception {
        return (HttpServlet) Runner.create(type.getName());
    }

    @Test
    public void extractWritesTheZipOfSeveralProjectsItsHistoryRowAndTheFolderSetting() throws Exception {
        File dir = new File(home, "extract");
        File zip = extract("admin", dir, true, "10000", "10001");
        String top = zip.getName().replace(".zip", "") + "/";
        try (ZipFile zipFile = new ZipFile(zip)) {
            // each issue has its own folder, so a name repeated on another issue keeps its name
            TreeSet<String> entries = new TreeSet<>();
            // The zip root holds ProjectsInformation.xml, and every attachment sits below a top
            // folder named as the zip without .zip, then under the project key and the issue key.
            zipFile.stream().forEach(entry -> entries.add(entry.getName()));
            assertEquals(new TreeSet<>(Arrays.asList("ProjectsInformation.xml", top + "ALPHA/ALPHA-1/notes.txt",
                    top + "ALPHA/ALPHA-1/screenshot.png", top + "ALPHA/ALPHA-2/report.csv", top + "BETA/BETA-1/screenshot.png",
                    top + "BETA/BETA-1/spec.pdf", top + "BETA/BETA-2/readme.txt")), entries);
            // notes.txt must carry the same bytes as the host's stored file ALPHA/ALPHA-1/10200.
            assertArrayEquals(Files.readAllBytes(new File(home, "data/attachments/ALPHA/ALPHA-1/10200").toPath()),
                    zipFile.getInputStream(zipFile.getEntry(top + "ALPHA/ALPHA-1/notes.txt")).readAllBytes());
        }
        IAttachmentsEntity row = row(zip.getName());
        assertEquals("admin", row.getBackupUsername());
        // The row stores the zip's full path, with the folder and the name together.
        assertEquals(zip.getPath(), row.getZipFilePathWithName());
        TreeSet<String> keys = new TreeSet<>();
        // Keys go into a sorted set, so the order in which the row gives its projects does not
        // matter.
        for (IJamProjectEntity project : row.getJamProjects()) {
            keys.add(project.getProjectKey());
        }
        assertEquals("[ALPHA, BETA]", keys.toString());
        assertEquals(dir.getPath(), settings().get(DIRECTORY_SETTING));
    }

    @Test
    public void historyListsEachBackupOnceWithItsOwnUserAndSize() throws Exception {
        // Every history row is cleared first, so the list holds just the two backups made below.
        call(licensed(JamDeleteAttachmentServlet.class), "GET", new Call().param("clear", "true"));
        File dir = new File(home, "history");
        File zip = extract("admin", dir, true, "10000");
        File folder = extract("alice", dir, false, "10000", "10001");
        assertTrue(folder.isDirectory());
        // Rows come in the order they were made, as name, user and size; the zip's size is the
        // JSON-escaped text "< 1" and the folder's size is "-".
        assertEquals("[[\"" + zip.getName() + "\",\"admin\",\"\\u003c 1\"],[\"" + folder.getName() + "\",\"alice\",\"-\"]]",
                call(licensed(JamAjaxExtractions.class), "GET", new Call()).text());
    }

    @Test
    public void gridPageShowsTheBackupsTheSearchFieldsKeep() throws Exception {
        File dir = new File(home, "grid");
        File bobs = extract("bob", dir, true, "10001");
        File admins = extract("admin", dir, true, "10000");
        // With filter set, searching by another user and by the folder shows that user's backup
        // with its project name [Beta], but not admin's backup in the same folder.
        String page = call(plain(JamAttachmentListScannerServlet.class), "GET", new Call().param("filter", "1")
                .param("usernameSearchContent", "bob").param("fileLocationSearchContent", dir.getPath()).param("page", "1")).text();
        assertTrue(page, page.contains(bobs.getName()) && page.contains("[Beta]"));
        assertFalse(page.contains(admins.getName()));
        // A partial, lower-case project search together with the backup's name finds admin's ALPHA
        // backup only.
        page = call(plain(JamAttachmentListScannerServlet.class), "GET", new Call().param("filter", "1")
                .param("projectSearchContent", "alp").param("extractionHistorySearchContent", admins.getName())).text();
        assertTrue(page, page.contains(admins.getName()));
        assertFalse(page.contains(bobs.getName()));
    }

    @Test
    public void gridPagesTheFilteredBackupsNotTheNewestRows() throws Exception {
        // One row for another user, then eight newer admin rows, all in one folder: the filtered
        // backup is not among the newest rows, yet page 1 of the filter must still show it.
        String dir = new File(home, "paging").getPath();
        AttachmentsEntity entity = new AttachmentsEntity(ao());
        // Rows are made straight through AttachmentsEntity with no files on disk; the page shows a
        // row's name with .zip added.
        entity.createIfNeeded(null, true, dir, "by-alice", "alice", 0);
        for (int i = 0; i < 8; i++) {
            entity.createIfNeeded(null, true, dir, "by-admin-" + i, "admin", 0);
        }
        String page = call(plain(JamAttachmentListScannerServlet.class), "GET", new Call().param("filter", "1")
                .param("usernameSearchContent", "alice").param("fileLocationSearchContent", dir).param("page", "1")).text();
        assertTrue(page, page.contains("by-alice.zip"));
    }

    @Test
    public void deleteRemovesOneBackupOrClearsNamedRowsOrAll() throws Exception {
        File dir = new File(home, "delete");
        File one = extract("admin", dir, true, "10000");
        File two = extract("admin", dir, true, "10001");
        File three = extract("admin", dir, false, "10001");
        // A permanent delete of one name removes its file and its row, and answers the list page,
        // which still names the second backup.
        String page = call(licensed(JamDeleteAttachmentServlet.class), "GET", new Call()
                .param("deleteAttachmentFileName", one.getName()).param("permanently", "true")).text();
        assertTrue(page.contains(two.getName()) && !page.contains(one.getName()));
        assertFalse(one.exists());
        assertNull(row(one.getName()));
        // With clear, the names joined by @ lose only their rows, while the zip and the folder
        // stay on disk.
        call(licensed(JamDeleteAttachmentServlet.class), "GET", new Call().param("clear", "true")
                .param("deleteAttachmentFileName", two.getName() + "@" + three.getName()));
        assertNull(row(two.getName()));
        assertNull(row(three.getName()));
        assertTrue(two.exists() && three.exists());
        // A clear with no names drops every row, including this newer one.
        extract("admin", dir, true, "10000");
        call(licensed(JamDeleteAttachmentServlet.class), "GET", new Call().param("clear", "true"));
        assertEquals(0, new AttachmentsEntity(ao()).getAttachmentEntityList().length);
    }

    @Test
    public void deleteRemovesTheRowOfABackupNamedWithZipTwice() throws Exception {
        File dir = new File(home, "delete-named");
        File zip = extract("admin", dir, true, "10000");
        // A name ending in .zip twice checks that the delete still finds both the file and the row
        // by that full name.
        call(plain(RenameAttachment_Servlet.class), "POST", new Call().param("preAttachmentName", zip.getName())
                .param("newAttachmentName", "march.zip.zip"));
        call(licensed(JamDeleteAttachmentServlet.class), "GET", new Call()
                .param("deleteAttachmentFileName", "march.zip.zip").param("permanently", "true"));
        assertFalse(new File(dir, "march.zip.zip").exists());
        assertNull(row("march.zip.zip"));
    }

    @Test
    public void deleteWithNoFolderSettingStillDeletesTheBackup() throws Exception {
        File zip = extract("admin", new File(home, "unset"), true, "10000");
        // With the folder setting emptied, the delete must still remove the file and its row and
        // answer the list page.
        settings().put(DIRECTORY_SETTING, null);
        String page = call(licensed(JamDeleteAttachmentServlet.class), "GET", new Call()
                .param("deleteAttachmentFileName", zip.getName()).param("permanently", "true")).text();
        assertTrue(page.contains("Attachment backups"));
        assertFalse(zip.exists());
        assertNull(row(zip.getName()));
    }

    @Test
    public void downloadStreamsTheStoredBackupAndChecksItIsThere() throws Exception {
        File dir = new File(home, "download");
        File zip = extract("admin", dir, true, "10000", "10001");
        // The GET answers the zip's exact bytes and names the file as an attachment in
        // Content-Disposition.
        Call download = call(licensed(JamDownloadServlet.class), "GET", new Call().param("file", zip.getName()).param("filePath", dir.getPath()));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), download.out.toByteArray());
        assertEquals("attachment;filename=\"" + zip.getName() + "\"", download.headers.get("Content-Disposition"));
        // A POST with checkForFile answers IS_FILE_FOUND 1 while the zip exists; with download
        // also set, it answers the plain text EXISTS.
        Call check = new Call().param("checkForFile", "1").param("file", zip.getName()).param("filePath", dir.getPath());
        assertEquals("{\"IS_FILE_FOUND\":\"1\"}", call(licensed(JamDownloadServlet.class), "POST", check).text());
        assertEquals("EXISTS", call(licensed(JamDownloadServlet.class), "POST", new Call().param("checkForFile", "1")
                .param("download", "1").param("file", zip.getName()).param("filePath", dir.getPath())).text());
        // Once the file is gone from disk, the check answers 0 and the history row is gone as
        // well.
        assertTrue(zip.delete());
        assertEquals("{\"IS_FILE_FOUND\":\"0\"}", call(licensed(JamDownloadServlet.class), "POST", new Call().param("checkForFile", "1")
                .param("file", zip.getName()).param("filePath", dir.getPath())).text());
        assertNull(row(zip.getName()));
    }

    @Test
    public void renameRenamesTheFileAndTheRow() throws Exception {
        File dir = new File(home, "rename");
        File zip = extract("admin", dir, true, "10000", "10001");
        // The new name is given with spaces around it and is trimmed, both on disk and in the
        // row's path.
        call(plain(RenameAttachment_Servlet.class), "POST", new Call().param("preAttachmentName", zip.getName())
                .param("newAttachmentName", " renamed.zip "));
        assertEquals("[renamed.zip]", Arrays.toString(dir.list()));
        assertNull(row(zip.getName()));
        assertEquals(new File(dir, "renamed.zip").getPath(), row("renamed.zip").getZipFilePathWithName());
    }

    @Test
    public void renameOntoAnotherBackupsNameKeepsBothBackups() throws Exception {
        File dir = new File(home, "rename-taken");
        File first = extract("admin", dir, true, "10000");
        File second = extract("admin", dir, true, "10001");
        byte[] secondBytes = Files.readAllBytes(second.toPath());
        // Renaming onto a name already taken leaves the first zip and its row in place and the
        // second zip's bytes unchanged.
        call(plain(RenameAttachment_Servlet.class), "POST", new Call().param("preAttachmentName", first.getName())
                .param("newAttachmentName", second.getName()));
        assertTrue(first.exists());
        assertEquals(first.getPath(), row(first.getName()).getZipFilePathWithName());
        assertArrayEquals(secondBytes, Files.readAllBytes(second.toPath()));
    }
}
