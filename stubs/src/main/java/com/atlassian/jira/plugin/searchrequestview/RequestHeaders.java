/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.plugin.searchrequestview;

public interface RequestHeaders {
    void setHeader(String name, String value);
}
