/*
 * Gathers Jira attachments for a set of projects and writes them either into one zip archive or as
 * separate files in a directory tree. The zip is streamed to an HTTP response or saved to disk. A
 * caller first configures the instance through its setters, then calls extract. extract resolves
 * the project list and asks AttachmentsDirectoryStructure for the attachment containers. It then
 * hands them to the zip writer or the directory writer. In extract mode, a projects XML file is
 * written ahead of the attachments, and afterwards an attachment record with its project rows is
 * stored through ActiveObjects. Progress totals go to ProgressBarIndicator under progressBarKey
 * and are removed when extract ends.
 */
package com.valnovia.jira.jax.servlet.extractAttachment;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.AttachmentsEntity;
import com.valnovia.jira.jax.servlet.IAttachmentsEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamProjectEntity;
import com.valnovia.jira.jax.servlet.ProgressBarIndicator;
import com.valnovia.jira.jax.servlet.jamXml.ProjectsLoggingXmlFileCreator;
import com.valnovia.jira.jax.servlet.jqlFunctions.JQLQueryResults;
import com.valnovia.jira.jax.servlet.servlet.attachmentExport.IAttachmentDownloadFinished;
import com.valnovia.jira.jax.servlet.servlet.attachmentFilter.AttachmentDownloadFilterContainer;
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utils.IssueUtils;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

public class ExtractAttachments {
    /**
     * Injected services. When projectService is null, selected project ids cannot be resolved, so
     * newProjectsList falls back to the single selected project.
     */
    private ProjectService projectService;
    private ActiveObjects activeObjects;

    private Project selectedProject;
    private JQLQueryResults queryResults;
    /**
     * When true, a category folder is added to every entry path, and createAttachmentZipFileName
     * can use the selected project's key as the file name.
     */
    private boolean groupByCategory = false;
    /**
     * Defaults to true. newAttachment stores a record only when this flag and isExtractProcess are
     * both true.
     */
    private boolean saveInDataBase = true;
    /**
     * One switch with three effects: projects are resolved from ids instead of the JQL results, a
     * projects XML file is written first, and a database record becomes possible.
     */
    private boolean isExtractProcess = false;

    private String[] selectedCategories = null;
    /**
     * Set by createProjectsXmlFileStructure so that the entity whose ID went into the XML file is
     * later passed to createIfNeeded in newAttachment.
     */
    private IAttachmentsEntity newAttachmentsEntity = null;
    private AttachmentDownloadFilterContainer attachmentDownloadFilterContainer = null;

    /**
     * While false, createAttachmentsAsZipFile writes to the data directory's AMJ folder and
     * ignores asDownloadProcess, the response and backupDirectory.
     */
    private boolean downloadAsServletStream = false;
    /** The folder under the Jira data directory that zips not streamed to a servlet are written to. */
    public static final String DATA_DIRECTORY_FOLDER_NAME = "AMJ";
    /**
     * Null turns off every progress update and the cleanup at the end of extract.
     */
    private String progressBarKey = null;

    public ExtractAttachments(final ProjectService projectService, final ActiveObjects activeObjects){
        this.projectService = projectService;
        this.activeObjects = activeObjects;
    }

    //creates the backup directory if it doesn't exists.
    private File createBackupDirectory(final String backupDirectory){
        // The result of mkdirs is ignored. A directory that could not be created surfaces when
        // FileOutputStream later fails to open the file.
        final File backupDirectoryFile = new File(backupDirectory);
        if(!backupDirectoryFile.exists()){
            backupDirectoryFile.mkdirs();
        }
        return backupDirectoryFile;
    }

    public void setJQLQueryResults(final JQLQueryResults jqlQueryResults){
        this.queryResults = jqlQueryResults;
    }

    public JQLQueryResults getJQLQueryResults(){
        return queryResults;
    }

    private List<Project> getProjectsList(){
        // Returns null when no query results were set, which newProjectsList treats as a signal to
        // resolve projects from the selection instead.
        return (getJQLQueryResults() != null) ? getJQLQueryResults().getProjectsList() : null;
    }

    private Project getSelectedProject(){
        return selectedProject;
    }

    public void setSelectedProject(final Project selectedProject){
        this.selectedProject = selectedProject;
    }

    private List<Project> newProjectsList(final String[] selectedProjectsArray){
        //When isExtractProcess is set to false, the projects come from the JQL query results or a single selected project.
        //When isExtractProcess is set to true, the projects are resolved from the selected project ids.
        List<Project> projectsList = isExtractProcess() ? null : getProjectsList();
        try {
            if (projectsList == null || isExtractProcess()) {
                // A selected project takes precedence over the id array. Ids are parsed with
                // Long.valueOf, and ids whose lookup yields no project are skipped. A non-numeric
                // id throws mid-loop; the catch below then returns the list built so far, so
                // ["10000", "abc"] yields only the project with id 10000.
                if (getSelectedProject() == null && selectedProjectsArray != null && this.projectService != null) {
                    projectsList = new ArrayList<>();
                    for (String projectId : selectedProjectsArray) {
                        Project project = projectService.getProjectById(UserUtils.getLoggedInUser(), Long.valueOf(projectId)).getProject();
                        if (project != null){
                            projectsList.add(project);
                        }
                    }
                } else {
                    // Without ids or a project service, only the selected project is used. If none
                    // is set either, the list stays null, or keeps the JQL list in non-extract
                    // mode.
                    if (getSelectedProject() != null) {
                        projectsList = new ArrayList<>();
                        projectsList.add(getSelectedProject());
                    }
                }
            }
        }catch (Exception ex){
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
        return projectsList;
    }

    private AttachmentDownloadFilterContainer getAttachmentDownloadFilterContainer(){
        return this.attachmentDownloadFilterContainer;
    }

    public void setAttachmentDownloadFilterContainer(final AttachmentDownloadFilterContainer attachmentDownloadFilterContainer){
        this.attachmentDownloadFilterContainer = attachmentDownloadFilterContainer;
    }

    private ActiveObjects getActiveObjects(){
        return this.activeObjects;
    }

    /**
     * Returns the response stream when asDownloadProcess is true, after the download headers are
     * set. Otherwise it returns a new file named mainFileOutputStreamName in backupDirectory. Any
     * exception, including a null backupDirectory, is logged and null is returned.
     */
    private OutputStream getOutputStream(final javax.servlet.http.HttpServletResponse resp, final boolean asDownloadProcess, final String backupDirectory,  final String mainFileOutputStreamName){
        try{
            OutputStream outputStream = null;
            if (asDownloadProcess){
                prepareResponseForStreamDownload(resp, mainFileOutputStreamName);
                outputStream = resp.getOutputStream();
            }else{
                File backupDirectoryFile = createBackupDirectory(backupDirectory);
                outputStream = new FileOutputStream(new File(backupDirectoryFile.getAbsolutePath().concat(File.separator).concat(mainFileOutputStreamName)));
            }
            return outputStream;
        }catch (Exception ex){
            ISLogger.getLogger().writeExceptionLog(ex);
            return null;
        }
    }

    //creates the output streams and writes all attachments into a zip file.
    private List<FileStreams> createAttachmentsAsZipFile(final boolean asDownloadProcess, final javax.servlet.http.HttpServletResponse resp, final String backupDirectory, final String fileName, final List<AttachmentStructureContainer> attachmentStructureContainers, final List<Project> projectsList){
        final List<FileStreams> fileStreamsList = new ArrayList<>();
        OutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        ZipOutputStream zipOutputStream = null;
        try {
            if (attachmentStructureContainers != null) {
                // For example, fileName "PRJ" becomes the archive "PRJ.zip".
                final String mainFileOutputStreamName = fileName.concat(".zip");
                String fullMainFileOutputStreamName = null;
                if (isDownloadAsServletStream()) {
                    // This full name is only recorded in FileStreams for the caller. With a null
                    // backupDirectory it is just the bare zip name.
                    fullMainFileOutputStreamName = (backupDirectory != null) ? backupDirectory.concat(File.separator).concat(mainFileOutputStreamName) : mainFileOutputStreamName;
                    outputStream = getOutputStream(resp, asDownloadProcess, backupDirectory, mainFileOutputStreamName);
                } else { //when not a method call from servlet, the file will write under the JIRA data directory
                    // The result is <data directory>/AMJ/<name>.zip. mkdir creates only the last
                    // folder, so the data directory itself must already exist.
                    JiraHome jiraHome = ComponentAccessor.getComponent(JiraHome.class);
                    String dataDirectoryPath = jiraHome.getDataDirectory().getPath();
                    File amjFile = new File(dataDirectoryPath.concat(File.separator).concat(DATA_DIRECTORY_FOLDER_NAME));
                    if (!amjFile.exists()) {
                        amjFile.mkdir();
                    }
                    fullMainFileOutputStreamName = amjFile.getPath().concat(File.separator).concat(mainFileOutputStreamName);
                    outputStream = new FileOutputStream(fullMainFileOutputStreamName);
                }
                bufferedOutputStream = new BufferedOutputStream(outputStream);
                zipOutputStream = new ZipOutputStream(bufferedOutputStream);
                //When the method call is for project Extract, create and add xml projects.xml file to zip file before all attachments
                if(isExtractProcess()){
                    // A null result from createProjectsXmlFileStructure makes the next line throw.
                    // The outer catch then ends the method with an empty list, and no attachments
                    // are written.
                    final ProjectsLoggingXmlFileCreator.AttachmentFile attachmentFile = createProjectsXmlFileStructure(projectsList);
                    final ZipEntry xmlFileZipEntry = new ZipEntry(attachmentFile.getAttachmentXmlFileName());
                    zipOutputStream.putNextEntry(xmlFileZipEntry);
                    zipOutputStream.write(attachmentFile.getAttachmentFile());
                    zipOutputStream.closeEntry();
                }
                //Writes the binary content of every attachment into the zip file.
                long totalAttachmentsSize = 0;
                // The total is published before any entry is written, so a reader can compare each
                // running size against it.
                putProgress(mainFileOutputStreamName, attachmentStructureContainers);
                for (final AttachmentStructureContainer attachmentStructureContainer : attachmentStructureContainers) {
                    final ZipEntry zipEntry = new ZipEntry(buildZipEntryPath(fileName, attachmentStructureContainer.getAttachment(), attachmentStructureContainer.getAttachmentName(), attachmentStructureContainer.getCategoryName()));
                    if(attachmentStructureContainer.getAttachment() != null) {
                        // Progress counts Attachment.getFilesize rather than the bytes actually
                        // written. Attachments of 100 and 250 bytes report 100 and then 350
                        // against a total of 350.
                        totalAttachmentsSize += attachmentStructureContainer.getAttachment().getFilesize();
                    }
                    zipOutputStream.putNextEntry(zipEntry);
                    zipOutputStream.write(attachmentStructureContainer.getAttachmentByteArray());
                    zipOutputStream.closeEntry();
                    putProgress(totalAttachmentsSize);
                }
                // The finally block below closes these streams before the list is returned. The
                // entry mainly carries the size and the zip path to extract.
                FileStreams fileStreams = new FileStreams();
                fileStreams.setZipOutputStream(zipOutputStream);
                fileStreams.setOutputStream(outputStream);
                fileStreams.setTotalAttachmentsSize(totalAttachmentsSize);
                fileStreams.setFullMainFileOutputStreamName(fullMainFileOutputStreamName);
                fileStreamsList.add(fileStreams);
            }
        }catch (Exception ex){
            ISLogger.getLogger().writeExceptionLog(ex);
        }finally {
            try {
                // The zip stream is closed first so the archive is finished and flushed through
                // the buffer before the underlying stream closes.
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }catch (IOException ioException){
                ISLogger.getLogger().writeExceptionLog(ioException);
            }
        }

        return fileStreamsList;
    }


    /**
     * Writes the projects XML and each attachment as plain files under backupDirectory/fileName.
     * Each attachment path starts with fileName, so it is resolved against mainDirectory's parent,
     * which is backupDirectory. With backup "/b", name "X" and entry "X/PRJ/PRJ-1/a.png", the file
     * is /b/X/PRJ/PRJ-1/a.png. A null backupDirectory or a null entry path throws; the catch
     * returns the list as filled so far.
     */
    private List<FileStreams> createAttachmentsAsDirectory(final String backupDirectory, final String fileName, final List<AttachmentStructureContainer> attachmentStructureContainers, final List<Project> projectsList){
        final List<FileStreams> fileStreamsList = new ArrayList<>();
        try{
            final FileStreams fileStreams = new FileStreams();
            final File mainDirectory = new File(backupDirectory.concat(File.separator).concat(fileName));
            if (!mainDirectory.exists()){
                mainDirectory.mkdirs();
            }
            if(isExtractProcess()){
                final ProjectsLoggingXmlFileCreator.AttachmentFile attachmentFile = createProjectsXmlFileStructure(projectsList);
               final File projectsXmlFile = new File(mainDirectory.getPath().concat(File.separator).concat(attachmentFile.getAttachmentXmlFileName()));
               final FileOutputStream fileOutputStream = new FileOutputStream(projectsXmlFile);
               fileOutputStream.write(attachmentFile.getAttachmentFile());
               fileOutputStream.flush();
               fileOutputStream.close();
               // The stored stream is already closed at this point. zipOutputStream stays null in
               // this mode.
               fileStreams.setOutputStream(fileOutputStream);
            }
            //Writes the binary content of every attachment into its own file.
            long totalAttachmentSize = 0;
            for (final AttachmentStructureContainer attachmentStructureContainer : attachmentStructureContainers) {
                final String attachmentPath = buildZipEntryPath(fileName, attachmentStructureContainer.getAttachment(), attachmentStructureContainer.getAttachmentName(), attachmentStructureContainer.getCategoryName());
                File attachmentFile = new File(mainDirectory.getParent().concat(File.separator).concat(attachmentPath));
                File attachmentFileDirectory = new File(attachmentFile.getParent());
                if(!attachmentFileDirectory.exists()){
                    attachmentFileDirectory.mkdirs();
                }
                // FileOutputStream truncates an existing file, so a same-named attachment from an
                // earlier run is overwritten.
                if(!attachmentFile.exists()){
                    attachmentFile.createNewFile();
                }
                final FileOutputStream fileOutputStream = new FileOutputStream(attachmentFile);
                fileOutputStream.write(attachmentStructureContainer.getAttachmentByteArray());
                fileOutputStream.flush();
                fileOutputStream.close();
                if(attachmentStructureContainer.getAttachment() != null) {
                    totalAttachmentSize += attachmentStructureContainer.getAttachment().getFilesize();
                }
            }
            fileStreams.setTotalAttachmentsSize(totalAttachmentSize);
            fileStreamsList.add(fileStreams);
        }catch (Exception ex){
            ISLogger.getLogger().writeExceptionLog(ex);
        }
        return fileStreamsList;
    }

    /**
     * Uses the project key only when grouping by category with a selected project. Otherwise the
     * name is "JIRA_Attachments_" plus a timestamp in the yyyy.MM.dd_HH.mm.ss pattern. Because the
     * key is fixed, repeated runs for one project reuse the same name.
     */
    public String createAttachmentZipFileName(){
        if(isGroupByCategory() && getSelectedProject() != null){
            return getSelectedProject().getKey();
        }else{
            return "JIRA_Attachments_".concat(newFormattedCurrentDateTime());
        }
    }

    private String newFormattedCurrentDateTime(){
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the JVM's default time zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
        return dateFormat.format(new Date());
    }

    /**
     * Builds zipFileName/[category/]projectKey/issueKey/attachmentName, with the category part
     * present only when grouping and the category string is valid. The project comes from the
     * attachment's issue, not from the selected list. Joining with File.separator puts backslashes
     * into zip entry names on Windows. A null attachment or any exception yields null.
     */
    private String buildZipEntryPath(final String zipFileName, final Attachment attachment, final String attachmentName, final String categoryName){
        try{
            if(attachment == null){
                return null;
            }
            Issue issue = IssueUtils.getIssueById(attachment.getIssueId());
            Project project = issue.getProjectObject();
            final StringBuilder entryStringBuilder = new StringBuilder();
            entryStringBuilder.append(zipFileName).append(File.separator);
            if(isGroupByCategory() && Utilities.isStringValid(categoryName)){
                entryStringBuilder.append(categoryName).append(File.separator);
            }
            entryStringBuilder.append(project.getKey()).append(File.separator);
            entryStringBuilder.append(issue.getKey()).append(File.separator);
            entryStringBuilder.append(attachmentName);
            return entryStringBuilder.toString();
        }catch (Exception ex){
            ISLogger.getLogger().writeExceptionLog(ex);
        }
        return null;
    }

    private ProjectsLoggingXmlFileCreator.AttachmentFile createProjectsXmlFileStructure(final List<Project> projectsList){
        ProjectsLoggingXmlFileCreator.AttachmentFile attachmentFile = null;
        try{
            // A new attachments entity is created before the XML so that its ID can be embedded in
            // the file. It is kept in newAttachmentsEntity for newAttachment to reuse. If a later
            // step fails, the entity is already stored but null is returned.
            AttachmentsEntity attachmentsEntity = new AttachmentsEntity(getActiveObjects());
            IAttachmentsEntity iAttachmentsEntity = attachmentsEntity.newEntity();
            setNewAttachmentsEntity(iAttachmentsEntity);
            ProjectsLoggingXmlFileCreator projectsLoggingXmlFileCreator = new ProjectsLoggingXmlFileCreator();
            attachmentFile = projectsLoggingXmlFileCreator.createXmlFileStructure(projectsList, UserUtils.getLoggedInUser().getUsername(), iAttachmentsEntity.getID());
            projectsLoggingXmlFileCreator.dispose();
            projectsLoggingXmlFileCreator = null;
        }catch (Exception ex){
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
        return attachmentFile;
    }

    private void prepareResponseForStreamDownload(final javax.servlet.http.HttpServletResponse resp, final String fileName){
        try{
            if(resp != null){
                // The attachment disposition with a quoted file name makes browsers save the zip.
                // Expires 0 and must-revalidate keep it out of caches. A null response is left
                // untouched.
                resp.setHeader("Content-Description", "File Transfer");
                resp.setHeader("Content-Type", "application/octet-stream");
                resp.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
                resp.setHeader("Expires", "0");
                resp.setHeader("Cache-Control", "must-revalidate");
                resp.setContentType("application/octet-stream");
            }
        }catch (Exception ex){
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
    }

    /**
     * asZipFile and asDownloadProcess both false selects the directory writer; any other
     * combination selects the zip writer. A null project list writes nothing, but the finally
     * block still clears the progress data. Each writer returns at most one FileStreams entry, so
     * the callback and the record happen at most once per call.
     */
    public void extract(final IAttachmentDownloadFinished iAttachmentDownloadFinished,
                        final javax.servlet.http.HttpServletResponse resp,
                        final String[] selectedProjectsArray,
                        final String backupDirectory,
                        final boolean asZipFile,
                        final boolean asDownloadProcess
                        ){
        List<FileStreams> fileStreamsList = new ArrayList<>();
        String fileName = null;
        List<Project> projectsList = null;
        try {
            projectsList = newProjectsList(selectedProjectsArray);
            if (projectsList != null) {
                AttachmentsDirectoryStructure attachmentsDirectoryStructure = new AttachmentsDirectoryStructure(getJQLQueryResults(), getAttachmentDownloadFilterContainer(), getActiveObjects());
                attachmentsDirectoryStructure.setSelectedCategories(getSelectedCategories());
                attachmentsDirectoryStructure.setGroupByCategory(isGroupByCategory());

                List<AttachmentStructureContainer> attachmentStructureContainers = attachmentsDirectoryStructure.buildStructure(projectsList);
                // The file name is taken after the structure is built. It depends only on
                // groupByCategory, the selected project and the clock.
                fileName = createAttachmentZipFileName();
                if(!asZipFile && !asDownloadProcess) { //neither a zip file nor a download, so the attachments are written as files under the backup directory
                    fileStreamsList = createAttachmentsAsDirectory(backupDirectory, fileName, attachmentStructureContainers, projectsList);
                }else{
                    fileStreamsList = createAttachmentsAsZipFile(asDownloadProcess, resp, backupDirectory, fileName, attachmentStructureContainers, projectsList);
                }
            }
        } catch (Exception ex){
            ISLogger.getLogger().writeExceptionLog(ex);
        } finally {
            try {
                // For each entry, the streams are closed first, then the callback receives the
                // entry, and then the optional database record is written. A close error is logged
                // and does not skip the callback.
                for(FileStreams fileStreams : fileStreamsList){
                    if(fileStreams == null){
                        continue;
                    }
                    try {
                        ZipOutputStream zipOutputStream = fileStreams.getZipOutputStream();
                        // Only zip mode has a zip stream to finish. In directory mode it is null
                        // anyway.
                        if (zipOutputStream != null && (asZipFile || asDownloadProcess)){
                            zipOutputStream.flush();
                            zipOutputStream.close();
                        }
                        OutputStream outputStream = fileStreams.getOutputStream();
                        if(outputStream != null){
                            outputStream.flush();
                            outputStream.close();
                        }
                    } catch (IOException ioException) {
                        ISLogger.getLogger().writeExceptionLog(ioException);
                    }
                    if(iAttachmentDownloadFinished != null){
                        iAttachmentDownloadFinished.afterDownload(fileStreams);
                    }
                    //the attachment record is stored only for the projects extract process
                    newAttachment(asZipFile, backupDirectory, fileName, fileStreams.getTotalAttachmentsSize(), projectsList);
                }
            } catch (Exception ex) {
                ISLogger.getLogger().writeExceptionLog(ex);
            }
            if (progressBarKey != null) {
                // Progress data is removed even when writing failed, so a poller stops finding
                // this key once extract returns.
                ProgressBarIndicator.getProgressBarIndicatorInstance().removeIndicatorData(progressBarKey);
            }
        }
    }

    //feeds the progress bar of the request's progressBarKey, which JamBackupProgress reads.
    private void putProgress(final String zipFileName, final List<AttachmentStructureContainer> attachmentStructureContainers){
        // Sums getFilesize over containers with a non-null attachment. Containers without one
        // contribute nothing.
        if (progressBarKey != null) {
            long totalSize = 0;
            for (final AttachmentStructureContainer attachmentStructureContainer : attachmentStructureContainers) {
                if (attachmentStructureContainer.getAttachment() != null) {
                    totalSize += attachmentStructureContainer.getAttachment().getFilesize();
                }
            }
            ProgressBarIndicator.getProgressBarIndicatorInstance().putZipFileName(progressBarKey, zipFileName);
            ProgressBarIndicator.getProgressBarIndicatorInstance().putTotalSize(progressBarKey, totalSize);
        }
    }

    private void putProgress(final long currentSize){
        if (progressBarKey != null) {
            // currentSize is the running total since the start, not an increment.
            ProgressBarIndicator.getProgressBarIndicatorInstance().putCurrentSize(progressBarKey, currentSize);
        }
    }

    public void setProgressBarKey(final String progressBarKey){
        this.progressBarKey = progressBarKey;
    }

    /**
     * Stores the attachment record and one project row for each non-null project, but only in
     * extract mode with saving enabled. It returns the record's ID, or 0 when nothing was stored
     * or an exception was logged. The entity created for the XML file is handed to createIfNeeded
     * along with the size summed by the writer.
     */
    private int newAttachment(final boolean asZipFile, final String filePath, final String fileName, final long fileSize, final List<Project> listOfProjects){
        int attachmentId = 0;
        try{
            if(isSaveInDataBase() && isExtractProcess()){
                AttachmentsEntity attachmentsEntity = new AttachmentsEntity(getActiveObjects());
                IAttachmentsEntity iAttachmentsEntity = attachmentsEntity.createIfNeeded(getNewAttachmentsEntity(), asZipFile, filePath, fileName, UserUtils.getLoggedInUser().getUsername(), fileSize);
                if (iAttachmentsEntity != null && getActiveObjects() != null){
                    attachmentId = iAttachmentsEntity.getID();
                    final JamProjectEntity jamProjectEntity = new JamProjectEntity(getActiveObjects());
                    if (listOfProjects != null) {
                        for (int i = 0; i < listOfProjects.size(); i++) {
                            final Project project = listOfProjects.get(i);
                            if (project != null) {
                                jamProjectEntity.createJamProject(iAttachmentsEntity, iAttachmentsEntity.getID(), project.getId(), project.getKey(), project.getName());
                            }
                        }
                    }
                }
                // The helper is disposed once the record and project rows are written.
                if(attachmentsEntity != null){ attachmentsEntity.dispose();
                    attachmentsEntity = null; }
            }
        }catch (Exception ex){
            ISLogger.getLogger().writeExceptionLog(ex);
        }
        return attachmentId;
    }

    private boolean isGroupByCategory(){
        return this.groupByCategory;
    }

    public void setGroupByCategory(final boolean groupByCategory){
        this.groupByCategory = groupByCategory;
    }

    public String[] getSelectedCategories(){
        return this.selectedCategories;
    }

    public void setSelectedCategories(final String[] selectedCategories){
        this.selectedCategories = selectedCategories;
    }

    public void setSaveInDataBase(final boolean saveInDataBase){
        this.saveInDataBase = saveInDataBase;
    }

    private boolean isSaveInDataBase(){
        return this.saveInDataBase;
    }

    private IAttachmentsEntity getNewAttachmentsEntity(){
        return this.newAttachmentsEntity;
    }

    private void setNewAttachmentsEntity(final IAttachmentsEntity newAttachmentsEntity){
        this.newAttachmentsEntity = newAttachmentsEntity;
    }

    private boolean isExtractProcess(){
        return this.isExtractProcess;
    }

    /**
     * Must be set before extract, since it is read during project resolution, writing and record
     * storage.
     */
    public void setExtractProcess(final boolean extractProcess){
        this.isExtractProcess = extractProcess;
    }

    private boolean isDownloadAsServletStream(){
        return this.downloadAsServletStream;
    }

    /**
     * Must be true for asDownloadProcess, the response and backupDirectory to have any effect in
     * zip mode.
     */
    public void setDownloadAsServletStream(boolean downloadAsServletStream){
        this.downloadAsServletStream = downloadAsServletStream;
    }
}
