/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.attachment;

import com.atlassian.jira.bc.JiraServiceContext;

public interface AttachmentService {
    boolean canDeleteAttachment(JiraServiceContext context, Long attachmentId);
    void delete(JiraServiceContext context, Long attachmentId);
}
