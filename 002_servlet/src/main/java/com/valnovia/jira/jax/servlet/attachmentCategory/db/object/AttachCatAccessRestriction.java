/*
 * Manages the access-restriction rows that limit who may view an attachment category, using the
 * shared GeneralEntity persistence helpers. Rows are created from "value@type" strings. For JSON,
 * they are turned back into user, group or project-role ids through JamUtils lookups and
 * JiraToJson id builders. To decide view access, they are checked against a user's id, groups and
 * project roles. Each public method catches and logs its own exceptions through ISLogger, so on
 * failure callers get a null, false or partly built result.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatRestrict;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.utilities.JiraToJson;

import java.util.Collection;

import org.json.JSONArray;

public class AttachCatAccessRestriction extends GeneralEntity<IAttachCatRestrict>
{
	
	public AttachCatAccessRestriction(ActiveObjects activeObjects)
	{
		super(IAttachCatRestrict.class, activeObjects);
	}

	/**
	 * Links the new row to both the category and the config, then fills it from
	 * restrictedElementId. For "10100@3", the row gets restrictedFor "10100" and type 3. A value
	 * with no "@", or one like "10100@" whose trailing empty part String.split drops, yields one
	 * element; the row is then saved without restrictedFor or type. A non-numeric type part makes
	 * Integer.valueOf throw before save, and the unsaved object from newEntity is still returned.
	 */
	public IAttachCatRestrict createAttachmentCategoryAccessRestriction(IAttachCatConfig attachmentCategoryConfig, IAttachmentCategory iAttachmentCategory, String restrictedElementId)
	{
		IAttachCatRestrict attachCatRestrict = null;

		try
		{
			attachCatRestrict = newEntity();

			attachCatRestrict.setAttachmentCategory(iAttachmentCategory);
			attachCatRestrict.setAttachmentCategoryConfig(attachmentCategoryConfig);

			String[] restrictionAccessValueType = getRestrictionAccessValueTypeArray(restrictedElementId);
			if (restrictionAccessValueType != null && restrictionAccessValueType.length > 1)
			{
				attachCatRestrict.setRestrictedFor(restrictionAccessValueType[0]);
				attachCatRestrict.setType(Integer.valueOf(restrictionAccessValueType[1]));
			}

			attachCatRestrict.save();
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return attachCatRestrict;
	}

	// Splits a "value@type" string into its value and type parts
	private String[] getRestrictionAccessValueTypeArray(String value)
	{
		String[] valueTypeArray = null;

		try
		{
			if (value != null && !value.isEmpty())
			{
				// "@" has no special meaning as a regex. "a@b@1" gives three parts, so the caller
				// takes "b" as the type and Integer.valueOf throws.
				valueTypeArray = value.split("@");
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, "[ERROR]: Undefined Restriction Access Type for: " + value);
		}

		return valueTypeArray;
	}
	
	/**
	 * Grants view when any row in the passed array matches the user's id (type 2), one of the
	 * user's group names (type 1) or one of the user's roles in the issue's project (type 3). Each
	 * loop stops as soon as access is granted, and an empty array grants everyone, as does a config
	 * that is not enabled. Any exception is logged and yields false.
	 */
	public boolean isAttachmentCategoryViewGrantedForUser(ApplicationUser applicationUser, IAttachCatConfig iAttachCatConfig, IAttachCatRestrict[] iAttachCatRestrictsArray, Issue issue)
	{
		boolean permissionGranted = false;

		// Only the passed array is scanned; the config's own restriction array is only tested for
		// null.
		try
		{
			//CHECK IF applicationUser IS RESTRICTED TO VIEW ATTACHMENT CATEGORY
			if (applicationUser != null && iAttachCatConfig != null && iAttachCatConfig.getIAttachCatAccessRestriction() != null && iAttachCatConfig.getIsEnabled() == 1)
			{
				///CHECK IF USER IS RESTRICTED BY USER ID
				for (int i = 0; i < iAttachCatRestrictsArray.length && !permissionGranted; i++)
				{
					IAttachCatRestrict iAttachCatRestrict = iAttachCatRestrictsArray[i];
					if (iAttachCatRestrict != null && iAttachCatRestrict.getType() == JiraToJson.ACCESS_TYPE_APPLICATION_USER && iAttachCatRestrict.getRestrictedFor() != null && !iAttachCatRestrict.getRestrictedFor().isEmpty())
					{
						// A non-numeric user row makes Long.valueOf throw, which ends all three
						// checks with false, unless an earlier user row already matched. This
						// holds even when the user's group is listed.
						long restrictedUserId = Long.valueOf(iAttachCatRestrict.getRestrictedFor());
						if (restrictedUserId == applicationUser.getId())
						{
							permissionGranted = true;
						}
					}
				}

				//CHECK IF USER IS RESTRICTED BY GROUP
				if (!permissionGranted)
				{
					// Group matching is exact and case-sensitive on the names the group manager
					// returns; a user in no groups skips straight to the role check.
					Collection<String> currentUserGroups = ComponentAccessor.getGroupManager().getGroupNamesForUser(applicationUser);
					if (currentUserGroups != null && currentUserGroups.size() > 0)
					{
						String[] currentUserGroupsArray = currentUserGroups.toArray(new String[currentUserGroups.size()]);
						for (int i = 0; i < iAttachCatRestrictsArray.length && !permissionGranted; i++)
						{
							IAttachCatRestrict iAttachCatRestrict = iAttachCatRestrictsArray[i];
							if (iAttachCatRestrict != null && iAttachCatRestrict.getType() == JiraToJson.ACCESS_TYPE_GROUP && iAttachCatRestrict.getRestrictedFor() != null && !iAttachCatRestrict.getRestrictedFor().isEmpty())
							{
								String groupName = iAttachCatRestrict.getRestrictedFor();
								for (int userGroupIndex = 0; userGroupIndex < currentUserGroupsArray.length && !permissionGranted; userGroupIndex++)
								{
									if (groupName.equals(currentUserGroupsArray[userGroupIndex]))
									{
										permissionGranted = true;
									}
								}
							}
						}
					}
				}

				//GET PROJECT ROLES ASSIGNED TO USER
				if (!permissionGranted && issue != null && issue.getProjectObject() != null)
				{
					ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
					// Roles are the ones the user holds in the issue's own project, so one role
					// row can grant on one issue and not on another; a null issue skips this
					// check.
					Collection<ProjectRole> projectRolesCollection = projectRoleManager.getProjectRoles(applicationUser, issue.getProjectObject());

					if (projectRolesCollection != null && projectRolesCollection.size() > 0)
					{
						ProjectRole[] projectRolesArray = projectRolesCollection.toArray(new ProjectRole[projectRolesCollection.size()]);
						for (int i = 0; i < iAttachCatRestrictsArray.length && !permissionGranted; i++)
						{
							IAttachCatRestrict iAttachCatRestrict = iAttachCatRestrictsArray[i];
							if (iAttachCatRestrict != null && iAttachCatRestrict.getType() == JiraToJson.ACCESS_TYPE_PROJECT_ROLE && iAttachCatRestrict.getRestrictedFor() != null && !iAttachCatRestrict.getRestrictedFor().isEmpty())
							{
								// A non-numeric role id throws here and ends the whole check with
								// false.
								long projectRoleId = Long.valueOf(iAttachCatRestrict.getRestrictedFor());
								for (int projectRoleIndex = 0; projectRoleIndex < projectRolesArray.length && !permissionGranted; projectRoleIndex++)
								{
									ProjectRole currentProjectRole = projectRolesArray[projectRoleIndex];
									if (currentProjectRole != null && currentProjectRole != null && currentProjectRole.getId() == projectRoleId)
									{
										permissionGranted = true;
									}
								}
							}
						}
					}
				}

				//IF NO RECORDS IN DATABASE, SET GRANTED PERMISSION TO TRUE
				if (iAttachCatRestrictsArray.length == 0)
				{
					permissionGranted = true;
				}
			}
			else if (iAttachCatConfig.getIsEnabled() != 1)
			{
				// Reached when the first test fails, and only a flag other than 1 grants. A null
				// user, or a null restriction array on an enabled config, leaves false; a null
				// config throws here.
				permissionGranted = true;
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return permissionGranted;
	}
	
	/**
	 * Rebuilds each row's id string from the live user, group or role through JamUtils and
	 * JiraToJson. Rows with an empty restrictedFor or an unknown type add nothing. An exception on
	 * a row, such as a non-numeric id or a null element, is logged and ends the loop, so the array
	 * keeps only the ids built before it.
	 */
	public static JSONArray newSelectedRestrictionJsonArray(IAttachCatRestrict[] iAttachCatRestrictsArray)
	{
		JSONArray attachCatRestrictsJsonArray = new JSONArray();

		try
		{
			if (iAttachCatRestrictsArray != null && iAttachCatRestrictsArray.length > 0)
			{
				for (IAttachCatRestrict iAttachCatRestrict : iAttachCatRestrictsArray)
				{
					int type = iAttachCatRestrict.getType();
					String restrictedFor = iAttachCatRestrict.getRestrictedFor();

					if (restrictedFor != null && !restrictedFor.isEmpty())
					{
						if (type == JiraToJson.ACCESS_TYPE_APPLICATION_USER)
						{
							ApplicationUser applicationUser = JamUtils.findApplicationUserById(Long.valueOf(restrictedFor));
							String applicationUserId = JiraToJson.generateApplicationUserKey(applicationUser);
							attachCatRestrictsJsonArray.put(applicationUserId);
						}
						else if (type == JiraToJson.ACCESS_TYPE_GROUP)
						{
							Group group = JamUtils.findGroupByName(restrictedFor);
							String groupId = JiraToJson.generateGroupId(group);
							attachCatRestrictsJsonArray.put(groupId);
						}
						else if (type == JiraToJson.ACCESS_TYPE_PROJECT_ROLE)
						{
							ProjectRole projectRole = JamUtils.findProjectRoleById(Long.valueOf(restrictedFor));
							String projectRoleId = JiraToJson.generateProjectRoleId(projectRole);
							attachCatRestrictsJsonArray.put(projectRoleId);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return attachCatRestrictsJsonArray;
	}

	/**
	 * Deletes each stored restriction row through deleteFromDatabase; an exception is logged and
	 * stops the loop at that row, leaving the later rows in place.
	 */
	public void deleteAllFromDatabase()
	{
		try
		{
			IAttachCatRestrict[] iAttachCatRestrictsArray = getEntitiesArray();
			if (iAttachCatRestrictsArray != null)
			{
				for (IAttachCatRestrict iAttachCatRestrict : iAttachCatRestrictsArray)
				{
					deleteFromDatabase(iAttachCatRestrict);
				}
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
}
