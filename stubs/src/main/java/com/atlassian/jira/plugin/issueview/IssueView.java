/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.plugin.issueview;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.searchrequestview.RequestHeaders;

public interface IssueView {
    void init(IssueViewModuleDescriptor descriptor);

    String getContent(Issue issue, IssueViewRequestParams params);

    String getBody(Issue issue, IssueViewRequestParams params);

    void writeHeaders(Issue issue, RequestHeaders requestHeaders, IssueViewRequestParams params);
}
