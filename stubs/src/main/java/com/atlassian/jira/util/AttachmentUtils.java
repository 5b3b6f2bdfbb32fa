/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.util;

import com.atlassian.jira.issue.attachment.Attachment;
import standin.HostData;

import java.io.File;

public class AttachmentUtils {
    /** The file that holds the attachment's content. */
    public static File getAttachmentFile(Attachment attachment) {
        HostData data = HostData.get();
        return data.file(data.issueById(attachment.getIssueId()), attachment.getId());
    }
}
