/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
    String getId();
    String getName();
    String getIconUrl();
}
