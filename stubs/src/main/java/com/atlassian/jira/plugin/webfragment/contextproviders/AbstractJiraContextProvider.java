/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/** Gives a web panel's template its context. */
public abstract class AbstractJiraContextProvider {
    public abstract Map getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
