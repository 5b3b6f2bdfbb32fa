/*
 * Serves two steps of copying attachments out of a backup zip into a live issue. A GET reads
 * ProjectsInformation.xml from a zip in a backup folder and returns JSON for each selected
 * project: its issues and their attachments, plus the issues the live project with the same id
 * holds now. A POST takes attachments picked from that listing, each identified by project key,
 * issue key and file name. It finds each one in the zip's inner folder and adds it to one target
 * issue. Both handlers check the zip path with
 * Servlet_ServerExtractedAttachmentsReader.isInsideBackupDirectory before opening it. POST
 * failures are answered through sendErrorMessage.
 */
package com.valnovia.jira.jax.servlet.importAttachments;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.jamXml.ProjectsLoggingXmlParser;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLAttachment;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLIssue;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLProject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servlet_ExtractedProjectsMapping extends HttpServlet
{
    /**
     * Request parameter names. The path and name parameters are read by both GET and POST, while
     * the id, issue key and selection parameters are each read by only one handler.
     */
    private static final String PARAM_EXTRACTED_ATTACHMENT_ID = "extractedAttachId";
    private static final String PARAM_EXTRACTED_ATTACHMENT_NAME = "extractedAttachName";
    private static final String PARAM_EXTRACTED_ATTACHMENT_PATH = "extractedAttachPath";
    private static final String PARAM_NEW_ISSUE_KEY = "newIssueKey";
    private static final String PARAM_SELECTED_ATTACHMENTS = "selectedAttachments";
    private static final String PARAM_SELECTED_PROJECTS = "selectedProjects";

    /**
     * JSON keys shared by the listing that doGet writes and the selection that doPost reads back.
     * Each attachment object carries PROJECT_KEY, ISSUE_KEY and ATTACHMENT_NAME, which is all
     * doPost needs to rebuild the zip entry path.
     */
    private static final String KEY_ATTACH_ENTITY_ID = "ATTACH_ENTITY_ID";
    private static final String KEY_PROJECT_KEY = "PROJECT_KEY";
    private static final String KEY_PROJECT_ID = "PROJECT_ID";
    private static final String KEY_PROJECT_NAME = "PROJECT_NAME";
    private static final String KEY_PROJECT_ISSUES = "PROJECT_ISSUES";
    private static final String KEY_PROJECT_ALL_ISSUES = "PROJECT_ALL_ISSUES";
    private static final String KEY_ISSUE_ID = "ISSUE_ID";
    private static final String KEY_ISSUE_KEY = "ISSUE_KEY";
    private static final String KEY_ISSUE_SUMMARY = "ISSUE_SUMMARY";
    private static final String KEY_ISSUE_ATTACHMENTS = "ISSUE_ATTACHMENTS";
    private static final String KEY_ATTACHMENT_ID = "ATTACHMENT_ID";
    private static final String KEY_ATTACHMENT_NAME = "ATTACHMENT_NAME";

    /**
     * Both are only passed on to isInsideBackupDirectory, which reads the backup folder setting
     * and the scheduled backup configuration through them.
     */
    private final ActiveObjects activeObjects;
    private final PluginSettingsFactory pluginSettingsFactory;

    public Servlet_ExtractedProjectsMapping(ActiveObjects activeObjects, PluginSettingsFactory pluginSettingsFactory)
    {
        this.activeObjects = activeObjects;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }


    /**
     * Imports the selected attachments into the issue named by newIssueKey. All four parameters
     * must be non-empty. Only a missing issue key gets an error body; any other missing value ends
     * the request with no body. The zip stays open for the whole loop and the finally block closes
     * it whatever happens.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ZipFile zipFile = null;
        try{
            String attachmentFilePath = req.getParameter(PARAM_EXTRACTED_ATTACHMENT_PATH);
            String attachmentFileName = req.getParameter(PARAM_EXTRACTED_ATTACHMENT_NAME);
            String newIssueKey = req.getParameter(PARAM_NEW_ISSUE_KEY);
            String selectedAttachments = req.getParameter(PARAM_SELECTED_ATTACHMENTS);

            if(attachmentFilePath == null || attachmentFilePath.isEmpty() ||
                    attachmentFileName == null || attachmentFileName.isEmpty() ||
                    newIssueKey  == null || newIssueKey.isEmpty() ||
                    selectedAttachments == null || selectedAttachments.isEmpty()){
                if(newIssueKey  == null || newIssueKey.isEmpty()){
                    sendErrorMessage(resp,  "AMJ - Issue key is Required." , "Please Enter a Valid Issue Key.");
                }
                return;
            }
            // Path and name are joined with the platform separator, e.g. "/backups" and "b.zip"
            // give "/backups/b.zip" on Unix. That joined file is both what the folder check sees
            // and what is opened.
            String zipFileFullPath = attachmentFilePath + File.separator + attachmentFileName;
            if(!Servlet_ServerExtractedAttachmentsReader.isInsideBackupDirectory(pluginSettingsFactory, activeObjects, new File(zipFileFullPath))){
                sendErrorMessage(resp,  "AMJ - Backup is not Valid." , "Please Choose a Backup of the Backup Folder.");
                return;
            }

            // Parsed before the zip is opened, so malformed selection JSON goes to the catch block
            // without touching the file. Each element is a string that itself holds a JSON object,
            // as produced by doGet.
            JSONArray selectedAttachmentJsonArray = new JSONArray(selectedAttachments);
            zipFile = new ZipFile(zipFileFullPath);
            // Every entry path built below starts with this inner folder name.
            String innerZipFileName = ImportExtractedProjects.getInnerZipFileName(zipFile);

            // The target issue is looked up once. An unknown key gets the 417 error and nothing is
            // imported.
            Issue newIssue  = JamUtils.findIssueByKey(newIssueKey);
            if(newIssue != null) {
                for(int i = 0 ; i < selectedAttachmentJsonArray.length() ; i++) {
                    // getString followed by new JSONObject, because doGet puts each attachment
                    // object into its array as a serialized string.
                    JSONObject jsonObject = new JSONObject(selectedAttachmentJsonArray.getString(i));
                    String projectKey = jsonObject.getString(KEY_PROJECT_KEY);
                    String issueKey = jsonObject.getString(KEY_ISSUE_KEY);
                    String attachmentName = jsonObject.getString(KEY_ATTACHMENT_NAME);

                    // With "/" as separator, inner folder "inner", project "PRJ", issue "PRJ-1"
                    // and file "a.png" give the entry name "inner/PRJ/PRJ-1/a.png".
                    String attachmentEntryPath = buildEntryPath(projectKey, issueKey, attachmentName, innerZipFileName);
                    ZipEntry attachmentZipEntry = zipFile.getEntry(attachmentEntryPath);
                    // The content type is guessed only from the attachment name's extension. The
                    // standard map returns application/octet-stream for extensions it does not
                    // know.
                    MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
                    String attachmentType = mimeTypesMap.getContentType(attachmentName);
                    // Attachments are created one at a time in array order. An exception on one
                    // stops the loop, and the attachments created before it stay on the issue.
                    ImportExtractedProjects.createNewAttachment(zipFile, attachmentZipEntry, attachmentName, attachmentType, newIssue);
                }

            }else{
                sendErrorMessage(resp,  "AMJ - Issue Key is not Valid." , "Please Enter a Valid Issue Key.");
                return;
            }


        }catch (Exception e){
            // Any failure, such as bad selection JSON or an unreadable zip, is logged and answered
            // with the generic 417 error.
            ISLogger.getLogger().writeExceptionLog(e, null);
            sendErrorMessage(resp,  "AMJ - Attachments are not Imported." , "Please Check the Backup and the Selected Attachments.");
        }finally {
            if(zipFile != null){
                zipFile.close();
            }
        }
    }


    /**
     * Joins innerZipFileName, projectKey, issueKey and attachmentName with File.separator, in that
     * order. If an exception occurs, it is logged and the path built up to that point is still
     * returned.
     */
    private String buildEntryPath(String projectKey, String issueKey , String attachmentName ,String innerZipFileName){
        StringBuilder attachmentEntryPath = new StringBuilder(innerZipFileName);
        try{
            attachmentEntryPath.append(File.separator).append(projectKey);
            attachmentEntryPath.append(File.separator).append(issueKey);
            attachmentEntryPath.append(File.separator).append(attachmentName);
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return  attachmentEntryPath.toString();
    }




    /**
     * Returns the mapping listing for the projects whose keys appear in selectedProjects, a JSON
     * array of key strings. The method is synchronized, so concurrent GETs on this servlet
     * instance run one after another. Nothing is written when the selection is empty, the zip does
     * not exist or it lies outside the backup folders. Any exception is only logged.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try{


            String selectedProjects = req.getParameter(PARAM_SELECTED_PROJECTS);
            String attachmentFileId  = req.getParameter(PARAM_EXTRACTED_ATTACHMENT_ID);

            String attachmentFilePath = req.getParameter(PARAM_EXTRACTED_ATTACHMENT_PATH);
            String attachmentFileName  = req.getParameter(PARAM_EXTRACTED_ATTACHMENT_NAME);

            if(selectedProjects == null || selectedProjects.isEmpty()){return;}
            JSONArray selectedProjectsKeysJsonArray = new JSONArray(selectedProjects);
            JSONArray projectsJsonArray = new JSONArray();

            // Joined the same way as in doPost. The existence check below comes before the folder
            // check.
            String zipFileFullPath = attachmentFilePath + File.separator + attachmentFileName;

            File zipFileToCheck = new File(zipFileFullPath);
            if(zipFileToCheck.exists() && Servlet_ServerExtractedAttachmentsReader.isInsideBackupDirectory(pluginSettingsFactory, activeObjects, zipFileToCheck)){
                // Only the fixed entry ProjectsInformation.xml is read. The parser is told to
                // include projects, issues and attachments so that the nested lists used below are
                // filled.
                ZipFile zipFile = new ZipFile(zipFileFullPath);
                ZipEntry projectInformationXmlFile = zipFile.getEntry("ProjectsInformation.xml");
                InputStream inputStream = zipFile.getInputStream(projectInformationXmlFile);
                ProjectsLoggingXmlParser projectsLoggingXmlParser = new ProjectsLoggingXmlParser(inputStream);
                projectsLoggingXmlParser.setIncludeProjects(true);
                projectsLoggingXmlParser.setIncludeIssues(true);
                projectsLoggingXmlParser.setIncludeAttachments(true);
                // Parsing finishes before close, so the zip can be closed before the parsed lists
                // are used.
                projectsLoggingXmlParser.parse();
                zipFile.close();

                List<XMLProject> projectsList = projectsLoggingXmlParser.getXmlProjectsAsList();
                if(projectsList != null){
                    JSONObject projectJsonObject ;
                    for(XMLProject xmlProject: projectsList){
                        long projectId = xmlProject.getId();
                        String projectKey = xmlProject.getKey();
                        String projectName = xmlProject.getName();
                        boolean isProjectSelected = false;
                        // Project keys match without regard to case, e.g. a selected "prj" matches
                        // the backup key "PRJ". The loop stops at the first match.
                        for( int i = 0 ; i < selectedProjectsKeysJsonArray.length(); i++){
                            if( !isProjectSelected && selectedProjectsKeysJsonArray.getString(i).equalsIgnoreCase(projectKey)){
                                isProjectSelected = true;
                                break;
                            }
                        }
                        if(isProjectSelected){
                            List<XMLIssue> xmlIssuesList = xmlProject.newXmlIssueList();
                            JSONArray issuesJsonArray = new JSONArray();

                            for(XMLIssue xmlIssue : xmlIssuesList){
                                long issueId = xmlIssue.getId();
                                String issueKey = xmlIssue.getKey();

                                JSONArray attachmentJsonArray = new JSONArray();
                                for(int attachmentIndex = 0; attachmentIndex < xmlIssue.getXMLAttachmentSize() ;attachmentIndex++){
                                    XMLAttachment xmlAttachment = xmlIssue.getXmlAttachment(attachmentIndex);
                                    long attachmentId = xmlAttachment.getId();
                                    String attachmentName = xmlAttachment.getName();


                                    // Each attachment object repeats its issue and project key.
                                    // Once picked, the object alone is enough for doPost to locate
                                    // the zip entry.
                                    JSONObject attachmentJsonObject = new JSONObject();
                                    attachmentJsonObject.put(KEY_ISSUE_KEY ,issueKey);
                                    attachmentJsonObject.put(KEY_PROJECT_KEY, projectKey);
                                    attachmentJsonObject.put(KEY_ATTACHMENT_ID ,attachmentId);
                                    attachmentJsonObject.put(KEY_ATTACHMENT_NAME ,attachmentName);
                                    // Stored as a string rather than as an object; doPost reverses
                                    // this with getString and new JSONObject.
                                    attachmentJsonArray.put(attachmentJsonObject.toString());
                                }

                                JSONObject issueJsonObject = new JSONObject();
                                issueJsonObject.put(KEY_ISSUE_ID, issueId);
                                issueJsonObject.put(KEY_ISSUE_KEY, issueKey);
                                issueJsonObject.put(KEY_PROJECT_KEY, projectKey);
                                // The summary is always sent empty, since the backup's issue
                                // summary is not read here.
                                issueJsonObject.put(KEY_ISSUE_SUMMARY, "");
                                // The attachments array is nested as a JSON string. PROJECT_ISSUES
                                // below holds the issues array itself, with each issue inside it
                                // as a string.
                                issueJsonObject.put(KEY_ISSUE_ATTACHMENTS, attachmentJsonArray.toString());

                                issuesJsonArray.put(issueJsonObject.toString());

                            }

                            // Lists the issues the live instance holds now for the project id
                            // recorded in the backup. A backup project id that no longer exists
                            // gives an empty list.
                            JSONArray allIssuesJsonArray = newProjectIssuesJsonArray(projectId);

                            projectJsonObject = new JSONObject();
                            // Echoes the caller's extractedAttachId parameter unchanged.
                            projectJsonObject.put(KEY_ATTACH_ENTITY_ID ,attachmentFileId);
                            projectJsonObject.put(KEY_PROJECT_ID,projectId);
                            projectJsonObject.put(KEY_PROJECT_KEY, projectKey);
                            projectJsonObject.put(KEY_PROJECT_NAME,projectName);
                            projectJsonObject.put(KEY_PROJECT_ISSUES, issuesJsonArray);
                            projectJsonObject.put(KEY_PROJECT_ALL_ISSUES, allIssuesJsonArray);

                            projectsJsonArray.put(projectJsonObject);

                        }
                    }

                }

                // setContentType and the explicit header both set the type; the header adds the
                // UTF-8 charset. An empty array is sent when no project matched.
                resp.setContentType("application/json");
                resp.setHeader( "Content-Type", "application/json; charset=UTF-8" );
                PrintWriter printWriter   = resp.getWriter();
                printWriter.append(projectsJsonArray.toString());
                printWriter.flush();
                printWriter.close();
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }


    /**
     * Builds one ISSUE_ID and ISSUE_KEY pair, stored as a string, for each issue id that JamUtils
     * returns for the project. Any exception, including a null issue from findIssueById, is logged
     * and ends the loop. The returned array then holds only the issues added before that point.
     */
    private JSONArray newProjectIssuesJsonArray(long projectId){
        JSONArray issuesJsonArray = new JSONArray();
        try{
            Iterator<Long> issuesIdsItr = JamUtils.findIssueIdsForProject(projectId);
            if(issuesIdsItr != null) {
                JSONObject issueJsonObject;
                Issue issue;
                long issueId = 0 ;
                while ( issuesIdsItr.hasNext() ){
                    issueId = issuesIdsItr.next();
                    issue = JamUtils.findIssueById(issueId);

                    issueJsonObject = new JSONObject();
                    // These literal keys have the same values as KEY_ISSUE_ID and KEY_ISSUE_KEY.
                    issueJsonObject.put("ISSUE_ID" , issueId);
                    issueJsonObject.put("ISSUE_KEY" , issue.getKey());
                    issuesJsonArray.put(issueJsonObject.toString());

                }
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e, null);
        }


        return issuesJsonArray;
    }


    /**
     * Writes a JSON body with M_TITLE and M_DESCRIP and status 417 Expectation Failed. It is
     * static, so it needs no instance. It closes the writer, so the caller must write nothing
     * afterwards; in doPost each call is followed by a return or the end of the method.
     */
    static void sendErrorMessage(HttpServletResponse resp , String title , String description)
    {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("M_TITLE" , title);
            jsonObject.put("M_DESCRIP" , description);
            resp.setContentType("application/json");
            resp.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
            PrintWriter printWriter = resp.getWriter();
            printWriter.write(jsonObject.toString());
            printWriter.close();
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
}
