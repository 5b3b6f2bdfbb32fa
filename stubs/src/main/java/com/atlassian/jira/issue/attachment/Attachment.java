/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;

import java.sql.Timestamp;

/** One attachment of an issue; its content is a file under the home's data/attachments. */
public class Attachment {
    private final Long id;
    private final Long issueId;
    private final String filename;
    private final Long filesize;
    private final String mimetype;
    private final Timestamp created;
    private final String authorKey;

    public Attachment(Long id, Long issueId, String filename, Long filesize, String mimetype, Timestamp created, String authorKey) {
        this.id = id;
        this.issueId = issueId;
        this.filename = filename;
        this.filesize = filesize;
        this.mimetype = mimetype;
        this.created = created;
        this.authorKey = authorKey;
    }

    public Long getId() { return id; }
    public String getFilename() { return filename; }
    public Long getFilesize() { return filesize; }
    public String getMimetype() { return mimetype; }
    public Timestamp getCreated() { return created; }
    public String getAuthorKey() { return authorKey; }
    public Long getIssueId() { return issueId; }
    public Issue getIssue() { return ComponentAccessor.getIssueManager().getIssueObject(issueId); }
    public Issue getIssueObject() { return getIssue(); }
}
