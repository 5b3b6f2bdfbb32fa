/*
 * Serves the attachment-rule settings screen, storing everything through ActiveObjects. A GET
 * builds one JSON object from three sections (attachment count and size limits, upload role
 * permissions, extension blocking), plus the Jira project list and the remembered active tab. Each
 * section is nested as a JSON string, so the client must parse twice. A POST either deletes a
 * count/size configuration by id, or creates or updates the section chosen by entityType for one
 * project and answers with a small result object. It then stores the posted active tab. Entity
 * helper objects are built per call from the shared ActiveObjects handle and disposed after use;
 * errors are logged.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IRuledProject;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object.ProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object.RuledProject;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.servlet.Servlet_AttachmentExtensionConfig;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentConfig.AttachmentConfigEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentConfig.IAttachmentConfig;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentsConfigTabs.AttachConfigTabs;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.AttachmentProjectConfigEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.IAttachProConfig;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission.IUploadPermission;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission.IUploadRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission.UploadPermissionEntity;
import com.valnovia.jira.jax.servlet.utilities.JiraToJson;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only instance state is the ActiveObjects handle, and every other value comes from the
 * request, so one servlet instance can serve concurrent requests; only the two tab helpers at the
 * end are synchronized.
 */
@SuppressWarnings("serial")
public class AttachmentConfig_Servlet extends HttpServlet {

    /**
     * Sentinel id used when the request carries no configuration id, which sends the count/size
     * update down the create path instead of the update path.
     */
    private static final int CREATE = -1;
    public static final String KEY_ACTIVE_TAB = "activeTab";
    /**
     * JSON key under which the active-tab state is nested, both in the GET response and in every
     * POST response written by sendResponse.
     */
    public static final String KEY_ATTACH_CONFIG_INIT = "attachConfigInit";


    private static final String ATT_ENTITY_TYPE = "entityType";
    /**
     * The three codes do double duty: they are the entityType values a POST uses to pick a
     * section, and the top-level keys of the GET response.
     */
    private static final String KEY_ATTACHMENT_NUMBER_SIZE = "1";
    private static final String KEY_UPLOAD_PERMISSION = "2";
    private static final String KEY_BLOCKING_EXTENSION = "3";

    /**
     * Key for the array of every configured project's count/size settings, filled only when no
     * project key is given.
     */
    private static final String KEY_ATTACHMENT_CONFIG = "attachConfig";

    private static final String ATT_ACTION_TYPE = "actionType";
    private static final String VAL_ACTION_TYPE_DELETE = "delete";

    private static final String ATT_SPLIT_PROJECTS = "splitProjects";

    private static final String ATT_PROJECT_ID = "projectId";
    private static final String ATT_PROJECT_KEY = "projectKey";
    private static final String ATT_PROJECT_NAME = "projectName";
    private static final String ATT_MAX_NUM_OF_ATTACH = "maxNumOfAttach";
    private static final String ATT_MAX_SIZE_OF_ATTACH = "maxSizeOfAttach";
    private static final String ATT_IS_ENABLED = "isEnabled";
    /**
     * Serves both as the request parameter carrying a configuration id and as the JSON key that
     * reports it back.
     */
    private static final String ATT_PROJ_CONFIG_ID = "id";

    private final ActiveObjects activeObjects;

    /**
     * Only the ActiveObjects handle is kept; every entity helper in this class is built from it.
     */
    public AttachmentConfig_Servlet(ActiveObjects activeObjects, JiraHome jiraHome){
        this.activeObjects = activeObjects;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        // Each section builder catches its own errors and returns an empty object, so a failing
        // section shows up as "{}" while the other sections are still sent.
        try {
            String projectKey = req.getParameter(ATT_PROJECT_KEY);
            JSONObject resultJsonObject = new JSONObject();
            // With no projectKey parameter this section lists every configured project instead of
            // a single one, while the other two sections come back empty.
            resultJsonObject.put(KEY_ATTACHMENT_NUMBER_SIZE, newAttachmentProjectConfigJsonObject(projectKey, req).toString());
            resultJsonObject.put(KEY_UPLOAD_PERMISSION, newUploadPermissionJsonObject(projectKey, req).toString());
            resultJsonObject.put(KEY_BLOCKING_EXTENSION, newBlockingExtensionJsonObject(projectKey, req).toString());
            resultJsonObject.put("projectsList", JiraToJson.newProjectsJsonArray(false).toString());
            // The tab state is already a JSON string, so it is nested the same way as the other
            // sections.
            resultJsonObject.put(KEY_ATTACH_CONFIG_INIT, newActiveTabJsonObject(this.activeObjects));
            PrintWriter printWriter = resp.getWriter();
            printWriter.append(resultJsonObject.toString());
            printWriter.flush();
            // Closing the writer commits the response; nothing can be added to it afterwards.
            printWriter.close();
        } catch (Exception e) {
            // Only logged, so the client gets no status change here, unlike the failure path in
            // doPost.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        try {
            String actionType = req.getParameter(ATT_ACTION_TYPE);
            String projectKey = req.getParameter(ATT_PROJECT_KEY);
            String entityType = req.getParameter(ATT_ENTITY_TYPE);
            String splitProjects = req.getParameter(ATT_SPLIT_PROJECTS);

            String permissionId = req.getParameter("permissionId");
            String selectedProjects = req.getParameter("selectedProjects");
            String selectedRoles = req.getParameter("selectedRoles");
            // Reads the same parameter as isEnabled_Strg below; one copy feeds the
            // upload-permission update and the other feeds the extension rule update.
            String isEnabled = req.getParameter("isEnabled");
            String extensions = req.getParameter("extensions");
            String isWhiteList = req.getParameter("isWhiteList");
            String errorMessage = req.getParameter("errorMessage");
            String isEnabled_Strg = req.getParameter(ATT_IS_ENABLED);
            String activeTab = req.getParameter("activeTab");

            // Matched case-insensitively. Only the count/size type has a delete action, and this
            // branch writes no response body, only the tab update below.
            if (VAL_ACTION_TYPE_DELETE.equalsIgnoreCase(actionType)) {
                if (KEY_ATTACHMENT_NUMBER_SIZE.equals(entityType)) {
                    int id = Utilities.toInteger(req.getParameter(ATT_PROJ_CONFIG_ID), 0);
                    AttachmentProjectConfigEntity attachmentProjectConfigEntity = new AttachmentProjectConfigEntity(this.activeObjects);
                    attachmentProjectConfigEntity.deleteAttachmentProjectConfiguration(id);
                    // The helper is disposed right after the single delete, so each request uses a
                    // new one.
                    attachmentProjectConfigEntity.dispose();
                    attachmentProjectConfigEntity = null;
                } else if (KEY_BLOCKING_EXTENSION.equals(entityType)) {
                    // Nothing to do as yet
                } else if (KEY_UPLOAD_PERMISSION.equals(entityType)) {
                    // Nothing to do as yet
                }
            } else if (projectKey != null && !projectKey.isEmpty() && entityType != null && !entityType.isEmpty()) {
                JSONObject resultJsonObject = new JSONObject();
                if (KEY_ATTACHMENT_NUMBER_SIZE.equals(entityType)) {
                    IAttachProConfig iAttachmentProjectConfig = updateAttachmentProjectConfigEntity(req, projectKey);
                    // Only the count/size path reports data back: the id of the created or updated
                    // row, which the client sends as "id" on its next save so that the update path
                    // is taken.
                    if (iAttachmentProjectConfig != null)
                        resultJsonObject.put(ATT_PROJ_CONFIG_ID, iAttachmentProjectConfig.getID());
                } else if (KEY_BLOCKING_EXTENSION.equals(entityType)) {
                    updateAttachmentExtensionBlockingEntity(extensions, isWhiteList, isEnabled_Strg, errorMessage, projectKey,
                            splitProjects);
                } else if (KEY_UPLOAD_PERMISSION.equals(entityType)) {
                    updateUploadAttachmentEntity(selectedProjects, selectedRoles, isEnabled, permissionId, projectKey,
                            splitProjects);
                }
                // For the upload-permission and extension types the response holds only the
                // active-tab state added by sendResponse.
                sendResponse(resp, resultJsonObject);
            }
            // Runs after either branch, so a POST with only an activeTab parameter still records
            // the tab switch; a missing parameter is passed on as null.
            updateActiveTab(activeTab, this.activeObjects);
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
            // The update helpers log and rethrow, so their failures end up here and become a 500
            // status; if this happens after sendResponse, the body may already have been written.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Return the complete configuration of the project or all configurations if a projectKey is not specified
     */
    private JSONObject newAttachmentProjectConfigJsonObject(String projectKey, HttpServletRequest req) {
        JSONObject attachProConfigJsonObject = new JSONObject();
        try {
            AttachmentProjectConfigEntity attachmentProjectConfigEntity = new AttachmentProjectConfigEntity(this.activeObjects);
            // With a key, the result is that project's single configuration, or an empty object
            // when the project has none.
            if (projectKey != null && !projectKey.isEmpty()) // Only for a project
            {
                IAttachProConfig iAttachProConfig = attachmentProjectConfigEntity.findAttachProConfig(projectKey);
                if (iAttachProConfig != null) {
                    Project project = JamUtils.findProjectByKey(projectKey);
                    attachProConfigJsonObject = newProjectAttachmentConfigurationJsonObject(iAttachProConfig, project);
                }
            } else // All configured projects
            {
                JSONArray attachmentConfigurationJsonArray = new JSONArray();
                IAttachProConfig[] attachProConfigsArray = attachmentProjectConfigEntity
                        .getAttachProConfigArray();
                // Collects the Jira ids of configured projects so the full project list below can
                // flag them. A configuration whose key no longer resolves to a project is left out
                // of both the flags and the array.
                final List<Long> selectedProjectsList = new ArrayList<Long>();
                if (attachProConfigsArray != null) {
                    for (IAttachProConfig iAttachProConfig : attachProConfigsArray) {
                        Project project = JamUtils.findProjectByKey(iAttachProConfig.getProjectKey());
                        if (project != null && project.getId() != null) {
                            selectedProjectsList.add(project.getId().longValue());
                            attachmentConfigurationJsonArray.put(
                                    newProjectAttachmentConfigurationJsonObject(iAttachProConfig, project).toString());
                        }
                    }
                }
                // validToInclude accepts every project, so the list covers all projects, and each
                // one carries an isSelected flag built from the ids gathered above.
                attachProConfigJsonObject.put("projectsList", JiraToJson.newProjectsJsonArray(false, new JiraToJson.IJsonObjectExtraKey<Project>() {
                    @Override
                    public boolean validToInclude(Project p) {
                        return true;
                    }

                    @Override
                    public void addExtraKey(Project project, JSONObject jsonObject) throws Exception {
                        if (selectedProjectsList.contains(project.getId().longValue()))
                            jsonObject.put("isSelected", true);
                        else
                            jsonObject.put("isSelected", false);
                    }
                }).toString());

                // The array holds each project's configuration as a JSON string, and the array
                // itself is stored as a string.
                attachProConfigJsonObject.put(KEY_ATTACHMENT_CONFIG, attachmentConfigurationJsonArray.toString());
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return attachProConfigJsonObject;
    }

    /**
     * Return the upload permission of the project, with its selected roles, as a json object
     */
    private JSONObject newUploadPermissionJsonObject(String projectKey, HttpServletRequest req) {
        JSONObject rolesJsonObject = new JSONObject();
        try {
            JSONArray rolesJsonArray = new JSONArray();
            UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(this.activeObjects);
            IUploadPermission iUploadPermission = null;
            // Without a project key no permission is looked up, and the method returns an empty
            // object.
            if (projectKey != null && !projectKey.isEmpty()) {
                Project project = JamUtils.findProjectByKey(projectKey);
                iUploadPermission = uploadPermissionEntity.findUploadPermissionByProjectId(project.getId());
                // The first read for a project inserts an enabled permission row with no roles. A
                // GET can therefore write to the database, and later reads find this row.
                if (iUploadPermission == null) {
                    iUploadPermission = uploadPermissionEntity.newUploadPermission();
                    iUploadPermission.setIsEnabled(1);
                    iUploadPermission.setProjectId(project.getId());
                    iUploadPermission.save();
                }
            }
            if (iUploadPermission != null) {
                // Collects the role keys already attached to the permission; they are reported
                // below as selectedRoles.
                IUploadRole[] iUploadRolesArray = iUploadPermission.getRolesArray();
                if (iUploadRolesArray != null) {
                    for (IUploadRole iUploadRole : iUploadRolesArray) {
                        rolesJsonArray.put(iUploadRole.getRoleKey());
                    }
                }
                // Copied into a final local so the anonymous callback can read it; every Jira role
                // entry gets the permission id as its option-id.
                final int iUploadPermissionId = iUploadPermission.getID();
                rolesJsonObject.put("jiraRoles", JiraToJson.newJiraRolesJsonObject(new JiraToJson.IJsonObjectExtraKey<Object>() {
                    @Override
                    public boolean validToInclude(Object object) {
                        return true;
                    }

                    @Override
                    public void addExtraKey(Object object, JSONObject jsonObject) throws Exception {
                        jsonObject.put("option-id", iUploadPermissionId);
                    }
                }).toString());
                rolesJsonObject.put("isEnabled", iUploadPermission.getIsEnabled());
                rolesJsonObject.put("permissionId", iUploadPermission.getID());
                rolesJsonObject.put("projectId", iUploadPermission.getProjectId());
                // Sent as a string, like the other nested values, so the client parses it
                // separately.
                rolesJsonObject.put("selectedRoles", rolesJsonArray.toString());
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return rolesJsonObject;
    }

    /**
     * Return the extension blocking rule of the project as a json object
     */
    private JSONObject newBlockingExtensionJsonObject(String projectKey, HttpServletRequest req) {
        JSONObject projectExtRoleJsonObject = new JSONObject();

        try {
            // Without a project key the section stays empty; no rule is created on read, unlike
            // the upload permission.
            if (projectKey != null && !projectKey.isEmpty()) {
                RuledProject ruledProject = new RuledProject(this.activeObjects);
                IProjectExtRole iProjectExtRole = ruledProject.getProjectExtRoleByProjectKey(projectKey);
                if (iProjectExtRole != null) {
                    // Uses the JSON layout of the extension configuration servlet, so both screens
                    // read the same format.
                    projectExtRoleJsonObject = Servlet_AttachmentExtensionConfig.newProjectExtRoleJsonObject(iProjectExtRole, null);
                }
                iProjectExtRole = null;
                // The helper is disposed whether or not a rule was found.
                ruledProject.dispose();
                ruledProject = null;
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return projectExtRoleJsonObject;
    }

    private IAttachProConfig updateAttachmentProjectConfigEntity(HttpServletRequest req, String projectKey) {
        IAttachProConfig iAttachmentProjectConfig = null;
        try {
            // A missing or empty id selects CREATE. A non-numeric id makes Integer.valueOf throw,
            // and the catch below logs and rethrows it, which gives a 500.
            int attachProjectConfigId = (req.getParameter(ATT_PROJ_CONFIG_ID) != null && !req.getParameter(ATT_PROJ_CONFIG_ID).isEmpty() ? Integer
                    .valueOf(req.getParameter(ATT_PROJ_CONFIG_ID)) : CREATE);
            // The cast truncates toward zero, so a value of "3.7" is stored as 3 attachments.
            int maxNumOfAttach = (int) Utilities.toDouble(req.getParameter(ATT_MAX_NUM_OF_ATTACH), 1);

            // An empty or missing size becomes 0; a non-numeric size throws and is rethrown like a
            // bad id.
            double maxAttachSizeValue = (req.getParameter(ATT_MAX_SIZE_OF_ATTACH) != null
                    && !req.getParameter(ATT_MAX_SIZE_OF_ATTACH).isEmpty() ? Double.valueOf(req
                    .getParameter(ATT_MAX_SIZE_OF_ATTACH)) : 0);

            String isEnabled_Strg = req.getParameter(ATT_IS_ENABLED);

            AttachmentProjectConfigEntity attachmentProjectConfigEntity = new AttachmentProjectConfigEntity(
                    this.activeObjects);
            // Converts the megabyte input to bytes by multiplying by 1,000,000, so "2.5" becomes
            // 2500000; newProjectAttachmentConfigurationJsonObject reverses this.
            long maxAttachSizeBytes = (long) (maxAttachSizeValue * 1000000);
            // The create path ignores the posted enabled flag and passes none.
            if (attachProjectConfigId == CREATE) // The creation
            {
                iAttachmentProjectConfig = attachmentProjectConfigEntity.createAttachmentConfig(getAttachmentConfig(),
                        projectKey, maxNumOfAttach, maxAttachSizeBytes);
            } else // The update
            {
                // The flag is on unless the value is null, empty, "0" or "false" in any case, so a
                // value such as "no" still enables. The extension parser below is stricter.
                int isEnabled = 1; // Enable by default
                if (isEnabled_Strg == null || isEnabled_Strg.isEmpty() || isEnabled_Strg.equals("0")
                        || isEnabled_Strg.equalsIgnoreCase("false"))
                    isEnabled = 0; // Disable
                // Both paths receive the global attachment configuration loaded fresh by
                // getAttachmentConfig.
                iAttachmentProjectConfig = attachmentProjectConfigEntity.updateAttachmentConfig(getAttachmentConfig(),
                        attachProjectConfigId, projectKey, maxNumOfAttach, maxAttachSizeBytes, isEnabled);
            }
            attachmentProjectConfigEntity.dispose();
            attachmentProjectConfigEntity = null;
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
            // Rethrown so that doPost can turn the failure into a 500 response.
            throw e;
        }
        return iAttachmentProjectConfig;
    }

    private void updateUploadAttachmentEntity(String selectedProjects, String selectedRoles,
                                              String isEnabled, String permissionId, String projectKey, String splitProjectsValue) {
        try {

            // The whole update, keyed by permissionId and the selected projects and roles, is
            // handed to the shared static helper of the upload permission servlet.
            Servlet_AttachmentUploadPermission.updateUploadPermission(selectedProjects,selectedRoles,isEnabled,
                    permissionId, this.activeObjects);
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
            throw e;
        }
    }

    private IProjectExtRole updateAttachmentExtensionBlockingEntity(String extensions, String isWhiteList,
                                                                    String isEnabledValue, String errorMessage, String projectKey, String splitProjectsValue) {
        IProjectExtRole iProjectExtRole = null;
        try {
            final int isEnabled;
            // Only "true" or "1" in any case enables the rule; anything else, including "yes",
            // disables it.
            if (isEnabledValue != null && !isEnabledValue.isEmpty()
                    && (isEnabledValue.equalsIgnoreCase("true") || isEnabledValue.equalsIgnoreCase("1"))) {
                isEnabled = 1;
            } else isEnabled = 0;
            // Boolean.valueOf gives true only for "true" in any case, so a missing or unrecognized
            // value means the rule is not split.
            final boolean splitProjects = (splitProjectsValue != null && !splitProjectsValue.isEmpty() ? Boolean
                    .valueOf(splitProjectsValue) : false);

            // Looked up first because its id is needed when the project link is updated at the
            // end.
            final Project project = JamUtils.findProjectByKey(projectKey);
            RuledProject ruledProject = new RuledProject(this.activeObjects);
            iProjectExtRole = ruledProject.getProjectExtRoleByProjectKey(projectKey);
            // With no rule for this project yet, a new rule is created and linked to this project
            // alone.
            if (iProjectExtRole == null) {
                ProjectExtRole projectExtRole = new ProjectExtRole(this.activeObjects);
                iProjectExtRole = projectExtRole.newProjectExtRole(extensions, errorMessage, (Boolean
                                .valueOf(isWhiteList) ? 1 : 0),
                        isEnabled);
                List<String> projectKeysList = new ArrayList<String>();
                projectKeysList.add(projectKey);
                ruledProject.createRuledProjects(iProjectExtRole, projectKeysList);
            } else {
                // Splitting matters only when the project's rule is shared by more than one
                // project. The project's link is moved to a new rule, so the edits below do not
                // change the other projects. The new rule starts enabled, but the posted flag
                // overwrites that below.
                if (splitProjects) {
                    IRuledProject iRuledProject = ruledProject.getRuledProjectForProjectKey(projectKey);
                    if (iRuledProject != null && iRuledProject.getProjectExtRole() != null
                            && iRuledProject.getProjectExtRole().getIRuledProjectsArray() != null
                            && iRuledProject.getProjectExtRole().getIRuledProjectsArray().length > 1) {
                        ProjectExtRole projectExtRole = new ProjectExtRole(this.activeObjects);
                        iProjectExtRole = projectExtRole.newProjectExtRole(extensions, errorMessage, (Boolean
                                        .valueOf(isWhiteList) ? 1 : 0),
                                1);
                        iRuledProject.setProjectExtRole(iProjectExtRole);
                        iRuledProject.save();
                        projectExtRole.dispose();
                        projectExtRole = null;
                    }
                }
                // These setters act on whichever rule iProjectExtRole now holds: the shared rule,
                // or the one just split off.
                iProjectExtRole.setIsEnabled(Integer.valueOf(isEnabled));
                iProjectExtRole.setAttachmentsExtentions(extensions);
                iProjectExtRole.setDisplayMessage(errorMessage);
                iProjectExtRole.setIsWhiteList((Boolean.valueOf(isWhiteList) ? 1 : 0));
                iProjectExtRole.setIsEnabled(isEnabled);
                iProjectExtRole.save();

                // Re-read after a possible split so the link passed to updateRuledProject points
                // to the current rule.
                final IRuledProject iRuledProject = ruledProject.getRuledProjectForProjectKey(projectKey);
                ruledProject.updateRuledProject(iRuledProject, iProjectExtRole, project.getId(), projectKey);
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
            throw e;
        }
        return iProjectExtRole;
    }

    /**
     * Writes the result JSON, together with the active tab, to the response
     */
    private void sendResponse(HttpServletResponse resp, JSONObject resultJsonObject) {
        try {
            // Every POST response that writes a body carries the current tab state next to its own
            // result.
            resultJsonObject.put(KEY_ATTACH_CONFIG_INIT, newActiveTabJsonObject(this.activeObjects));
            PrintWriter printWriter = resp.getWriter();
            printWriter.append(resultJsonObject.toString());
            printWriter.flush();
            printWriter.close();
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    private IAttachmentConfig getAttachmentConfig() {
        // The global attachment configuration is read through a short-lived helper that is
        // disposed before the entity is returned.
        AttachmentConfigEntity attachmentConfigEntity = new AttachmentConfigEntity(activeObjects);
        IAttachmentConfig iAttachmentConfig = attachmentConfigEntity.getAttachmentConfig();
        attachmentConfigEntity.dispose();
        attachmentConfigEntity = null;
        return iAttachmentConfig;
    }

    /**
     * Returns the JSON complete with the necessary information regarding a project attachment settings
     */
    private JSONObject newProjectAttachmentConfigurationJsonObject(IAttachProConfig iAttachProConfig, Project project) {
        JSONObject attachProConfigJsonObject = new JSONObject();
        try {
            if (iAttachProConfig != null) {
                // Converts stored bytes back to megabytes, so 2500000 is reported as 2.5, the
                // inverse of the conversion in the update path.
                double maxAttachmentsSizeMb = iAttachProConfig.getMaxAttachmentSize() / 1000000.0;
                attachProConfigJsonObject.put(ATT_PROJ_CONFIG_ID, iAttachProConfig.getID());
                attachProConfigJsonObject.put(ATT_IS_ENABLED, iAttachProConfig.getIsEnabled());
                // The project id comes from the Jira project object, while the key and name come
                // from the stored configuration.
                attachProConfigJsonObject.put(ATT_PROJECT_ID, project.getId());
                attachProConfigJsonObject.put(ATT_PROJECT_KEY, iAttachProConfig.getProjectKey());
                attachProConfigJsonObject.put(ATT_PROJECT_NAME, getProjectName(iAttachProConfig));
                attachProConfigJsonObject.put(ATT_MAX_SIZE_OF_ATTACH, maxAttachmentsSizeMb);
                attachProConfigJsonObject.put(ATT_MAX_NUM_OF_ATTACH, iAttachProConfig.getMaxNumberOfAttachment());
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return attachProConfigJsonObject;
    }

    /**
     * Get project name for the specified project configuration
     */
    private String getProjectName(IAttachProConfig iAttachProConfig) {
        String projectName = null;
        if (iAttachProConfig != null && iAttachProConfig.getProjectKey() != null
                && !iAttachProConfig.getProjectKey().isEmpty()) {
            // The name is resolved through the project's current key.
            projectName = ComponentAccessor.getProjectManager().getProjectByCurrentKey(iAttachProConfig.getProjectKey()).getName();
        }
        return projectName;

    }

    /**
     * Synchronized on the class together with newActiveTabJsonObject, so a tab read and a tab
     * write from concurrent requests do not interleave within this server.
     */
    public synchronized static void updateActiveTab(String activeTab, ActiveObjects activeObjects) {
        AttachConfigTabs attachConfigTabs = new AttachConfigTabs(activeObjects);
        attachConfigTabs.updateDefaultTab(activeTab);
        attachConfigTabs.dispose();
        attachConfigTabs = null;
    }

    /**
     * Returns a string rather than a JSON object, so callers nest it as a string; if the lookup
     * fails, the string is just "{}".
     */
    public synchronized static String newActiveTabJsonObject(ActiveObjects activeObjects) {
        JSONObject activeTabJsonObject = new JSONObject();
        try {
            AttachConfigTabs attachConfigTabs = new AttachConfigTabs(activeObjects);
            activeTabJsonObject.put(KEY_ACTIVE_TAB, attachConfigTabs.getActiveTab());
            attachConfigTabs.dispose();
            attachConfigTabs = null;
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return activeTabJsonObject.toString();
    }

}
