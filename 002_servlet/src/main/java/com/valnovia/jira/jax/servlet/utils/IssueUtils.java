/*
 * Resolves Jira issues by id or by project through the issue manager from ComponentAccessor. A
 * project's issues are fetched in two steps: its issue ids are read first, then turned into issue
 * objects in one bulk call. Each method returns null for a null project or for any exception,
 * which is logged through ISLogger.
 */
package com.valnovia.jira.jax.servlet.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.util.Collection;

public class IssueUtils {
	public static Issue getIssueById(long issueId) {
		try {
			IssueManager issueManager = ComponentAccessor.getIssueManager();
			return issueManager.getIssueObject(issueId);
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception);
			return null;
		}
	}

	public static Collection<Issue> getIssuesForProject(Project project) {
		try {
			if (project == null)
				return null;
			IssueManager issueManager = ComponentAccessor.getIssueManager();
			// The raw Collection cast lets the manager's list be returned as Collection<Issue>.
			// The ids come from getIssuesIdsForProject below.
			return (Collection) issueManager.getIssueObjects(getIssuesIdsForProject(project));
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception);
			return null;
		}
	}

	public static Collection<Long> getIssuesIdsForProject(Project project) {
		try {
			if (project == null)
				return null;
			IssueManager issueManager = ComponentAccessor.getIssueManager();
			return issueManager.getIssueIdsForProject(project.getId());
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception);
			return null;
		}
	}
}
