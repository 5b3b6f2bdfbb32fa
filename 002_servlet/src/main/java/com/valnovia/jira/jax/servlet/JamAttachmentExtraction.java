/*
 * Collects the attachments of chosen Jira projects into a single zip archive, and can optionally
 * unpack it into a folder and record the result through Active Objects. The public extract call
 * reads its options from the servlet request and stores the backup directory in plugin settings.
 * It then passes the work to ExtractAttachments, which receives this object's filter, JQL results
 * and selected project. A second, private zip routine can also write the archive itself: an XML
 * summary of the projects, then each project's issues' attachments that pass the filter. The loops
 * in that routine stop early when setStopExecution(true) is called from another thread. Progress
 * and the running downloader are tracked through the shared singletons ProgressBarIndicator and
 * AttachmentDownloaderContainer.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentConfigManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.valnovia.jira.jax.servlet.attachmentDownloaderContainer.AttachmentDownloaderContainer;
import com.valnovia.jira.jax.servlet.extractAttachment.ExtractAttachments;
import com.valnovia.jira.jax.servlet.filter.AttachmentDownloadFilterChecker;
import com.valnovia.jira.jax.servlet.jamXml.ProjectsLoggingXmlFileCreator;
import com.valnovia.jira.jax.servlet.jqlFunctions.JQLQueryResults;
import com.valnovia.jira.jax.servlet.jqlFunctions.JamJQLDataContainer;
import com.valnovia.jira.jax.servlet.servlet.attachmentExport.IAttachmentDownloadFinished;
import com.valnovia.jira.jax.servlet.servlet.attachmentFilter.AttachmentDownloadFilterContainer;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Holds one extraction's settings and servlet objects. The setters must be called before extract,
 * because each run reads the filter, JQL results and selected project from these fields.
 */
public class JamAttachmentExtraction {
    /**
     * Only stores the collaborators. The request and response may be null, in which case the
     * public extract does nothing and returns null.
     */
    public JamAttachmentExtraction(HttpServletRequest req, HttpServletResponse resp,
                                   ProjectService projectService, PluginSettings pluginSettings,
                                   ActiveObjects activeObjects) {
        this.resp = resp;
        this.req = req;
        this.projectService = projectService;
        this.pluginSettings = pluginSettings;
        this.activeObjects = activeObjects;
    }

    /**
     * Clears the backup directory, the project service, Active Objects and the JQL results so the
     * instance stops holding them. The request, response and plugin settings stay set.
     */
    public void dispose() {
        this.backupDirectory = null;
        this.projectService = null;
        this.activeObjects = null;
        this.queryResults = null;
    }

    /**
     * Always returns null, because the private extract it delegates to returns null on every path.
     * Callers get their output through ExtractAttachments and the finished callback. Any exception
     * is logged, not thrown.
     */
    public OutputStream extract(IAttachmentDownloadFinished iAttachmentDownloadFinished,
                                boolean asDownloadProcess, boolean downloadAsServletStream) {
        OutputStream outputStream = null;

        try {
            if (req != null) {
                AttachmentDownloaderContainer attachmentDownloaderContainer =
                        AttachmentDownloaderContainer.getAttachmentDownloaderContainerInstance();
                // Disposes the shared downloader container before starting, so a new run does not
                // continue with a registration left over from an earlier extraction.
                attachmentDownloaderContainer.dispose();
                attachmentDownloaderContainer = null;

                // A non-empty request parameter overrides the field set by setBackupDirectory. A
                // missing or empty parameter falls back to that field, which may still be null.
                String backupDirectory = req.getParameter("backupDirectory") != null &&
                        !req.getParameter("backupDirectory").isEmpty()
                        ? req.getParameter("backupDirectory") : getBackupDirectory();
                String[] selectedProjectsArray = req.getParameterValues("projectSelect");

                // Only the exact value "1" forces zip output. Any other value, or no parameter,
                // falls back to the field: asZipFile=0 with setAsZipFile(true) still gives true.
                boolean asZipFile = req.getParameter("asZipFile") != null && req.getParameter("asZipFile").equals("1") ?
                        true : isAsZipFile();

                // Remembers the chosen directory in plugin settings under a fixed key, but only
                // when it is non-empty and settings were supplied.
                if (pluginSettings != null && backupDirectory != null && !backupDirectory.isEmpty()) {
                    pluginSettings.put("com.valnovia.jira.jax.servlet.JAM.backupDirectory", backupDirectory);
                }

                outputStream = extract(iAttachmentDownloadFinished, resp,
                        selectedProjectsArray, backupDirectory, asZipFile, asDownloadProcess,
                        downloadAsServletStream);
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return outputStream;
    }

    /**
     * Returns true when no filter container is set. With a filter, the attachment must pass the
     * category, type and size checks in that order, and a failure skips the later checks. A null
     * attachment, or any exception from a check, gives false.
     */
    private boolean isAttachmentValidForDownloadUsingFilter(Attachment currentAttachment) {
        boolean isAttachmentValidForDownloadUsingFilter = false;

        try {
            if (currentAttachment != null) {
                if (getAttachmentDownloadFilterContainer() != null) {
                    AttachmentDownloadFilterChecker attachmentDownloadFilterChecker =
                            new AttachmentDownloadFilterChecker(getAttachmentDownloadFilterContainer(), getActiveObjects());
                    if (attachmentDownloadFilterChecker.isAttachmentCategoryValid(currentAttachment)) {
                        isAttachmentValidForDownloadUsingFilter = true;
                    }

                    if (isAttachmentValidForDownloadUsingFilter) {
                        isAttachmentValidForDownloadUsingFilter =
                                attachmentDownloadFilterChecker.isAttachmentTypeValid(currentAttachment);
                    }

                    if (isAttachmentValidForDownloadUsingFilter) {
                        isAttachmentValidForDownloadUsingFilter =
                                attachmentDownloadFilterChecker.isAttachmentSizeValid(currentAttachment);
                    }
                } else {
                    isAttachmentValidForDownloadUsingFilter = true;
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }

        return isAttachmentValidForDownloadUsingFilter;
    }

    /**
     * Copies this object's filter, JQL results, selected project, database and extract-process
     * flags, and the progress bar key onto a fresh ExtractAttachments, then runs it. The settings
     * must be applied before its extract call reads them.
     */
    private OutputStream extract(IAttachmentDownloadFinished iAttachmentDownloadFinished,
                                 HttpServletResponse resp, String[] selectedProjectsArray,
                                 String backupDirectory, boolean asZipFile,
                                 boolean asDownloadProcess, boolean downloadAsServletStream) {
        try {
            ExtractAttachments extractAttachments = new ExtractAttachments(projectService,
                    getActiveObjects());
            extractAttachments.setAttachmentDownloadFilterContainer(getAttachmentDownloadFilterContainer());
            extractAttachments.setJQLQueryResults(getJQLQueryResults());
            extractAttachments.setSelectedProject(getSelectedProject());

            extractAttachments.setSaveInDataBase(saveInDataBase());
            extractAttachments.setExtractProcess(isExtractProcess());
            extractAttachments.setDownloadAsServletStream(downloadAsServletStream);
            // Without a request there is no progress key, so progress is reported under a null
            // key.
            extractAttachments.setProgressBarKey(req != null ? req.getParameter("progressBarKey") : null);
            extractAttachments.extract(iAttachmentDownloadFinished, resp, selectedProjectsArray,
                    backupDirectory, asZipFile, asDownloadProcess);
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }
        // Errors are logged and swallowed, so the caller cannot tell a failed run from a
        // successful one through the return value.
        return null;
    }

    /**
     * Writes the archive directly. The flow is the projects XML first, then attachments grouped by
     * project key and issue key, then finalising in the finally block. If the archive is not meant
     * to stay a zip, it is unpacked and the zip is removed. It returns the stream it wrote to,
     * already closed, or null if setup failed.
     */
    private OutputStream extractToZip(PrepareForStreamDownload prepareForStreamDownload,
                                  HttpServletResponse resp, String progressBarKey,
                                  String[] selectedProjectsArray, String backupDirectory,
                                  boolean asZipFile) {
        OutputStream mainFileOutputStream = null;

        try {
            // Creates the backup directory and any missing parents so the later FileOutputStream
            // and unzip targets can be opened.
            File backupDirectoryFile = new File(backupDirectory);

            if (!backupDirectoryFile.exists()) {
                backupDirectoryFile.mkdirs();
            }

            // A null list skips all archive work, but the progress and downloader cleanup below
            // still runs.
            List<Project> projectsList = newProjectsList(selectedProjectsArray);

            if (projectsList != null) {
                // create attachment zip file name
                String mainFileOutputStreamName = JamAttachmentExtraction.createAttachmentZipFileName().
                        concat(".zip");

                // create backup zip file which have attachments
                JiraHome jiraHome = ComponentAccessor.getComponent(JiraHome.class);
                // When clientDebug is set, the path is the Jira home export directory itself
                // rather than a named zip in the backup directory. Output then goes to a file
                // named test_test.zip inside that directory.
                String mainZipFilePath = clientDebug ? jiraHome.getExportDirectory().getAbsolutePath() :
                        backupDirectory.concat(File.separator).concat(mainFileOutputStreamName);
                File mainZipFile = new File(mainZipFilePath);

                // add zip file name to progress bar indicator
                ProgressBarIndicator.getProgressBarIndicatorInstance().putZipFileName(progressBarKey, mainFileOutputStreamName);
                // Registers this instance with the shared container, which can then reach it while
                // the download runs.
                AttachmentDownloaderContainer.getAttachmentDownloaderContainerInstance().addJamAttachmentExtraction(this,
                        activeObjects, mainZipFile, progressBarKey);

                // create a new attachment entity, its id is written to the projects xml file
                AttachmentsEntity attachmentsEntity = new AttachmentsEntity(this.activeObjects);
                // The new entity's ID is created before any data is written, so it can be embedded
                // in ProjectsInformation.xml. The same entity is filled in by newAttachment once
                // the run finishes.
                IAttachmentsEntity iAttachmentsEntity = attachmentsEntity.newEntity();

                // create project xml file with selected projects information
                ProjectsLoggingXmlFileCreator.AttachmentFile attachmentFile =
                        createProjectsXmlFileStructure(projectsList,
                                backupDirectory, iAttachmentsEntity.getID());

                // The summary carries both the XML bytes and the total uncompressed size of the
                // attachments it describes. That total feeds the progress bar and, for unzipped
                // output, the stored size.
                byte[] projectFileBytesArray = attachmentFile.getAttachmentFile();

                long totalAttachmentSize = attachmentFile.getAttachmentsSize();
                long totalCompressedAttachmentSize = 0;

                if (clientDebug) {
                    File file = new File(mainZipFile.getAbsolutePath().concat(File.separator).concat("test_test.zip"));
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    mainFileOutputStream = new FileOutputStream(file);
                } else {
                    // Streams straight to the HTTP response only when a response exists and
                    // asFileOutputStream is false. Since that flag defaults to true, the default
                    // is a file at mainZipFilePath.
                    mainFileOutputStream = resp != null &&
                            !asFileOutputStream() ? resp.getOutputStream() :
                            new FileOutputStream(mainZipFile);
                }

                if (JamUtils.isDebugLogsEnabled()) {
                    ISLogger.getLogger().writeInfoLog("mainFileOutputStreamName: " + mainFileOutputStreamName);
                    ISLogger.getLogger().writeInfoLog("totalAttachmentSize: " + totalAttachmentSize);
                    ISLogger.getLogger().writeInfoLog("mainFileOutputStream: " + mainFileOutputStream);
                }

                // Lets the caller set up the download with the archive name and the uncompressed
                // size before any bytes are written.
                if(prepareForStreamDownload != null) {
                    prepareForStreamDownload.prepareToDownload(mainFileOutputStreamName, totalAttachmentSize);
                }

                // Zip Output Stream
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(mainFileOutputStream);
                ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

                // Main Directory - root Zip Entry
                ZipEntry mainZipEntry = new ZipEntry(mainFileOutputStreamName.replace(".zip", ""));

                // Project Attachment Xml file Zip Entry
                ZipEntry projectsInformationZipEntry = new ZipEntry("ProjectsInformation.xml");
                // The XML summary is the first entry in every archive, ahead of all attachment
                // entries.
                zipOutputStream.putNextEntry(projectsInformationZipEntry);

                if (JamUtils.isDebugLogsEnabled()) {
                    if (projectFileBytesArray != null) {
                        ISLogger.getLogger().writeInfoLog("projectFileBytesArray.length: " +
                                projectFileBytesArray.length);
                    } else {
                        ISLogger.getLogger().writeInfoLog("projectFileBytesArray = null ");
                    }
                }
                // Write Projects information Xml file to main Zip file
                zipOutputStream.write(projectFileBytesArray);
                // After this, entries are written only for attachments. Project and issue ZipEntry
                // objects below only build path names.
                zipOutputStream.closeEntry();

                try {
                    ProgressBarIndicator.getProgressBarIndicatorInstance().putTotalSize(progressBarKey,
                            totalAttachmentSize);

                    Project currentProject = null;
                    for (int projectIndex = 0; projectIndex < projectsList.size(); projectIndex++) {
                        // Each Project Entry , Contain project name
                        currentProject = projectsList.get(projectIndex);
                        // The entry path is root + separator + project key, and issue paths append
                        // the issue key. A stored attachment therefore lands at
                        // root/PROJ/PROJ-1/file.ext.
                        ZipEntry currentProjectZipEntry = new ZipEntry(mainZipEntry.getName()
                                .concat(File.separator).concat(currentProject.getKey()));

                        List<Issue> issueObjectsPerProject = newIssuesListForProject(currentProject);

                        if (issueObjectsPerProject != null) {
                            // Each Issue Entry ,It is in each Project Entry --> Contain issue name
                            for (int issueIndex = 0; issueIndex < issueObjectsPerProject.size(); issueIndex++) {
                                Issue currentIssue = issueObjectsPerProject.get(issueIndex);

                                ZipEntry currentIssueZipEntry = new ZipEntry(currentProjectZipEntry.getName()
                                        .concat(File.separator).concat(currentIssue.getKey()));

                                // Tracks the paths already used in the current issue so two
                                // attachments with the same file name do not produce duplicate
                                // entries. It is cleared for each issue.
                                HashMap<String, Attachment> tempAttachmentsHashMap = new HashMap<>();

                                // Each Attachment Entry ,It is in each Issue Entry --> Contain attachment name
                                List<Attachment> attachmentsList = ComponentAccessor.getAttachmentManager()
                                        .getAttachments(currentIssue);
                                for (int attachmentIndex = 0; attachmentIndex < attachmentsList.size(); attachmentIndex++) {
                                    Attachment currentAttachment = attachmentsList.get(attachmentIndex);

                                    if (isAttachmentValidForDownloadUsingFilter(currentAttachment)) {
                                        String attachmentFileName = currentIssueZipEntry.getName()
                                                .concat(File.separator).concat(currentAttachment.getFilename());

                                        // On a clash, the attachment ID is placed before the last
                                        // dot of the path. A second report.pdf with ID 42 becomes
                                        // report-42.pdf, while the first keeps report.pdf.
                                        if (tempAttachmentsHashMap.containsKey(attachmentFileName)) {
                                            String attachmentFormat = attachmentFileName.
                                                    substring(attachmentFileName.lastIndexOf("."),
                                                            attachmentFileName.length());
                                            String attachmentNameWithoutFormat = attachmentFileName.
                                                    substring(0, attachmentFileName.lastIndexOf("."));

                                            attachmentFileName = attachmentNameWithoutFormat.concat("-").
                                                    concat(String.valueOf(currentAttachment.getId())).
                                                    concat(attachmentFormat);
                                        }

                                        tempAttachmentsHashMap.put(attachmentFileName, currentAttachment);

                                        ZipEntry currentAttachmentZipEntry = new ZipEntry(attachmentFileName);
                                        zipOutputStream.putNextEntry(currentAttachmentZipEntry);

                                        // Reported before writing, so the progress value shows the
                                        // compressed total of the attachments finished so far, not
                                        // including this one.
                                        ProgressBarIndicator.getProgressBarIndicatorInstance().
                                                putCurrentSize(progressBarKey, totalCompressedAttachmentSize);

                                        byte[] attachmentBytesArray = attachmentToByteArray(currentAttachment);

                                        if (attachmentBytesArray != null) {
                                            zipOutputStream.write(attachmentBytesArray);
                                        }
                                        zipOutputStream.closeEntry();
                                        // The compressed size is known only after closeEntry
                                        // finishes the deflated entry, which is why it is added
                                        // after closing.
                                        totalCompressedAttachmentSize += currentAttachmentZipEntry.getCompressedSize();

                                        // stop is only checked after a written attachment
                                        if (isStopExecution()) break;
                                    }
                                }
                                // No entry is open here, so this and the later closeEntry calls do
                                // nothing. A stop request breaks the attachment, issue and project
                                // loops in turn.
                                zipOutputStream.closeEntry();
                                tempAttachmentsHashMap.clear();
                                tempAttachmentsHashMap = null;

                                if (isStopExecution()) break;
                            }
                            zipOutputStream.closeEntry();
                        }
                        if (isStopExecution()) break;
                    }
                } catch (Exception e) {
                    ISLogger.getLogger().writeExceptionLog(e, null);
                } finally {
                    // The stream is closed even after an error or a stop, so the zip central
                    // directory is written and the file handle is released before any unpacking.
                    zipOutputStream.closeEntry();
                    zipOutputStream.close();

                    mainFileOutputStream.flush();
                    mainFileOutputStream.close();

                    // A stopped run records nothing in the database and leaves any zip file as it
                    // is.
                    if (!isStopExecution()) {
                        String fileName = mainFileOutputStreamName;
                        long totalSize = totalCompressedAttachmentSize;
                        // For folder output, the stored name drops .zip and the stored size is the
                        // uncompressed total instead of the compressed one.
                        if (!asZipFile) {
                            // Not Zip file
                            totalSize = totalAttachmentSize;
                            fileName = mainFileOutputStreamName.replace(".zip", "");
                            // update attachment data in database
                            newAttachment(asZipFile, backupDirectory, fileName, projectsList, totalSize,
                                    iAttachmentsEntity);

                            String mainProjectsDirectoryName = mainZipFilePath.contains(".zip") ?
                                    mainZipFilePath.replace(".zip", "") : mainZipFilePath;
                            File mainProjectsDirectory = new File(mainProjectsDirectoryName);
                            mainProjectsDirectory.mkdirs();

                            // Unpacks into a folder named after the zip path without .zip, next to
                            // the archive.
                            unzipFile(mainZipFile, mainProjectsDirectory);

                            // Retries deletion until the zip no longer exists, because delete can
                            // return false while the file is still held open.
                            while (mainZipFile.exists()) {
                                mainZipFile.delete();
                            }
                        } else {
                            // Zip file
                            // update attachment data in database
                            newAttachment(asZipFile, backupDirectory, fileName, projectsList, totalSize,
                                    iAttachmentsEntity);
                        }
                    }

                    // Sets the final compressed total, whether the run completed, stopped or
                    // failed inside the loop.
                    ProgressBarIndicator.getProgressBarIndicatorInstance().putCurrentSize(progressBarKey,
                            totalCompressedAttachmentSize);
                }
            }

            if (projectsList != null) {
                projectsList.clear();
                projectsList = null;
            }

            // Clears the shared downloader registration and this key's progress data once the
            // archive work has ended.
            AttachmentDownloaderContainer attachmentDownloaderContainer =
                    AttachmentDownloaderContainer.getAttachmentDownloaderContainerInstance();
            attachmentDownloaderContainer.dispose();
            attachmentDownloaderContainer = null;

            ProgressBarIndicator.getProgressBarIndicatorInstance().removeIndicatorData(progressBarKey);
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        // Always disposes the caller's download helper, even when an exception was logged above.
        if(prepareForStreamDownload != null) {
            prepareForStreamDownload.dispose();
            prepareForStreamDownload = null;
        }

        return mainFileOutputStream;
    }

    /**
     * Exceptions are logged, not thrown, despite the throws clause. An error on one entry ends the
     * unpacking of the rest.
     */
    public void unzipFile(File mainZipFile, File extractTo) throws IOException {
        try {
            ZipFile zipFile = new ZipFile(mainZipFile);
            // Every entry path is resolved under extractTo, so the project, issue and attachment
            // folders in the archive are rebuilt there.
            Enumeration<ZipEntry> enumerationZipEntry = (Enumeration<ZipEntry>) zipFile.entries();

            while (enumerationZipEntry.hasMoreElements()) {
                ZipEntry zipEntry = enumerationZipEntry.nextElement();

                File directory = new File(extractTo, zipEntry.getName());

                // Only a directory entry that does not exist yet is created here. Entries that are
                // files go to the branch below.
                if (zipEntry.isDirectory() && !directory.exists()) {
                    directory.mkdirs();
                } else {
                    // Archives built above have no directory entries, so parent folders are
                    // created here as each file is written.
                    if (!directory.getParentFile().exists()) {
                        directory.getParentFile().mkdirs();
                    }

                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(directory));

                    // Each entry is read fully into memory before writing, so memory use grows
                    // with the largest single attachment.
                    byte[] bytesArray = IOUtils.toByteArray(inputStream);
                    bufferedOutputStream.write(bytesArray);

                    inputStream.close();
                    bufferedOutputStream.close();
                }
            }

            zipFile.close();
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Returns the database ID of the attachment record, or 0 when saving is disabled, the record
     * could not be made or an error was logged.
     */
    private int newAttachment(boolean asZipFile, String filePath, String fileName, List<Project> listOfProjects,
                              long fileSize, IAttachmentsEntity newAttachmentsEntity) {
        int attachmentId = 0;
        try {
            if (saveInDataBase()) {
                AttachmentsEntity attachmentsEntity = new AttachmentsEntity(this.activeObjects);
                // Completes the entity made before writing, rather than inserting a new one, using
                // the final name, size, format and the current user.
                IAttachmentsEntity iAttachmentsEntity = attachmentsEntity.createIfNeeded(newAttachmentsEntity,
                        asZipFile, filePath, fileName, getCurrentUsername(), fileSize);
                if (iAttachmentsEntity != null && this.activeObjects != null) {
                    attachmentId = iAttachmentsEntity.getID();

                    JamProjectEntity jamProjectEntity = new JamProjectEntity(this.activeObjects);

                    // Links each non-null project to the attachment record with its ID, key and
                    // name.
                    for (int i = 0; i < listOfProjects.size(); i++) {
                        Project project = listOfProjects.get(i);
                        if (project != null) {
                            jamProjectEntity.createJamProject(iAttachmentsEntity, iAttachmentsEntity.getID(),
                                    project.getId(), project.getKey(), project.getName());
                        }
                    }
                }

                if (attachmentsEntity != null) {
                    attachmentsEntity.dispose();
                    attachmentsEntity = null;
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return attachmentId;
    }

    /**
     * Builds the XML summary for the logged-in user with the pre-created attachment ID. It returns
     * null on any error, which would make the caller's byte read fail.
     */
    private ProjectsLoggingXmlFileCreator.AttachmentFile createProjectsXmlFileStructure(List<Project> projectsList,
                                                                                        String backupDirectory,
                                                                                        int attachmentId) {
        ProjectsLoggingXmlFileCreator.AttachmentFile attachmentFile = null;
        try {
            ProjectsLoggingXmlFileCreator projectsLoggingXmlFileCreator = new ProjectsLoggingXmlFileCreator();
            attachmentFile =
                    projectsLoggingXmlFileCreator.createXmlFileStructure(projectsList,
                            UserUtils.getLoggedInUser().getUsername(), attachmentId);

            projectsLoggingXmlFileCreator.dispose();
            projectsLoggingXmlFileCreator = null;
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return attachmentFile;
    }

    /**
     * Returns the full content of an attachment, or null for a null attachment, a size of zero or
     * less, a missing source file, or any error.
     */
    private byte[] attachmentToByteArray(Attachment attachment) {
        byte[] attachmentBytesArray = null;

        try {
            if (attachment != null && attachment.getFilesize() > 0) {
                File attachmentFile;

                // Takes only the major part of the Jira version string; for example 8.20.1 gives
                // 8.
                int jiraVersion = Integer.parseInt(JiraUtils.getJiraVersionNumber().split("\\.")[0]);

                // Up to major version 8, the existence check uses the attachment's own file. Later
                // versions check only that the temporary attachment directory exists.
                if (jiraVersion <= 8) {
                    attachmentFile = AttachmentUtils.getAttachmentFile(attachment);
                } else {
                    AttachmentConfigManager attachmentConfigManager = ComponentAccessor.getComponent(AttachmentConfigManager.class);
                    attachmentFile = attachmentConfigManager.getTemporaryAttachmentDirectory();
                }

                if (attachmentFile != null && attachmentFile.exists()) {
                    attachmentBytesArray = ComponentAccessor.getAttachmentManager().
                            streamAttachmentContent(attachment, new InputStreamConsumer<byte[]>() {
                                @Override
                                public byte[] withInputStream(InputStream inputStream) throws IOException {
                                    byte[] bytesArray = null;

                                    try {
                                        if (inputStream != null) {
                                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                                            // a zero-length buffer would make read() return 0 forever
                                            byte[] data = new byte[Math.max(inputStream.available(), 4096)];
                                            int nRead;
                                            // The buffer holds at least 4096 bytes, so a stream
                                            // that reports 0 available still reads in 4096-byte
                                            // steps until read returns -1.
                                            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                                                buffer.write(data, 0, nRead);
                                            }

                                            buffer.flush();

                                            bytesArray = buffer.toByteArray();
                                        }
                                    } catch (Exception e) {
                                        ISLogger.getLogger().writeExceptionLog(e, null);
                                    }

                                    return bytesArray;
                                }
                            });
                }
            }
        } catch (Exception e) {
            attachmentBytesArray = null;
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return attachmentBytesArray;
    }

    /**
     * Projects from the JQL results take priority. Otherwise the request's project IDs are used
     * when no single project was selected, and failing that the selected project alone. With none
     * of these the result is null.
     */
    private List<Project> newProjectsList(String[] selectedProjectsArray) {
        List<Project> projectsList = getProjectsList();

        try {
            if (projectsList == null) {
                if (getSelectedProject() == null && selectedProjectsArray != null &&
                        projectService != null) {
                    projectsList = new ArrayList<>();

                    for (int i = 0; i < selectedProjectsArray.length; i++) {
                        String projectId = selectedProjectsArray[i];
                        // Each ID is parsed as a long and looked up as the logged-in user. A
                        // non-numeric ID throws, which ends the loop and returns only the projects
                        // added before it.
                        Project project = projectService.getProjectById(UserUtils.getLoggedInUser(),
                                Long.valueOf(projectId)).getProject();

                        if (project != null) {
                            projectsList.add(project);
                        }
                    }
                } else if (getSelectedProject() != null) {
                    projectsList = new ArrayList<>();
                    projectsList.add(getSelectedProject());
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return projectsList;
    }

    /**
     * Uses the issues the JQL results hold for the project key when results are set, otherwise
     * every issue in the project. It returns null on any error, which skips the project.
     */
    private List<Issue> newIssuesListForProject(Project project) {
        List<Issue> issueObjectsPerProject = null;

        try {
            if (getJQLQueryResults() != null) {
                issueObjectsPerProject = getJQLQueryResults().getIssuesByProjectKey(project.getKey());
            } else {
                issueObjectsPerProject = ComponentAccessor.getIssueManager().getIssueObjects(ComponentAccessor
                        .getIssueManager().getIssueIdsForProject(project.getId()));
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return issueObjectsPerProject;
    }

    /**
     * Deletes depth first: children are removed recursively, then the directory only if it is
     * empty afterwards. Errors, including a null listing, are logged instead of thrown.
     */
    public static void delete(File file) throws IOException {
        try {
            if (file.isDirectory()) {
                //directory is empty, then delete it
                if (file.list().length == 0) {
                    file.delete();
                } else {
                    //list all the directory contents
                    String files[] = file.list();

                    for (String temp : files) {
                        //construct the file structure
                        File fileDelete = new File(file, temp);

                        //recursive delete
                        delete(fileDelete);
                    }

                    //check the directory again, if empty then delete it
                    if (file.list().length == 0) {
                        file.delete();
                    }
                }
            } else {
                //if file, then delete it
                file.delete();
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    private String getCurrentUsername() {
        return UserUtils.getLoggedInUser().getUsername();
    }

    /**
     * Gives JIRA_Attachments_ followed by the current local time as
     * year.month.day_hour.minute.second. Two runs in the same second get the same name.
     */
    public static String createAttachmentZipFileName() {
        return "JIRA_Attachments_" +
                JamAttachmentExtraction.newFormattedCurrentDateTime();
    }

    private static String newFormattedCurrentDateTime() {
        return new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss")
                .format(new Date());
    }

    /**
     * Read between attachments, issues and projects by the zip loop, so another thread's
     * setStopExecution takes effect after the current attachment.
     */
    public boolean isStopExecution() {
        return stopExecution;
    }

    public void setStopExecution(boolean stopExecution) {
        this.stopExecution = stopExecution;
    }

    private Project getSelectedProject() {
        return selectedProject;
    }

    public void setSelectedProject(Project selectedProject) {
        this.selectedProject = selectedProject;
    }

    public boolean isAsZipFile() {
        return asZipFile;
    }

    public void setAsZipFile(boolean asZipFile) {
        this.asZipFile = asZipFile;
    }

    public String getBackupDirectory() {
        return backupDirectory;
    }

    public void setBackupDirectory(String backupDirectory) {
        this.backupDirectory = backupDirectory;
    }

    public boolean saveInDataBase() {
        return saveInDataBase;
    }

    public void setSaveInDataBase(boolean saveInDataBase) {
        this.saveInDataBase = saveInDataBase;
    }

    /**
     * Wraps the container in a new JQLQueryResults on every call. Those results then choose both
     * the projects and the issues to extract.
     */
    public void setJQLQueryResults(JamJQLDataContainer jamJQLDataContainer) {
        this.queryResults = new JQLQueryResults(jamJQLDataContainer);
    }

    public JQLQueryResults getJQLQueryResults() {
        return queryResults;
    }

    /**
     * Null when no JQL results are set, which makes newProjectsList use the request IDs or the
     * selected project instead.
     */
    private List<Project> getProjectsList() {
        return getJQLQueryResults() != null ?
                getJQLQueryResults().getProjectsList() : null;
    }

    /**
     * True by default, so the zip routine writes to a file unless this is set to false and a
     * response exists.
     */
    public boolean asFileOutputStream() {
        return asFileOutputStream;
    }

    public void setAsFileOutputStream(boolean asFileOutputStream) {
        this.asFileOutputStream = asFileOutputStream;
    }

    private AttachmentDownloadFilterContainer getAttachmentDownloadFilterContainer() {
        return attachmentDownloadFilterContainer;
    }

    public void setAttachmentDownloadFilterContainer(AttachmentDownloadFilterContainer attachmentDownloadFilterContainer) {
        this.attachmentDownloadFilterContainer = attachmentDownloadFilterContainer;
    }

    private ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    public boolean isWithFilter() {
        return isWithFilter;
    }

    public void setWithFilter(boolean withFilter) {
        isWithFilter = withFilter;
    }

    public boolean isExtractProcess() {
        return isExtractProcess;
    }

    public void setExtractProcess(boolean extractProcess) {
        isExtractProcess = extractProcess;
    }

    /**
     * Receives the archive name and uncompressed size before writing begins, and is disposed once
     * the zip routine ends.
     */
    public interface PrepareForStreamDownload {
        void prepareToDownload(String fileName, long totalSize);
        void dispose();
    }

    private ProjectService projectService;
    private PluginSettings pluginSettings;
    private ActiveObjects activeObjects;
    private Project selectedProject;
    /**
     * Default for zip output when the request does not send asZipFile=1.
     */
    private boolean asZipFile = false;
    private boolean stopExecution = false;
    /**
     * When false, newAttachment writes no database records.
     */
    private boolean saveInDataBase = true;
    private boolean asFileOutputStream = true;
    private String backupDirectory = null;
    private boolean isExtractProcess = false;
    private AttachmentDownloadFilterContainer attachmentDownloadFilterContainer = null;
    private JQLQueryResults queryResults = null;
    private boolean isWithFilter = true;
    private HttpServletRequest req = null;
    private HttpServletResponse resp = null;
    /**
     * True by default, which makes the zip routine write under the export directory instead of the
     * backup directory.
     */
    private boolean clientDebug = true;
}
