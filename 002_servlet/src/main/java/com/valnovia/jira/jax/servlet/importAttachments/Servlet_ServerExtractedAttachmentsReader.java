/*
 * Lists the backup zips found in a server folder and starts the import of projects chosen from one
 * of them. A GET scans the given directory. For each zip that is inside a backup folder and holds
 * a projects-information entry, it reports the id, backup user, file name, size and contained
 * projects. A POST hands the chosen zip and the selected project keys to ImportExtractedProjects,
 * which writes the response. Both handlers first require a valid license and an authenticated
 * request through WebServlet_General. isInsideBackupDirectory, shared with the mapping servlet,
 * limits which files they open.
 */
package com.valnovia.jira.jax.servlet.importAttachments;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.DeleteAttachment;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.db.entities.IAttacBackupConfig;
import com.valnovia.jira.jax.servlet.db.objects.AttachmentBackupConfig;
import com.valnovia.jira.jax.servlet.jamXml.ProjectsLoggingXmlParser;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLProject;
import com.valnovia.jira.jax.servlet.servlet.WebServlet_General;
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utils.ZipUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servlet_ServerExtractedAttachmentsReader extends WebServlet_General
{
    /**
     * JSON keys of the GET listing. KEY_ZIP_FILE_NAME and KEY_ZIP_FILE_PATH also serve as POST
     * parameter names.
     */
    private static final String KEY_PROJECT_ID = "projectId";
    private static final String KEY_PROJECT_KEY = "projectKey";
    private static final String KEY_PROJECT_NAME = "projectName";

    public static final String KEY_ATTACHMENT_ID = "attachmentId";
    private static final String KEY_ZIP_FILE_NAME = "zipFileName";
    private static final String KEY_ATTACHMENT_SIZE = "attachmentSize";
    private static final String KEY_BACKUP_USER_NAME = "backupUserName";
    private static final String KEY_EXTRACTED_PROJECTS = "extractedProjects";
    private static final String KEY_ZIP_FILE_PATH = "zipFilePath";
    private static final String PARAM_ATTACHMENTS_DIRECTORY = "attchDirectory";


    private final PluginSettingsFactory pluginSettingsFactory;

    public  Servlet_ServerExtractedAttachmentsReader (ActiveObjects activeObjects, PluginLicenseManager pluginLicenseManager, PluginSettingsFactory pluginSettingsFactory){
        super(activeObjects, pluginLicenseManager);
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * True when the file lies inside one of the two folders that backups are written to: the
     * backup folder setting, or the scheduled backups' folder.
     */
    static boolean isInsideBackupDirectory(PluginSettingsFactory pluginSettingsFactory, ActiveObjects activeObjects, File file) throws IOException
    {
        // The global setting is read on every call, so a changed backup folder takes effect at
        // once.
        String backupDirectory = (String) pluginSettingsFactory.createGlobalSettings().get("com.valnovia.jira.jax.servlet.JAM.backupDirectory");
        AttachmentBackupConfig attachmentBackupConfig = new AttachmentBackupConfig(activeObjects);
        IAttacBackupConfig iAttacBackupConfig = attachmentBackupConfig.getAttacBackupConfig();
        String scheduledBackupDirectory = (iAttacBackupConfig != null ? iAttacBackupConfig.getBackupDirectory() : null);
        // The config object is disposed right after its one read; only the folder string taken
        // from it is used after this.
        attachmentBackupConfig.dispose();

        // An unset or invalid folder disables only its own branch. With neither folder set, every
        // file is rejected.
        return (Utilities.isStringValid(backupDirectory) && DeleteAttachment.isInsideDirectory(new File(backupDirectory), file))
                || (Utilities.isStringValid(scheduledBackupDirectory) && DeleteAttachment.isInsideDirectory(new File(scheduledBackupDirectory), file));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try{
            // Authentication is checked only after the license passes, because && short-circuits.
            // Either failure ends the request here.
            boolean isLicenseValid = isLicenseValid(resp);
            boolean isValidRequest =  isLicenseValid && isRequestAuthenticated(req, resp);
            if(!isValidRequest || !isLicenseValid){return ;}
            String selectedProjectsKeysArray = req.getParameter("selectedProjcetsKiesArray");
            String zipFileName = req.getParameter(KEY_ZIP_FILE_NAME);
            String zipFilePath = req.getParameter(KEY_ZIP_FILE_PATH);
            // A missing path or name ends the request with no response body.
            if(zipFilePath == null || zipFilePath.isEmpty() ||(zipFileName == null || zipFileName.isEmpty())){return;}
            File attachmentFile = new File(zipFilePath + File.separator + zipFileName);
            if(!isInsideBackupDirectory(pluginSettingsFactory, getActiveObjects(), attachmentFile)){
                sendClientErrorResponse(resp, HttpServletResponse.SC_FORBIDDEN, "This file is not in a backup folder.", null);
                return;
            }
            // The selected project keys are passed on as the raw parameter string.
            // ImportExtractedProjects uses them and writes the response in process, and dispose is
            // called after process returns normally.
            ImportExtractedProjects importExtractedProjects = new ImportExtractedProjects(selectedProjectsKeysArray, attachmentFile,zipFileName);
            importExtractedProjects.process(resp);
            importExtractedProjects.dispose();
            importExtractedProjects = null;
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

    }

    /**
     * Answers with one summary for each readable backup zip in the attchDirectory folder. Only
     * files named *.zip that pass the backup folder check are opened, so a directory outside the
     * backup folders returns an empty array. When listFiles gives null because the path is not a
     * directory or cannot be read, no response is sent.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {

        try{
            boolean isLicenseValid = isLicenseValid(resp);
            boolean isValidRequest =  isLicenseValid && isRequestAuthenticated(req, resp);
            if(!isValidRequest || !isLicenseValid){return ;}
            String attachmentServerDirectoryPath = req.getParameter(PARAM_ATTACHMENTS_DIRECTORY);
            if(attachmentServerDirectoryPath == null || attachmentServerDirectoryPath.isEmpty()){return ;}
            File attachmentServerDirectory = new File(attachmentServerDirectoryPath);
            File[] attachmentsFilesArray = attachmentServerDirectory.listFiles();
            if(attachmentsFilesArray != null){

                String zipFileName;
                ZipFile attachmentZipFile ;
                ZipEntry projectsInformationZipEntry ;
                InputStream projectsInformationInputStream;
                JSONObject projectJsonObject ;
                ProjectsLoggingXmlParser projectsLoggingXmlParser;
                JSONArray attachmentsJsonArray  = new JSONArray();
                JSONObject jsonObject ;
                List<XMLProject> xmlProjectsList ;
                JSONArray projectsJsonArray;

                for(File attachmentFile : attachmentsFilesArray){

                    // The folder check runs for each file and re-reads the settings each time.
                    // Each file's own path decides, not the requested directory.
                    if(attachmentFile.getName() != null && attachmentFile.getName().endsWith(".zip") && isInsideBackupDirectory(pluginSettingsFactory, getActiveObjects(), attachmentFile)){
                        attachmentZipFile = new ZipFile(attachmentFile);
                        // Zips without the projects-information entry are skipped, but they are
                        // still closed below.
                        projectsInformationZipEntry = ImportExtractedProjects.getXMLProjectsInformationZipEntry(attachmentZipFile);
                        if(projectsInformationZipEntry != null){
                            zipFileName = attachmentFile.getName();
                            projectsInformationInputStream = attachmentZipFile.getInputStream(projectsInformationZipEntry);

                            projectsLoggingXmlParser = new ProjectsLoggingXmlParser(projectsInformationInputStream);
                            // Only project elements are requested, which is enough for the id, key
                            // and name listed here.
                            projectsLoggingXmlParser.setIncludeProjects(true);
                            projectsLoggingXmlParser.parse();

                            xmlProjectsList = projectsLoggingXmlParser.getXmlProjectsAsList();
                            // With no project list there is nothing to show, so the zip is closed
                            // and skipped before any JSON is built.
                            if(xmlProjectsList == null ){
                                attachmentZipFile.close();
                                continue;
                            }
                            projectsJsonArray = new JSONArray();
                            for(XMLProject xmlProject : xmlProjectsList){
                                projectJsonObject = new JSONObject();
                                projectJsonObject.put(KEY_PROJECT_ID , xmlProject.getId());
                                projectJsonObject.put(KEY_PROJECT_KEY , xmlProject.getKey());
                                projectJsonObject.put(KEY_PROJECT_NAME , xmlProject.getName());
                                projectsJsonArray.put(projectJsonObject);
                            }

                            jsonObject = new JSONObject();
                            // The parser's NULL marker means the XML held no id, so one is derived
                            // from the file name instead.
                            jsonObject.put(KEY_ATTACHMENT_ID , projectsLoggingXmlParser.getExtractedAttachmentId() == ProjectsLoggingXmlParser.NULL ? generateUniqueExtractedAttachmentId(zipFileName) :  String.valueOf(projectsLoggingXmlParser.getExtractedAttachmentId()));
                            jsonObject.put(KEY_BACKUP_USER_NAME, projectsLoggingXmlParser.getBackupUser());
                            jsonObject.put(KEY_ZIP_FILE_NAME, zipFileName);
                            // Without a recorded size, the zip's compressed size in MB is used.
                            // The zip must still be open for this, which is why it is closed only
                            // after this point.
                            jsonObject.put(KEY_ATTACHMENT_SIZE, projectsLoggingXmlParser.getExtractedAttachmentSize() == ProjectsLoggingXmlParser.NULL ? ZipUtility.getZipFileCompressedSizeInMB(attachmentZipFile) : projectsLoggingXmlParser.getExtractedAttachmentSize());
                            jsonObject.put(KEY_EXTRACTED_PROJECTS, projectsJsonArray);
                            attachmentsJsonArray.put(jsonObject);
                        }
                        // closing the zip also closes the stream read from it
                        attachmentZipFile.close();
                    }

                }
                // All summaries are sent together once the loop ends. An exception on any file
                // skips this, so nothing is sent.
                sendOkResponse(resp, attachmentsJsonArray);
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }


    /**
     * Builds an id by appending the octal form of each byte of the name's default-charset
     * encoding. For example, "a.zip" has bytes 97, 46, 122, 105, 112, in octal 141, 56, 172, 151,
     * 160, giving "14156172151160". Bytes above 127 are negative in Java and print as 32-bit two's
     * complement octal, e.g. -1 gives "37777777777". The same name always gives the same id.
     */
    private String generateUniqueExtractedAttachmentId(String extractedAttachmentName){
        byte[] bytes= extractedAttachmentName.getBytes();
        StringBuilder builder = new StringBuilder();
        for(int i=0;i< bytes.length; i++){
            builder.append( Integer.toOctalString(bytes[i]));
        }
        return builder.toString();


    }

}
