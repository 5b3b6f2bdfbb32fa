/*
 * Stores per-project upload permissions and decides whether a Jira user may upload attachments to
 * a project. The public check resolves the project by key and loads its IUploadPermission row. It
 * then compares that row's IUploadRole entries with the user's id, the user's group names and the
 * ids of the project roles the user holds in that project. The group and project-role helpers log
 * failures and return whatever they collected. Removal deletes the child roles through a separate
 * UploadRoleEntity before the parent row.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.utilities.JiraToJson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class UploadPermissionEntity extends GeneralEntity<IUploadPermission> {

	public static final String FLD_ID = "ID";
	public static final String FLD_PROJECT_ID = "PROJECT_ID";
	public static final String FLD_IS_ENABLED  = "IS_ENABLED";

	public UploadPermissionEntity(ActiveObjects activeObjects) {
		super(IUploadPermission.class, activeObjects);
	}

	public IUploadPermission newUploadPermission() {
		return newEntity();
	}

	/**
	 * Roles are deleted first. With removeOnlyChildren true the parent row is kept and only its
	 * roles are removed.
	 */
	public void removeUploadPermission(int permissionId,
			boolean removeOnlyChildren) {
		IUploadPermission iUploadPermission = findUploadPermissionById(permissionId);
		removeRoles(iUploadPermission);
		if (!removeOnlyChildren) {
			deleteFromDatabase(iUploadPermission);
			iUploadPermission = null;
		}
	}

	public IUploadPermission findUploadPermissionByProjectId(long projectId) {
		return findEntityByCondition(UploadPermissionEntity.FLD_PROJECT_ID,
				projectId);
	}

	public IUploadPermission findUploadPermissionById(int id) {
		return findEntityByCondition(UploadPermissionEntity.FLD_ID, id);
	}

	/**
	 * Does nothing for a null permission or a null roles array. Otherwise it deletes each role
	 * through a temporary UploadRoleEntity on the same ActiveObjects and disposes of it
	 * afterwards.
	 */
	public void removeRoles(IUploadPermission uploadPermission) {
		IUploadRole[] uploadRoles = uploadPermission != null ? uploadPermission
				.getRolesArray() : null;
		if (uploadRoles != null) {
			UploadRoleEntity uploadRoleEntity = new UploadRoleEntity(
					getActiveObjects());
			for (IUploadRole iUploadRole : uploadRoles) {
				uploadRoleEntity.deleteFromDatabase(iUploadRole);
				iUploadRole = null;
			}
			uploadRoleEntity.dispose();
			uploadRoleEntity = null;
			uploadRoles = null;
		}
	}

	public IUploadPermission[] getUploadPermissionsArray() {
		return getEntitiesArray();
	}

	/**
	 * Gives one entry per permission row, in array order, so two rows with the same project id
	 * produce a duplicate id.
	 */
	public List<Long> getConfiguredProjectsIdsList() {
		List<Long> configuredProjectsIdsList = new ArrayList<Long>();
		IUploadPermission[] iUploadPermissionsArray = getEntitiesArray();
		if (iUploadPermissionsArray != null) {
			for (IUploadPermission iUploadPermission : iUploadPermissionsArray) {
				configuredProjectsIdsList.add(iUploadPermission.getProjectId());
			}
		}
		iUploadPermissionsArray = null;
		return configuredProjectsIdsList;
	}

	/**
	 * Copies the user's group names from Jira's GroupManager. On any exception the error is logged
	 * and the names copied so far, possibly none, are returned.
	 */
	@SuppressWarnings("rawtypes")
	private List<String> getGroupsNameList(ApplicationUser applicationUser) {
		List<String> groupsNameList = new ArrayList<String>();
		try {
			Collection<String> currentUserGroups = ComponentAccessor
					.getGroupManager().getGroupNamesForUser(applicationUser);
			if (currentUserGroups != null && currentUserGroups.size() > 0) {
				Iterator groupsItr = currentUserGroups.iterator();
				while (groupsItr.hasNext()) {
					groupsNameList.add((String) groupsItr.next());
				}
			}

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return groupsNameList;
	}

	/**
	 * Collects the ids of the project roles the user holds in this project. A failure is logged
	 * and the ids gathered so far are returned.
	 */
	@SuppressWarnings("rawtypes")
	private List<Long> getProjectRoleIdsList(ApplicationUser applicationUser,Project project) {
		List<Long> projectRoleIdsList = new ArrayList<Long>();
		try {
			ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
			Collection<ProjectRole> projectRolesCollection = projectRoleManager.getProjectRoles(applicationUser,project);
			Iterator projectRoleItr = projectRolesCollection.iterator();
			while (projectRoleItr.hasNext()) {
				projectRoleIdsList.add(((ProjectRole) projectRoleItr.next()).getId());
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return projectRoleIdsList;
	}

	/**
	 * Returns true as soon as any user-type role's key equals the user's id; the loop condition
	 * stops at the first match. A null or empty array counts as permitted.
	 */
	private synchronized boolean hasPermissionAsUser(IUploadRole[] uploadRolesArray,ApplicationUser applicationUser){
		boolean hasPermissionAsUser=false;
		if (uploadRolesArray != null && uploadRolesArray.length > 0) {
			for (int i = 0; i < uploadRolesArray.length && !hasPermissionAsUser; i++) {
				IUploadRole iUploadRole = uploadRolesArray[i];
				JiraToJson.RoleKeyType roleKeyType = JiraToJson.getRoleKeyType(iUploadRole.getRoleKey());
				int roleType = iUploadRole.getRoleType();
				// Role type 2 is a user; its key holds the user id.
				if (roleType==JiraToJson.ACCESS_TYPE_APPLICATION_USER && applicationUser.getId().longValue()==Long.valueOf(roleKeyType.getKey()).longValue()){
					hasPermissionAsUser=true;
				}
			}
		}else{
			hasPermissionAsUser=true;
		}
		return hasPermissionAsUser;
	}

	/**
	 * Compares each group-type role's key with every group name of the user using case-sensitive
	 * String.equals, and stops both loops at the first match. Null or empty roles count as
	 * permitted.
	 */
	private synchronized boolean hasPermissionAsGroup(IUploadRole[] uploadRolesArray,List<String> groupsNameList){
		boolean hasPermissionAsGroup=false;
		if (uploadRolesArray != null && uploadRolesArray.length > 0) {
			for (int j = 0; j < uploadRolesArray.length && !hasPermissionAsGroup; j++) {
				IUploadRole iUploadRole = uploadRolesArray[j];
				JiraToJson.RoleKeyType roleKeyType = JiraToJson.getRoleKeyType(iUploadRole.getRoleKey());
				int roleType = iUploadRole.getRoleType();
				// Role type 1 is a group; its key holds the group name.
				if (roleType == JiraToJson.ACCESS_TYPE_GROUP && !hasPermissionAsGroup) {
					for (int i = 0; i < groupsNameList.size()
							&& !hasPermissionAsGroup; i++) {
						String currentGroupName = groupsNameList.get(i);
						if (roleKeyType.getKey().equals(currentGroupName)) {
							hasPermissionAsGroup = true;
						}
					}
				}
			}
		}else{
			hasPermissionAsGroup=true;
		}
		return hasPermissionAsGroup;
	}

	/**
	 * Parses each project-role entry's key as a long and compares it with every project role id
	 * the user holds. The inner loop keeps running after a match, while the outer loop then stops.
	 * Null or empty roles count as permitted.
	 */
	private synchronized boolean hasPermissionAsProjectRole(IUploadRole[] uploadRolesArray,List<Long> projectRoleIdsList){
		boolean hasPermissionAsProjectRole=false;
		if (uploadRolesArray != null && uploadRolesArray.length > 0) {
			for (int j = 0; j < uploadRolesArray.length && !hasPermissionAsProjectRole; j++) {
				IUploadRole iUploadRole = uploadRolesArray[j];
				JiraToJson.RoleKeyType roleKeyType = JiraToJson.getRoleKeyType(iUploadRole.getRoleKey());
				int roleType = iUploadRole.getRoleType();
				// Role type 3 is a project role; its key holds the project role id.
				if (roleType == JiraToJson.ACCESS_TYPE_PROJECT_ROLE && !hasPermissionAsProjectRole) {
					for (int i = 0; i < projectRoleIdsList.size(); i++) {
						long currentProjectRoleId = projectRoleIdsList.get(i);
						if (currentProjectRoleId == Long.valueOf(roleKeyType.getKey()).longValue()) {
							hasPermissionAsProjectRole = true;
						}
					}
				}
			}
		}else{
			hasPermissionAsProjectRole=true;
		}
		return hasPermissionAsProjectRole; 
	}
	
	/**
	 * Check if upload permission enabled or not.
	 */
	public synchronized boolean isUploadPermissionEnabled(String projectKey,ApplicationUser applicationUser) {
		// Starts true, so an unknown project key, a project with no permission row, or any
		// exception all report enabled. Only a row whose flag is not 1 reports disabled.
		boolean isUploadPermissionEnabled = true;
		try {
			Project project = JamUtils.findProjectByKey(projectKey);
			// Check if current project configued in jam.
			if (project != null) {
				IUploadPermission iUploadPermission = findEntityByCondition(UploadPermissionEntity.FLD_PROJECT_ID, project.getId());
				if (iUploadPermission != null) {
					isUploadPermissionEnabled = iUploadPermission.getIsEnabled() == 1;
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return isUploadPermissionEnabled;
	}

	/**
	 * This function check if role has permission to upload attachments to JIRA. 
	 */
	@SuppressWarnings({ "rawtypes" })
	public synchronized boolean hasPermissionToUploadAttachments(String projectKey,ApplicationUser applicationUser) {
			
		boolean hasPermissionAsProjectRole = false;
		boolean hasPermissionAsGroup = false;
		boolean hasPermissionAsUser = false;
		// The result is the OR of the three match flags and !hasPermissionConfig, so clearing
		// hasPermissionConfig grants upload. Example: an unknown project key keeps the flag true
		// with no match and gives false, while a missing permission row or an empty roles list
		// clears it and gives true.
		boolean hasPermissionConfig = true;
		try {
		
			Project project = JamUtils.findProjectByKey(projectKey);
			// Check if current project configured in jam.
			if (project != null) {
				
				IUploadPermission iUploadPermission = findEntityByCondition(UploadPermissionEntity.FLD_PROJECT_ID, project.getId());
				
				if (iUploadPermission != null) {
					IUploadRole[] uploadRolesArray = iUploadPermission.getRolesArray();

					if (uploadRolesArray != null && uploadRolesArray.length > 0) 
					{
						// Groups of the user.
						List<String> groupsNameList = getGroupsNameList(applicationUser);

						// Project Roles
						List<Long> projectRoleIdsList = getProjectRoleIdsList(applicationUser,project);
						
						hasPermissionAsUser = hasPermissionAsUser(uploadRolesArray, applicationUser);
						// The group check runs only when the user check failed. The project-role
						// check runs whenever the group flag is false, which includes the case
						// where the user already matched.
						hasPermissionAsGroup = !hasPermissionAsUser && hasPermissionAsGroup(uploadRolesArray, groupsNameList);
						hasPermissionAsProjectRole = !hasPermissionAsGroup && hasPermissionAsProjectRole(uploadRolesArray, projectRoleIdsList);

					} 
					else 
					{
						hasPermissionConfig = false;
					}
				} 
				else {
					hasPermissionConfig = false;
				}
			}
		} catch (Exception e) {
			// After these two assignments the flag is false, so any exception thrown in the try
			// makes the method return true.
			hasPermissionConfig = true;
			hasPermissionConfig = false;
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		// Example: roles exist but the user matches none of them, so all three flags are false,
		// the config flag is true and the result is false.
		return hasPermissionAsGroup || hasPermissionAsProjectRole
				|| hasPermissionAsUser || !hasPermissionConfig;
	}

}
