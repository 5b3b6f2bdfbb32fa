package com.valnovia.jira.jax.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.jamXml.ProjectsLoggingXmlParser;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLAttachment;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLIssue;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLProject;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JamImportAttachmentsServlet extends JamHttpServlet {

    /**
     * The key of map where store the imported projects data.
     */
    public static final String KEY_IMPORTED_PROJECTS = "IMPORTED_PROJECTS";
    /**
     * The key of map where store the un imported projects data.
     */
    public static final String KEY_UN_IMPORTED_PROJECTS = "NOT_IMPORTED_PROJECTS";
    /**
     * The key of the map where store the Issue key.
     */
    public static final String KEY_ISSUE_KEY = "ISSUE_KEY";
    /**
     * The key of the map where store the project Issue.
     */
    public static final String KEY_ISSUE_DESCRIPTION = "ISSUE_DESCRIPTION";
    /**
     * The key of the map where store the project name.
     */
    public static final String KEY_PROJECT_NAME = "PROJECT_NAME";
    /**
     * Key that needed for the map to store on it the number of Issues that was imported.
     */
    public static final String KEY_ISSUES_NUM_IMPORTED_SUFFIX = "_ISSUES_NUM_IMPORTED";
    /**
     * The message that display in the message area in the web page.
     */
    public static final String KEY_DISPLAY_MESSAGE = "DISPALY_MESSAGE";
    /**
     * The key of the result map. Contain all information about (imported projects Issues,..).
     */
    public static final String KEY_RESULT = "RESULT";

    /**
     * Parameter name of the zip file that was uploaded.
     */
    public static final String PARAM_ZIP_FILE_NAME = "zipFileName";

    /**
     * Parameter name of the selected projects keys array.
     */
    public static final String PARAM_SELECTED_PROJECTS = "selectedProjcetsKiesArray";

    private final ProjectManager projectManager;
    private final IssueManager issueManager;
    private final AttachmentManager attachmentManager;



    /**
     * @param pluginLicenseManager The plugin license manager.
     * @param templateRenderer The renderer of the servlet its self.
     * @param projectManager The project manager.
     * @param issueManager The issue manager
     * @param attachmentManager The attachment manager.
     */
    public JamImportAttachmentsServlet(final PluginLicenseManager pluginLicenseManager,
            final TemplateRenderer templateRenderer, final ProjectManager projectManager,
            final IssueManager issueManager, final AttachmentManager attachmentManager) {
        super(pluginLicenseManager, templateRenderer);
        this.attachmentManager = attachmentManager;
        this.projectManager = projectManager;
        this.issueManager = issueManager;
    }



    /**
     * Create a zip file.
     * @param req The current request.
     * @param tempFile The temporary reference file.
     */
    private void createZipFile(HttpServletRequest req, File tempFile) {
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(req.getInputStream());
            fileOutputStream = new FileOutputStream(tempFile);
            byte[] data = new byte[1024];
            int count;
            while ((count = bufferedInputStream.read(data, 0, 1024)) != -1) {
                fileOutputStream.write(data, 0, count);
            }
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception exception) {
                ISLogger.getLogger().writeExceptionLog(exception, null);
            }
        }
    }



    /**
     * Creating a new project logging parser.
     * @param zipFile The uploaded zip file.
     * @return The new project logging parser for parsing the xml file, and the projects specified in it.
     */
    private ProjectsLoggingXmlParser newProjectsLoggingXmlParser(ZipFile zipFile) {
        ProjectsLoggingXmlParser projectsLoggingXmlParser = null;
        try {
            ZipEntry projectInformationXmlFile = zipFile.getEntry("ProjectsInformation.xml");
            InputStream inputStream = zipFile.getInputStream(projectInformationXmlFile);
            projectsLoggingXmlParser = new ProjectsLoggingXmlParser(inputStream);
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        }
        return projectsLoggingXmlParser;
    }



    /**
     * Delete the temp zipFile, and the temp file holder.
     * @param jamProjectsTempFileFullPath The zip temp file full path.
     */
    private void deleteTempZipFile(String jamProjectsTempFileFullPath) {
        File zipFile = new File(jamProjectsTempFileFullPath);
        File parentFile = zipFile.getParentFile();
        zipFile.delete();
        parentFile.delete();
    }



    @Override
    protected void doPost(ISLogger isLogger, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            if (req != null && projectManager != null) {
                String selectedProjectsKeysArray = req.getParameter(PARAM_SELECTED_PROJECTS);
                JiraUtils.getTempFilePath();
                String zipFileName = req.getParameter(PARAM_ZIP_FILE_NAME);


                File attachmentTempFile = File.createTempFile("JamTemp-" + System.currentTimeMillis(), null);
                createZipFile(req, attachmentTempFile);
                ZipFile attachmentZipFile = new ZipFile(attachmentTempFile);

                JSONObject resultJsonObject = new JSONObject();

                if (selectedProjectsKeysArray != null && !selectedProjectsKeysArray.isEmpty()) {
                    ProjectsLoggingXmlParser projectsLoggingXmlParser = newProjectsLoggingXmlParser(attachmentZipFile);
                    projectsLoggingXmlParser.setIncludeProjects(true);
                    projectsLoggingXmlParser.setIncludeIssues(true);
                    projectsLoggingXmlParser.setIncludeAttachments(true);
                    projectsLoggingXmlParser.parse();
                    /**
                     * projects that was imported successfully.
                     */
                    JSONObject importedProjectsJsonObject = new JSONObject();
                    /**
                     * issues that were not found in the system, or whose attachments could not all be
                     * created, grouped by project key.
                     */
                    JSONObject unimportedProjectsJsonObject = new JSONObject();
                    JSONArray projectsKeyJsonArray = new JSONArray(selectedProjectsKeysArray);
                    for (int projectIndex = 0; projectIndex < projectsKeyJsonArray.length(); projectIndex++) {
                        String projectKey = projectsKeyJsonArray.optString(projectIndex);
                        Project project = projectManager.getProjectByCurrentKey(projectKey);
                        XMLProject xmlProject = projectsLoggingXmlParser.getProjectByKey(projectKey);
                        if (xmlProject != null) {
                            List<XMLIssue> xmlIssuesList = xmlProject.newXmlIssueList();
                            int numberOfImportedIssues = 0;
                            for (int issueIndex = 0; issueIndex < xmlIssuesList.size(); issueIndex++) {
                                XMLIssue xmlIssue = xmlIssuesList.get(issueIndex);
                                String xmlIssueKey = xmlIssue.getKey();
                                Issue issue = issueManager.getIssueByCurrentKey(xmlIssueKey);
                                int importedIssue = (issue != null && xmlIssueKey.equals(issue.getKey())) ? scanForAttachmentsAndCreate(issue, xmlIssue, attachmentZipFile, zipFileName) : 0;
                                if (issue != null && importedIssue >= 0) {
                                    numberOfImportedIssues += importedIssue;
                                } else {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put(KEY_ISSUE_KEY, xmlIssueKey);
                                    jsonObject.put(KEY_PROJECT_NAME, xmlProject.getName());
                                    JSONArray notFoundIssuesJsonArray = unimportedProjectsJsonObject.has(projectKey) ? unimportedProjectsJsonObject.optJSONArray(projectKey) : null;
                                    if (notFoundIssuesJsonArray != null) {
                                        notFoundIssuesJsonArray.put(jsonObject);
                                    } else {
                                        notFoundIssuesJsonArray = new JSONArray();
                                        notFoundIssuesJsonArray.put(jsonObject);
                                        unimportedProjectsJsonObject.put(projectKey, notFoundIssuesJsonArray);
                                    }
                                }
                            }
                            if (project != null && !importedProjectsJsonObject.has(project.getKey())) {
                                importedProjectsJsonObject.put(project.getKey(), project.getName());
                                importedProjectsJsonObject.put(project.getKey() + KEY_ISSUES_NUM_IMPORTED_SUFFIX, numberOfImportedIssues);
                            }
                        }
                    }
                    resultJsonObject.put(KEY_IMPORTED_PROJECTS, importedProjectsJsonObject);
                    resultJsonObject.put(KEY_UN_IMPORTED_PROJECTS, unimportedProjectsJsonObject);
                }
                JSONObject responseJsonObject = new JSONObject();
                responseJsonObject.put(KEY_DISPLAY_MESSAGE, "All attachments are imported successfully.");
                responseJsonObject.put(KEY_RESULT, resultJsonObject);
                sendJsonResponse(resp, responseJsonObject);
                attachmentZipFile.close();
                attachmentTempFile.delete();
            }
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
            // e.g. a zip without ProjectsInformation.xml: the client is told the backup could not be read
            resp.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
            sendJsonResponse(resp, new JSONObject().put("M_TITLE", "AMJ - Attachments are not Imported.").put("M_DESCRIP", "The backup could not be read."));
        }
    }



    /**
     * Get the list of XML Issues but they aren't found in the system.
     * @param projectsLoggingXmlParser The current project logging XML parser.
     * @param xmlProject The current project for export.
     * @param project the project for import
     * @return List containing XML issues but not found in the system.
     */
    private List<XMLIssue> getNotFoundXMLIssues(ProjectsLoggingXmlParser projectsLoggingXmlParser, Project project, XMLProject xmlProject) {
        List<XMLIssue> notFoundXmlIssuesList = null;
        try {
            Collection<Long> projectIssuesIdsCollection = issueManager.getIssueIdsForProject(project.getId());
            if (projectIssuesIdsCollection != null) {
                notFoundXmlIssuesList = new ArrayList<>();
                List<XMLIssue> xmlIssuesList = xmlProject.newXmlIssueList();
                XMLIssue xmlIssue = null;
                Issue issue = null;
                for (int xmlIssueIndex = 0; xmlIssueIndex < xmlIssuesList.size(); xmlIssueIndex++) {
                    xmlIssue = xmlIssuesList.get(xmlIssueIndex);
                    issue = issueManager.getIssueByCurrentKey(xmlIssue.getKey());
                    if (issue == null) {
                        notFoundXmlIssuesList.add(xmlIssue);
                    }
                }
                xmlIssuesList.clear();
                xmlIssuesList = null;
                xmlIssue = null;
                issue = null;
            }
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        }
        return notFoundXmlIssuesList;
    }



    /**
     * Scanning for current issue's attachments from the zip file and get the attachments for the XMLIssue and see if they are found in the zip file or not.
     * If yes then create it, else skip it.
     * @param currentProjectIssue The project's current issue.
     * @param currentXmlIssue The project's current XML issue.
     * @param zipFile The zip file contains the uploaded attachments.
     * @param zipFileName zip file name
     * @return number of imported issues, -1 when an attachment could not be created
     */
    private int scanForAttachmentsAndCreate(Issue currentProjectIssue, XMLIssue currentXmlIssue, ZipFile zipFile, String zipFileName) {
        int numberOfImportedIssues = 0;
        try {
            if (currentProjectIssue != null && currentXmlIssue != null && zipFile != null) {
                String innerZipFileName = zipFileName = getInnerZipFileName(zipFile);
                /**
                 * The Issues attachments list for the current issue.
                 */
                List<Attachment> attachmentsList = new ArrayList<Attachment>(currentProjectIssue.getAttachments());
                attachmentsList = deleteDuplicateAttachments(attachmentsList, currentXmlIssue);
                
                XMLAttachment xmlAttachment = null;
                Attachment foundAttachment;
                for (int attachmentIndex = 0; attachmentIndex < currentXmlIssue.getXMLAttachmentSize(); attachmentIndex++) {
                    xmlAttachment = currentXmlIssue.getXmlAttachment(attachmentIndex);
                    foundAttachment = getAttachmentIfFound(currentProjectIssue, attachmentsList, xmlAttachment);
                    if (foundAttachment != null) {
                        /**
                         * Will Delete the attachment.
                         */
                        ComponentAccessor.getAttachmentManager().deleteAttachment(foundAttachment);
                    }
                    numberOfImportedIssues = 1;
                    /**
                     * Finding the entry zipFile.
                     */
                    ZipEntry attachmentZipEntry = findZipEntry(zipFile, xmlAttachment, zipFileName, innerZipFileName);
                    if (attachmentZipEntry != null) {
                        InputStream attachmentInputStream = zipFile.getInputStream(attachmentZipEntry);
                        File attachmentTempFile = File.createTempFile(
                                "temp-" + attachmentZipEntry.getName() + "-" + System.currentTimeMillis(), null);
                        FileOutputStream attachmentOutPutStream = new FileOutputStream(attachmentTempFile);
                        IOUtils.copy(attachmentInputStream, attachmentOutPutStream);
                        attachmentOutPutStream.close();
                        attachmentInputStream.close();
                        CreateAttachmentParamsBean newAttachment = new CreateAttachmentParamsBean.Builder(
                                attachmentTempFile, xmlAttachment.getName(), xmlAttachment.getType(), null,
                                currentProjectIssue).build();
                        attachmentManager.createAttachment(newAttachment);
                        attachmentTempFile.delete();
                    }
                }
            }
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
            numberOfImportedIssues = -1;
        }
        return numberOfImportedIssues;
    }



    /**
     * Get application user by email address.
     * @param emailAddress
     * @return {@link ApplicationUser} Application user instance.
     */
    public ApplicationUser findApplicationUserByEmail(String emailAddress) {
        ApplicationUser foundApplicationUser = null;
        ApplicationUser currentApplicationUser = null;
        Iterator<ApplicationUser> itr = ComponentAccessor.getUserManager().getAllApplicationUsers().iterator();
        while (itr.hasNext() && foundApplicationUser == null) {
            currentApplicationUser = itr.next();
            if (currentApplicationUser.getEmailAddress().equals(emailAddress)) {
                foundApplicationUser = currentApplicationUser;
            }
        }
        return foundApplicationUser;
    }



    /**
     * Delete all attachments that is already contained in the list.
     * 
     * @param attachmentsList
     * @param currentXmlIssue 
     * @return The attachments list without the deleted attachments.
     */
    private List<Attachment> deleteDuplicateAttachments(List<Attachment> attachmentsList, XMLIssue currentXmlIssue) {
        try {
            XMLAttachment xmlAttachment = null;
            Attachment attachment = null;
            for (int xmlAttachmentIndex = 0; xmlAttachmentIndex < currentXmlIssue.getXMLAttachmentSize(); xmlAttachmentIndex++) {
                xmlAttachment = currentXmlIssue.getXmlAttachment(xmlAttachmentIndex);
                boolean isFound = false;
                for (int attachmentIndex = 0; attachmentIndex < attachmentsList.size() && !isFound; attachmentIndex++) {
                    attachment = attachmentsList.get(attachmentIndex);
                    if (attachment.getFilename().equals(xmlAttachment.getName()) 
                            && attachment.getFilesize().longValue() == xmlAttachment.getSize()) {
                        ComponentAccessor.getAttachmentManager().deleteAttachment(attachment);
                        attachmentsList.remove(attachmentIndex);
                        isFound = true;
                    }
                }
            }
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        }
        return attachmentsList;
    }
    


    /**
     * Get the attachment from the list if found.
     * @param currentProjectIssue The project's current issue.
     * @param attachmentsList The current attachments list.
     * @param xmlAttachment The current xmlAttachment.
     * @return {@link Attachment} with the same name and size, else null.
     */
    private Attachment getAttachmentIfFound(Issue currentProjectIssue, List<Attachment> attachmentsList, XMLAttachment xmlAttachment) {
        Attachment foundAttachment = null;
        if (attachmentsList != null) {
            for (int i = 0; i < attachmentsList.size() && foundAttachment == null; i++) {
                if (attachmentsList.get(i).getFilename().equals(xmlAttachment.getName()) 
                        && attachmentsList.get(i).getFilesize().longValue() == xmlAttachment.getSize()) {
                    foundAttachment = attachmentsList.get(i);
                }
            }
        }
        return foundAttachment;
    }



    /**
     * Find the zip entry of the attachment inside the inner directory.
     * @param zipFile
     * @param xmlAttachment
     * @param zipFileName
     * @param innerZipFileName
     * @return null or {@link ZipEntry}
     */
    private ZipEntry findZipEntry(ZipFile zipFile, XMLAttachment xmlAttachment, String zipFileName, String innerZipFileName) {
        ZipEntry foundZipEntry = null;
        try {
            if (zipFileName != null && zipFileName.endsWith(".zip")) {
                zipFileName = zipFileName.substring(0, zipFileName.indexOf(".zip"));
                zipFileName = zipFileName.replace(".zip", "");
            }
            foundZipEntry = zipFile != null ? zipFile.getEntry(innerZipFileName + "/" + xmlAttachment.getPath()) : null;
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        }
        return foundZipEntry;
    }



    /**
     * Get the top directory name of the first non xml zipFile entry.
     * @param zipFile
     * @return The top directory name, null if not found.
     */
    private String getInnerZipFileName(ZipFile zipFile) {
        String innerZipFileName = null;
        try {
            Enumeration<ZipEntry> enumerationZipEntry = (Enumeration<ZipEntry>) zipFile.entries();
            while (enumerationZipEntry.hasMoreElements() && innerZipFileName == null) {
                ZipEntry zipEntry = enumerationZipEntry.nextElement();
                if (!zipEntry.getName().endsWith(".xml")) {
                    String pattern = Pattern.quote("/");
                    String[] directoriesName = zipEntry.getName().split(pattern);
                    if (directoriesName != null && directoriesName.length > 0) {
                        innerZipFileName = directoriesName[0];
                    }
                }
            }
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        }
        return innerZipFileName;
    }



    /**
     * Send the login page URL when no user is logged in.
     * @param isLogger The logger.
     * @param req The current request use to get parameters.
     * @param resp The current response use to send content.
     * @throws ServletException
     * @throws IOException 
     */
    @Override
    protected void doGet(ISLogger isLogger, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (UserUtils.getLoggedInUser() == null) {
            try {
                String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("URL", baseUrl.concat("/login.jsp"));
                sendJsonResponse(resp, jsonObject);
            } catch (Exception exception) {
                ISLogger.getLogger().writeExceptionLog(exception, null);
            }
        }
    }

}
