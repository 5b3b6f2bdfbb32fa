/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface Issue {
    Long getId();
    String getKey();
    Long getProjectId();
    Project getProjectObject();
    String getIssueTypeId();
    Collection<Attachment> getAttachments();
}
