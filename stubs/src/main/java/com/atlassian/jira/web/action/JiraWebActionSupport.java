/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.ExecutingHttpRequest;
import webwork.action.ActionSupport;

import javax.servlet.http.HttpServletRequest;

public class JiraWebActionSupport extends ActionSupport {
    public ProjectManager getProjectManager() { return ComponentAccessor.getProjectManager(); }

    public HttpServletRequest getHttpRequest() { return ExecutingHttpRequest.get(); }
}
