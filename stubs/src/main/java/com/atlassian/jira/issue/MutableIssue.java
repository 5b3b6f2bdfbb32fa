/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.user.ApplicationUser;

public interface MutableIssue extends Issue {
    void setProjectId(Long projectId);
    void setIssueTypeId(String issueTypeId);
    void setReporter(ApplicationUser reporter);
    void setSummary(String summary);
    void setDescription(String description);
}
