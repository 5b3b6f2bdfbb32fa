/*
 * Looks up Jira groups, either by name or as the groups a user belongs to, through the group
 * manager fetched from ComponentAccessor on every call. Both methods log any exception through
 * ISLogger and then return null instead of throwing.
 */
package com.valnovia.jira.jax.servlet.utils;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.util.Collection;

public class GroupUtils {
	public static Group getGroupByName(String groupName) {
		// A null result means either that no group has this name or that the lookup failed and was
		// logged.
		Group group = null;
		try {
			GroupManager groupManager = ComponentAccessor.getGroupManager();
			group = groupManager.getGroup(groupName);
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception, null);
		}
		return group;
	}

	public static Collection<Group> getGroupsForUser(String userName) {
		Collection<Group> groupsCollection = null;
		try {
			GroupManager groupManager = ComponentAccessor.getGroupManager();
			groupsCollection = groupManager.getGroupsForUser(userName);
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception, null);
		}
		return groupsCollection;
	}
}
