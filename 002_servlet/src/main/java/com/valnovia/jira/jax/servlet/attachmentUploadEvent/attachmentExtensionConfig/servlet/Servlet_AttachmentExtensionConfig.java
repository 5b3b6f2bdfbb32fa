/*
 * Serves and edits attachment-extension rules as JSON; each rule holds an extension list, an error
 * message, a whitelist flag and an enabled flag, and is linked to Jira projects by key through
 * ruled-project rows. GET returns every project (marked by whether any rule covers it), every rule
 * with its ruled projects, and the active-tab state from AttachmentConfig_Servlet. POST chooses a
 * branch from the operation parameter: update, delete or disable, or creation of a new rule when
 * no operation matches and selectedProjects is present. Nested values are written as strings
 * produced by toString, so clients must parse each level again. When no exception occurs, every
 * POST ends by storing the activeTab parameter.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IRuledProject;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object.ProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object.RuledProject;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.servlet.AttachmentConfig_Servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servlet_AttachmentExtensionConfig extends HttpServlet {
	/**
	 * These constants serve both as request parameter names read in doPost and as keys in the JSON
	 * written back.
	 */
	public static final String KEY_PROJECT_EXT_ROLE_ID = "projectExtRoleId";
	public static final String KEY_RULED_PROJECTS = "ruledProjects";
	public static final String KEY_REMOVED_PROJECTS = "removedProjects";
	public static final String KEY_IS_ENABLED = "isEnabled";
	public static final String KEY_PROJECTS_LIST = "projectsList";
	public static final String KEY_ROLES_LIST = "rolesList";
	public static final String KEY_IS_SELECTED = "isSelected";
	public static final String KEY_UPLOAD_PERMISSION = "uploadPermission";
	public static final String KEY_ID = "id";
	public static final String KEY_SELECTED_PROJECTS = "selectedProjects";
	public static final String KEY_EXTENSIONS = "extensions";
	public static final String KEY_IS_WHITELIST = "isWhiteList";
	public static final String KEY_ERROR_MESSAGE = "errorMessage";
	public static final String KEY_OPERATION = "operation";
	public static final String VAL_UPDATE = "update";
	public static final String VAL_DELETE = "delete";
	public static final String VAL_DISABLE = "disable";
	private final ActiveObjects activeObjects;
	
	public Servlet_AttachmentExtensionConfig(JiraHome jiraHome, ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {	
			// Failures anywhere here are only logged, so the client then gets an empty body rather
			// than an error status.
			JSONObject resultJsonObject = getResultJsonObject();
			resultJsonObject.put("attachConfigInit", AttachmentConfig_Servlet.newActiveTabJsonObject(activeObjects));

			PrintWriter printWriter = resp.getWriter();
			printWriter.append(resultJsonObject.toString());
			printWriter.flush();
			printWriter.close();			
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	private JSONObject getResultJsonObject() {
		JSONObject resultJsonObject = new JSONObject();
		try {
			JSONArray projectsJsonArray = newProjectsJsonArray(activeObjects);
			JSONArray rolesJsonArray = newRolesJsonArray(activeObjects);			
			// append, unlike put, wraps the value in a JSONArray, so projectsList arrives as an
			// array whose single element is the serialized project array.
			resultJsonObject.append(KEY_PROJECTS_LIST, projectsJsonArray.toString());
			resultJsonObject.append(KEY_ROLES_LIST, rolesJsonArray.toString());
			resultJsonObject.append(KEY_UPLOAD_PERMISSION, null);		
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
		return resultJsonObject;
	}

	public static JSONArray newRolesJsonArray(ActiveObjects activeObjects) {
		JSONArray rolesJsonArray = new JSONArray();
		try {
			ProjectExtRole projectExtRole = new ProjectExtRole(activeObjects);
			// A null result skips the loop and yields an empty array rather than failing.
			IProjectExtRole[] iProjectExtRolesArray = projectExtRole.getProjectExtRolesArray();
			if(iProjectExtRolesArray != null) {
				for(IProjectExtRole iProjectExtRole : iProjectExtRolesArray) {
					JSONArray selectedProjectsJsonArray = Servlet_AttachmentExtensionConfig.newSelectedProjectsJsonArray(iProjectExtRole);
					JSONObject projectExtRoleJsonObject = newProjectExtRoleJsonObject(iProjectExtRole, selectedProjectsJsonArray);
					rolesJsonArray.put(projectExtRoleJsonObject.toString());
				}
			}
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return rolesJsonArray;
	}


	public static JSONObject newProjectExtRoleJsonObject(IProjectExtRole iProjectExtRole, JSONArray selectedProjectsJsonArray) {
		JSONObject projectExtRoleJsonObject = new JSONObject();
		try {
			 projectExtRoleJsonObject.put(KEY_ID, iProjectExtRole.getID());
			 // Missing extensions become an empty string; present ones are trimmed at both ends.
			 projectExtRoleJsonObject.put(KEY_EXTENSIONS, iProjectExtRole.getAttachmentsExtentions() != null ? iProjectExtRole.getAttachmentsExtentions().trim() : "");
			 projectExtRoleJsonObject.put(KEY_ERROR_MESSAGE, iProjectExtRole.getDisplayMessage());
			 projectExtRoleJsonObject.put(KEY_IS_WHITELIST, iProjectExtRole.getIsWhiteList());
			 projectExtRoleJsonObject.put(KEY_IS_ENABLED, iProjectExtRole.getIsEnabled());
			 // ruledProjects is only added when an array is supplied; a null leaves the key out.
			 if(selectedProjectsJsonArray != null) {
				 projectExtRoleJsonObject.put(KEY_RULED_PROJECTS, selectedProjectsJsonArray.toString());
			 }
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
		return projectExtRoleJsonObject;
	}
	
	
	public static JSONArray newSelectedProjectsJsonArray(IProjectExtRole iProjectExtRole) {
		JSONArray selectedProjectsJsonArray = new JSONArray();
		try {
			if(iProjectExtRole != null) {				
				IRuledProject[] iRuledProjectsArray = iProjectExtRole.getIRuledProjectsArray();
				if(iRuledProjectsArray != null) {
					for(IRuledProject iRuledProject : iRuledProjectsArray) {
						// Rows whose key no longer resolves to a Jira project are skipped, so they
						// vanish from the output while still stored.
						Project project = JamUtils.findProjectByKey(iRuledProject.getProjectKey());
						if(project == null) {
							continue;
						}
						JSONObject ruledProjectJsonObject = new JSONObject();
						// id here is the ruled-project row id, not the Jira project id.
						ruledProjectJsonObject.put(KEY_ID, iRuledProject.getID());
						ruledProjectJsonObject.put("projectKey", project.getKey());					
						selectedProjectsJsonArray.put(ruledProjectJsonObject.toString());
					}
				}
			}
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return selectedProjectsJsonArray;
	}
	
	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		try {
			String operation = req.getParameter(KEY_OPERATION);

			String selectedProjects = req.getParameter(KEY_SELECTED_PROJECTS);
			String extensions = req.getParameter(KEY_EXTENSIONS);
			String isWhiteList = req.getParameter(KEY_IS_WHITELIST);
			String isEnabled_Strg = req.getParameter(KEY_IS_ENABLED);
			String errorMessage = req.getParameter(KEY_ERROR_MESSAGE);
			String activeTab = req.getParameter("activeTab");
	
			// Only "true" in any case or "1" give 1; null, empty or anything else such as "yes"
			// gives 0, so an omitted flag disables the rule.
			int isEnabled = 1;
			if(isEnabled_Strg != null && !isEnabled_Strg.isEmpty() && (isEnabled_Strg.equalsIgnoreCase("true") || isEnabled_Strg.equalsIgnoreCase("1"))) {
				isEnabled = 1;
			}else {
				isEnabled = 0;			
			}
			
			if(operation != null && VAL_UPDATE.equals(operation)) {
				// For update, selectedProjects must be JSON array text such as ["ABC"," DEF "],
				// which the helper turns into [ABC, DEF].
				JSONArray selectedProjectsJsonArray = new JSONArray(selectedProjects);
				String projectExtRoleId_Strg = req.getParameter(KEY_PROJECT_EXT_ROLE_ID);
				if(projectExtRoleId_Strg != null && !projectExtRoleId_Strg.isEmpty()) {
					// A non-numeric id throws here; the outer catch logs it, no body is written
					// and updateActiveTab is skipped.
					int projectExtRoleId = Integer.valueOf(projectExtRoleId_Strg);	
					List<String> projectKeysList = projectsKeysJsonArrayToList(selectedProjectsJsonArray);
					ProjectExtRole projectExtRole = new ProjectExtRole(activeObjects);
					IProjectExtRole iProjectExtRole = projectExtRole.findProjectExtRole(projectExtRoleId);
					// The current ruled projects are captured before the rule is changed and
					// passed with the new key list to updateRuledProjects.
					IRuledProject[] iRuledProjectsArray = iProjectExtRole != null ? iProjectExtRole.getIRuledProjectsArray() : null;				
					// Boolean.valueOf is true only for "true" ignoring case, so isWhiteList "1"
					// stores 0 while isEnabled "1" stores 1.
					projectExtRole.updateProjectExtRole(iProjectExtRole, extensions, errorMessage, Boolean.valueOf(isWhiteList) ? 1 : 0, isEnabled);
					RuledProject ruledProject = new RuledProject(activeObjects);
					ruledProject.updateRuledProjects(iProjectExtRole, iRuledProjectsArray, projectKeysList);
					if(projectExtRole != null) {
						projectExtRole.dispose();
						projectExtRole = null;
					}
					if(ruledProject != null) {
						ruledProject.dispose();
						ruledProject = null;
					}
					// Update answers with the full refreshed projects and rules lists, the same
					// shape GET builds minus the active-tab entry.
					JSONObject resultJsonObject = getResultJsonObject();
					PrintWriter printWriter = resp.getWriter();
					printWriter.append(resultJsonObject.toString());
					printWriter.flush();
					printWriter.close();
				}
			}else if(operation != null && VAL_DELETE.equals(operation)) {
				String projectExtRoleId_Strg = req.getParameter(KEY_PROJECT_EXT_ROLE_ID);
				if(projectExtRoleId_Strg != null && !projectExtRoleId_Strg.isEmpty()) {
					int projectExtRoleId = Integer.valueOf(projectExtRoleId_Strg);
					ProjectExtRole projectExtRole = new ProjectExtRole(activeObjects);
					IProjectExtRole iProjectExtRole = projectExtRole.findProjectExtRole(projectExtRoleId);				
					IRuledProject[] iRuledProjectsArray = iProjectExtRole != null ? iProjectExtRole.getIRuledProjectsArray() : null;				
					// Delete removes every ruled-project row first and the rule row after; the
					// response lists only rows whose Jira project still exists.
					JSONArray removedProjectsJsonArray = new JSONArray();
					RuledProject ruledProject = new RuledProject(activeObjects);
					if(iRuledProjectsArray != null) {					
						for(IRuledProject iRuledProject : iRuledProjectsArray) {
							Project project = JamUtils.findProjectByKey(iRuledProject.getProjectKey());
							if(project != null) {
								JSONObject removedJsonObject = new JSONObject();
								removedJsonObject.put("projectId", project.getId());
								removedJsonObject.put("projectKey", project.getKey());
								removedJsonObject.put("projectName", project.getName());	
								// id here is the owning rule's id, unlike
								// newSelectedProjectsJsonArray where id is the ruled-project row
								// id.
								removedJsonObject.put(KEY_ID, iRuledProject.getProjectExtRole().getID());
								removedProjectsJsonArray.put(removedJsonObject.toString());
							}
							ruledProject.deleteFromDatabase(iRuledProject);
							iRuledProject = null;
						}
					}

					if(iProjectExtRole != null) {
						projectExtRole.deleteFromDatabase(iProjectExtRole);
						iProjectExtRole = null;
					}
					if(projectExtRole != null) {
						projectExtRole.dispose();
						projectExtRole = null;
					}
					if(ruledProject != null) {
						ruledProject.dispose();
						ruledProject = null;
					}
					JSONObject resultJsonObject = new JSONObject();
					resultJsonObject.put(KEY_REMOVED_PROJECTS, removedProjectsJsonArray.toString());
					PrintWriter printWriter = resp.getWriter();
					printWriter.append(resultJsonObject.toString());
					printWriter.flush();
					printWriter.close();
				}
			}else if(operation != null && VAL_DISABLE.equals(operation)) {
				String projectExtRoleId_Strg = req.getParameter(KEY_PROJECT_EXT_ROLE_ID);
				if(projectExtRoleId_Strg != null && !projectExtRoleId_Strg.isEmpty()) {
					int projectExtRoleId = Integer.valueOf(projectExtRoleId_Strg);
					// Despite the name, this branch sets whatever isEnabled was parsed, so it can
					// also re-enable a rule; it writes no response body.
					setProjectExtRoleEnabled(activeObjects, projectExtRoleId, isEnabled);
				}
				
			}else if(selectedProjects != null) {
				ProjectExtRole projectExtRole = new ProjectExtRole(activeObjects);
				IProjectExtRole iProjectExtRole = projectExtRole.newProjectExtRole(extensions, errorMessage,Boolean.valueOf(isWhiteList)? 1:0, isEnabled);
				RuledProject ruledProject = new RuledProject(activeObjects);
				// Creation takes comma-separated keys, not JSON: "ABC , DEF" becomes [ABC, DEF],
				// while an empty string gives a null list.
				List<String> projectKeysList = projectsKeysArrayToList(selectedProjects);
				ruledProject.createRuledProjects(iProjectExtRole,projectKeysList);
				// The rule is fetched again by id after its ruled projects are created, and
				// newSelectedProjectsJsonArray reads this fresh instance.
				iProjectExtRole = projectExtRole.findProjectExtRole(iProjectExtRole.getID());
				JSONArray projectsJsonArray = newProjectsJsonArray(activeObjects);
				JSONArray selectedProjectsJsonArray = newSelectedProjectsJsonArray(iProjectExtRole);
				JSONObject newRoleResultJsonObject = new JSONObject();
				newRoleResultJsonObject.put(KEY_ID, iProjectExtRole.getID());
				newRoleResultJsonObject.put(KEY_PROJECTS_LIST, projectsJsonArray.toString());
				newRoleResultJsonObject.put(KEY_RULED_PROJECTS, selectedProjectsJsonArray.toString());

				if(projectExtRole != null) {
					projectExtRole.dispose();
					projectExtRole = null;
				}
				if(ruledProject != null) {
					ruledProject.dispose();
					ruledProject = null;
				}
				PrintWriter printWriter = resp.getWriter();
				printWriter.append(newRoleResultJsonObject.toString());
				printWriter.flush();
				printWriter.close();
			}	
			// Reached after every branch, including when no branch matched or an id was missing.
			AttachmentConfig_Servlet.updateActiveTab(activeTab, activeObjects);
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
	}
	
	
	

	/**
	 * Exceptions are not caught here and go to the caller; doPost catches and logs them.
	 */
	public static void setProjectExtRoleEnabled(ActiveObjects activeObjects, int projectExtRoleId, int isEnabled) {
		ProjectExtRole projectExtRole = new ProjectExtRole(activeObjects);
		IProjectExtRole iProjectExtRole = projectExtRole.findProjectExtRole(projectExtRoleId);	
		iProjectExtRole.setIsEnabled(isEnabled);
		iProjectExtRole.save();
	}
	
	
	/**
	 * The catch sits outside the loop, so a non-string element stops conversion and only the keys
	 * read before it are returned.
	 */
	private List<String> projectsKeysJsonArrayToList(JSONArray selectedProjectsJsonArray) {
		List<String> projectKeysList = new ArrayList<String>();
		try {
			if(selectedProjectsJsonArray != null) {
				for(int i=0; i<selectedProjectsJsonArray.length(); i++) {
					String projectKey = selectedProjectsJsonArray.getString(i);
					projectKeysList.add(projectKey.trim());
				}
			}
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
		return projectKeysList;
	}
	

	private List<String> projectsKeysArrayToList(String selectedProjects) {
		// The regex absorbs whitespace around each comma; the result from Arrays.asList is
		// fixed-size, so callers cannot add to it.
		return selectedProjects != null && !selectedProjects.isEmpty() ? Arrays.asList(selectedProjects.split("\\s*,\\s*")) : null;		
	}
	
	
	/**
	 * Each non-null project from JamUtils' iterator becomes one serialized entry; an exception
	 * mid-way returns the entries built so far.
	 */
	public static JSONArray newProjectsJsonArray(ActiveObjects activeObjects) {
		JSONArray projectsJsonArray = new JSONArray();
		try {
			Iterator<Project> projectsItr = JamUtils.getProjectsIterator();
			Project project = null;
			while(projectsItr.hasNext()) {
				project = projectsItr.next();
				if(project != null) {
					JSONObject jsonObject = newProjectToJsonObject(activeObjects, project);
					projectsJsonArray.put(jsonObject.toString());
				}
			}
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
		return projectsJsonArray;
	}


	/**
	 * Builds a pseudo-project entry with projectId "-1" and key SELECT_ALL in the same shape as
	 * real project entries.
	 */
	private static JSONObject newSelectAll() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("projectId", "-1");
			jsonObject.put("projectKey", "SELECT_ALL");
			jsonObject.put("projectName", "Select All");
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
		return jsonObject;
	}
	

	private static boolean isProjectSelected(ActiveObjects activeObjects, Project project) {
		// Starts true and is cleared only when the lookup returns null or no rows, so an exception
		// before that check leaves the project reported as selected.
		boolean isProjectSelected = true;
		try {
			if(project != null) {
				RuledProject ruledProject = new RuledProject(activeObjects);
				IRuledProject[] iRuledProjectsArray = ruledProject.getRuledProjectsForProjectKey(project.getKey());
				if(iRuledProjectsArray == null || iRuledProjectsArray.length == 0) {
					isProjectSelected = false;
				}
				ruledProject.dispose();
				ruledProject = null;			
			}
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
		return isProjectSelected;
	}

	private static JSONObject newProjectToJsonObject(ActiveObjects activeObjects, Project project) {
		JSONObject jsonObject = new JSONObject();
		try {
			if(project != null) {
				// projectId is sent as a string and isSelected as "1" or "0"; a null project
				// yields an empty object.
				jsonObject.put("projectId", String.valueOf(project.getId()));
				jsonObject.put("projectKey", project.getKey());
				jsonObject.put("projectName", project.getName());
				jsonObject.put(KEY_IS_SELECTED, isProjectSelected(activeObjects, project)? "1" : "0");			
			}
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
		return jsonObject;
	}
}
