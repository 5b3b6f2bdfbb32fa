/*
 * Serves the settings screen for attachment upload permissions, which are stored per project with
 * ActiveObjects. A POST picks add, update or delete from the "operation" parameter and then saves
 * the active tab. A GET returns one JSON object holding every project, the Jira roles, the stored
 * permissions and the tab state. Permission entries are put into their arrays as JSON text, and
 * their nested arrays are text too, so a client must parse each level again. An update removes a
 * permission's roles and then runs the add path again, reusing the stored permission for the first
 * selected project.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission.IUploadPermission;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission.IUploadRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission.UploadPermissionEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission.UploadRoleEntity;
import com.valnovia.jira.jax.servlet.utilities.JiraToJson;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request creates fresh UploadPermissionEntity or UploadRoleEntity helpers; the servlet
 * itself holds only the ActiveObjects reference.
 */
public class Servlet_AttachmentUploadPermission extends HttpServlet {
	public static final String KEY_PROJECT_ID = "projectId";
	public static final String KEY_PERMISSION_ID = "permissionId";
	public static final String KEY_IS_ENABLED = "isEnabled";
	public static final String KEY_PROJECTS_LIST = "projectsList";
	public static final String KEY_ROLES_LIST = "jiraRoles";
	public static final String KEY_UPLOAD_PERMISSION_LIST = "uploadPermission";
	public static final String KEY_OPERATION = "operation";
	public static final String VAL_ADD = "add";
	public static final String VAL_UPDATE = "update";
	public static final String VAL_DELETE = "delete";
	public static final String KEY_SELECTED_PROJECTS = "selectedProjects";
	public static final String KEY_SELECTED_ROLES = "selectedRoles";
	public static final String KEY_ROLE_TYPE = "roleType";
	public static final String KEY_ROLE_KEY = "roleKey";
	public static final String KEY_IS_SELECTED = "IS_SELECTED";

	/**
	 * Passed to every static helper below, so they can also be called from outside a request.
	 */
	private final ActiveObjects activeObjects;

	public Servlet_AttachmentUploadPermission(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	/**
	 * No response body is written; any failure is only logged, so the client cannot tell success
	 * from failure.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			String operation = req.getParameter(KEY_OPERATION);
			String permissionId = req.getParameter(KEY_PERMISSION_ID);
			String selectedProjects = req.getParameter(KEY_SELECTED_PROJECTS);
			String selectedRoles = req.getParameter(KEY_SELECTED_ROLES);
			String isEnabled = req.getParameter(KEY_IS_ENABLED);
			String activeTab = req.getParameter("activeTab");

			// A missing or unknown operation matches no branch and only the tab update below runs.
			if (VAL_ADD.equalsIgnoreCase(operation)) {
				addNewUploadPermission(activeObjects, selectedProjects, selectedRoles, isEnabled, null);
			} else if (VAL_UPDATE.equalsIgnoreCase(operation)) {
				updateUploadPermission(selectedProjects, selectedRoles, isEnabled, permissionId, activeObjects);
			} else if (VAL_DELETE.equalsIgnoreCase(operation)) {
				deleteUploadPermission(activeObjects, permissionId, false);
			}
			// This is skipped when an operation throws, because the exception jumps straight to
			// the catch.
			AttachmentConfig_Servlet.updateActiveTab(activeTab, activeObjects);

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * The optional projectId narrows only the uploadPermission list; the projects list always
	 * covers every project.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			String projectId = req.getParameter(KEY_PROJECT_ID);
			UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(activeObjects);
			// Fetched once and captured by the callback below, which is run once per project.
			final List<Long> projectsIdsList = uploadPermissionEntity.getConfiguredProjectsIdsList();

			JSONObject resultJsonObject = new JSONObject();
			resultJsonObject.put(KEY_PROJECTS_LIST, JiraToJson.newProjectsJsonArray(false, new JiraToJson.IJsonObjectExtraKey<Project>() {

				@Override
				public boolean validToInclude(Project project) {
					return true;
				}

				@Override
				public void addExtraKey(Project project, JSONObject jsonObject) throws Exception {
					// Configured projects get IS_SELECTED true and all others leave the key out,
					// unlike newUploadPermissionJsonObject, which writes false.
					if (project != null && projectsIdsList.contains(project.getId().longValue())) {
						jsonObject.put(KEY_IS_SELECTED, true);
					}
				}
			}).toString());
			// The roles object is stored as text here, while newUploadPermissionJsonObject stores
			// it as an object.
			resultJsonObject.put(KEY_ROLES_LIST, JiraToJson.newJiraRolesJsonObject().toString());
			resultJsonObject.put(KEY_UPLOAD_PERMISSION_LIST, newUploadPermissionJsonArray(activeObjects, projectId).toString());
			resultJsonObject.put("attachConfigInit", AttachmentConfig_Servlet.newActiveTabJsonObject(activeObjects));

			// If anything above throws, nothing is written and the client gets an empty body.
			PrintWriter printWriter = resp.getWriter();
			printWriter.append(resultJsonObject.toString());
			printWriter.flush();
			printWriter.close();

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * Builds one JSON-text entry per permission. Example: permission 5, enabled, on project 10000
	 * with one role gives selectedProjects as text of a one-item array whose item is the text
	 * {"PROJECT_ID":10000,"IS_SELECTED":true}.
	 */
	public static JSONArray newUploadPermissionJsonArray(final ActiveObjects activeObjects, final String projectId) {
		JSONArray uploadPermissionJsonArray = new JSONArray();
		try {
			UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(activeObjects);

			IUploadPermission iUploadPermissionsArray[] = null;
			if (projectId != null && !projectId.isEmpty()) {
				// A non-numeric projectId makes Long.valueOf throw; the catch logs it and the
				// array is returned empty.
				iUploadPermissionsArray = new IUploadPermission[] { uploadPermissionEntity.findUploadPermissionByProjectId(Long.valueOf(projectId)) };
			} else {
				iUploadPermissionsArray = uploadPermissionEntity.getUploadPermissionsArray();
			}

			// A null result from the store yields an empty array, not an error.
			if (iUploadPermissionsArray != null) {
				for (IUploadPermission iUploadPermission : iUploadPermissionsArray) {
					IUploadRole iUploadRolesArray[] = iUploadPermission.getRolesArray();
					JSONArray rolesJsonArray = new JSONArray();
					if (iUploadRolesArray != null) {
						for (IUploadRole iUploadRole : iUploadRolesArray) {
							JSONObject roleJsonObject = new JSONObject();
							roleJsonObject.put(KEY_ROLE_TYPE, iUploadRole.getRoleType());
							roleJsonObject.put(KEY_ROLE_KEY, iUploadRole.getRoleKey());
							// Each role is added as text, matching the format that
							// addNewUploadPermission reads back with getString.
							rolesJsonArray.put(roleJsonObject.toString());
						}
					}

					JSONArray selectedProjectsJsonArray = new JSONArray();
					JSONObject selectedProjectsJsonObject = new JSONObject();
					selectedProjectsJsonObject.put("PROJECT_ID", iUploadPermission.getProjectId());
					selectedProjectsJsonObject.put(KEY_IS_SELECTED, true);
					selectedProjectsJsonArray.put(selectedProjectsJsonObject.toString());

					JSONObject uploadPermissionJsonObject = new JSONObject();
					uploadPermissionJsonObject.put(KEY_IS_ENABLED, iUploadPermission.getIsEnabled());
					uploadPermissionJsonObject.put(KEY_PERMISSION_ID, iUploadPermission.getID());
					uploadPermissionJsonObject.put(KEY_SELECTED_PROJECTS, selectedProjectsJsonArray.toString());
					uploadPermissionJsonObject.put(KEY_SELECTED_ROLES, rolesJsonArray.toString());
					uploadPermissionJsonArray.put(uploadPermissionJsonObject.toString());
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return uploadPermissionJsonArray;
	}

	/**
	 * Unlike doGet, every project gets an explicit IS_SELECTED of true or false.
	 */
	public static JSONObject newUploadPermissionJsonObject(final ActiveObjects activeObjects, String projectKey) {
		JSONObject resultJsonObject = new JSONObject();
		try {

			UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(activeObjects);
			final List<Long> configuredProjectsIdsList = uploadPermissionEntity.getConfiguredProjectsIdsList();
			// Disposing here is possible because the configured id list was already copied out
			// before the callbacks run.
			uploadPermissionEntity.dispose();
			uploadPermissionEntity = null;

			resultJsonObject.put(KEY_PROJECTS_LIST, JiraToJson.newProjectsJsonArray(false, new JiraToJson.IJsonObjectExtraKey<Project>() {

				@Override
				public void addExtraKey(Project project, JSONObject jsonObject) throws Exception {
					if (configuredProjectsIdsList != null && configuredProjectsIdsList.contains(project.getId().longValue())) {
						jsonObject.put(KEY_IS_SELECTED, true);
					} else {
						jsonObject.put(KEY_IS_SELECTED, false);
					}

				}

				@Override
				public boolean validToInclude(Project project) {
					return true;
				}
			}).toString());

			resultJsonObject.put(KEY_ROLES_LIST, JiraToJson.newJiraRolesJsonObject());
			resultJsonObject.put(KEY_UPLOAD_PERMISSION_LIST, newConfiguredUploadPermissionJsonArray(activeObjects, configuredProjectsIdsList).toString());
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return resultJsonObject;
	}

	/**
	 * Each entry carries only its id and the same selectedProjects array, built from the whole
	 * configured list rather than from that permission's own project.
	 */
	private static JSONArray newConfiguredUploadPermissionJsonArray(ActiveObjects activeObjects, List<Long> configuredProjectsIdsList) {
		JSONArray uploadPermissionJsonArray = new JSONArray();
		try {
			UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(activeObjects);
			IUploadPermission[] iUploadPermissionsArray = uploadPermissionEntity.getUploadPermissionsArray();

			if (iUploadPermissionsArray != null) {
				for (IUploadPermission iUploadPermission : iUploadPermissionsArray) {
					JSONObject uploadPermissionJsonObject = new JSONObject();
					uploadPermissionJsonObject.put(KEY_PERMISSION_ID, iUploadPermission.getID());
					uploadPermissionJsonObject.put(KEY_SELECTED_PROJECTS, newSelectedProjectsJsonArray(configuredProjectsIdsList).toString());
					uploadPermissionJsonArray.put(uploadPermissionJsonObject.toString());
				}
			}

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return uploadPermissionJsonArray;
	}

	public static JSONArray newSelectedProjectsJsonArray(List<Long> configuredProjectsIdsList) {
		JSONArray jsonArray = new JSONArray();
		try {
			for (Long projectId : configuredProjectsIdsList) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("PROJECT_ID", projectId);
				jsonArray.put(jsonObject);
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return jsonArray;
	}

	/**
	 * Expects selectedProjects as a JSON array of project id strings and selectedRoles as a JSON
	 * array of strings, each holding an object with roleKey and roleType. Every role is attached
	 * to every selected project's permission.
	 */
	public static void addNewUploadPermission(ActiveObjects activeObjects, String selectedProjects, String selectedRoles, String isEnabled,
			IUploadPermission iUploadPermission) {
		try {
			UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(activeObjects);
			UploadRoleEntity uploadRoleEntity = new UploadRoleEntity(activeObjects);

			if (selectedProjects != null && !selectedProjects.isEmpty()) {
				JSONArray selectedProjectsJsonArray = new JSONArray(selectedProjects);

				for (int uploadPermissionIndex = 0; uploadPermissionIndex < selectedProjectsJsonArray.length(); uploadPermissionIndex++) {

					String projectId = selectedProjectsJsonArray.getString(uploadPermissionIndex);

					if (projectId != null && !projectId.isEmpty()) {

						// Only index 0 may reuse the given permission. Example: ["10000","10001"]
						// with existing permission P sets P to project 10000, and a new record is
						// made for 10001. Empty ids are skipped, yet they still take up an index.
						iUploadPermission = iUploadPermission == null || uploadPermissionIndex > 0 ? uploadPermissionEntity.newUploadPermission() : iUploadPermission;

						// Null, empty, "0" or "false" (any case) become 0, and any other text such
						// as "true" becomes 1. After the first pass isEnabled is already "1" or
						// "0", so later projects get the same value.
						if (isEnabled != null && !isEnabled.isEmpty() && !isEnabled.equals("0") && !isEnabled.equalsIgnoreCase("false")) {
							isEnabled = "1";
						} else {
							isEnabled = "0";
						}

						iUploadPermission.setIsEnabled(Integer.valueOf(isEnabled));
						iUploadPermission.setProjectId(Long.valueOf(projectId));
						// Saved before roles are added, so each new role points at a stored
						// permission.
						iUploadPermission.save();

						if (selectedRoles != null && !selectedRoles.isEmpty()) {
							JSONArray selectedRolesJsonArray = new JSONArray(selectedRoles);

							for (int i = 0; i < selectedRolesJsonArray.length(); i++) {
								// Each element must be a string; a non-string element throws, and
								// the catch below logs it and stops the whole add.
								JSONObject roleJsonObject = new JSONObject(selectedRolesJsonArray.getString(i));
								String roleKey = roleJsonObject.getString(KEY_ROLE_KEY);
								String roleType = roleJsonObject.getString(KEY_ROLE_TYPE);
								// roleType must be integer text, or Integer.valueOf throws.
								uploadRoleEntity.newUploadRole(iUploadPermission, Integer.valueOf(roleType), roleKey);
							}
						}
					}
				}

			}
			// Reached only when no exception was thrown above.
			if (uploadRoleEntity != null) {
				uploadRoleEntity.dispose();
				uploadRoleEntity = null;
			}
			if (uploadPermissionEntity != null) {
				uploadPermissionEntity.dispose();
				uploadPermissionEntity = null;
			}

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

	}


	/**
	 * Does nothing unless permissionId passes Utilities.isStringValid. Exceptions are not caught
	 * here, so a non-numeric id reaches the caller.
	 */
	public static void updateUploadPermission(String selectedProjects, String selectedRoles, String isEnabled, String permissionId, ActiveObjects activeObjects) {
		if (Utilities.isStringValid(permissionId)){
			UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(activeObjects);
			// Looked up before the delete so the same record can be handed to the add path, which
			// overwrites it with the first selected project.
			IUploadPermission iUploadPermission =  uploadPermissionEntity.findUploadPermissionById(Integer.valueOf(permissionId));
			// Only the child roles are removed; the permission itself is reused and re-saved
			deleteUploadPermission(activeObjects, permissionId, true);
			addNewUploadPermission(activeObjects, selectedProjects, selectedRoles, isEnabled, iUploadPermission);
		}
	}


	/**
	 * With removeOnlyChildren true, only the permission's roles are removed and the permission
	 * stays; with false, doPost's delete removes the whole permission. There is no catch here, so
	 * a non-numeric id throws NumberFormatException up to the caller.
	 */
	private static void deleteUploadPermission(ActiveObjects activeObjects, String permissionId, boolean removeOnlyChildren) {
		if (permissionId != null && !permissionId.isEmpty()) {
			UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(activeObjects);
			uploadPermissionEntity.removeUploadPermission(Integer.valueOf(permissionId),removeOnlyChildren);

			uploadPermissionEntity.dispose();
			uploadPermissionEntity = null;
		}
	}

}
