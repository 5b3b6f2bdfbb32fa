/*
 * Resolves Jira users, either from a stored user key through the user manager or as the user of
 * the current request's authentication context. Both methods log any exception through ISLogger
 * and return null in its place.
 */
package com.valnovia.jira.jax.servlet.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.valnovia.jira.jax.servlet.ISLogger;

public class UserUtils {
	public static ApplicationUser getApplicationUser(final String jiraUserKey) {
		try {
			final UserManager userManager = ComponentAccessor.getUserManager();
			// The lookup is by user key, not by username.
			return userManager.getUserByKey(jiraUserKey);
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception, null);
			return null;
		}
	}

	public static ApplicationUser getLoggedInUser() {
		ApplicationUser applicationUser = null;
		try {
			final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor
					.getJiraAuthenticationContext();
			// This is also null when no one is logged in, as on an anonymous request.
			applicationUser = jiraAuthenticationContext.getLoggedInUser();
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception, null);
		}
		return applicationUser;
	}
}
