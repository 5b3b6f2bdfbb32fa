/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.web.util.AttachmentException;

import java.util.List;

public interface AttachmentManager {
    Attachment getAttachment(Long id);
    List<Attachment> getAttachments(Issue issue);
    <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer);
    ChangeItemBean createAttachment(CreateAttachmentParamsBean params) throws AttachmentException;
    void deleteAttachment(Attachment attachment) throws RemoveException;
}
