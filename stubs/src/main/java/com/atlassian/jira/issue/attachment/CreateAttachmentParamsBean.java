/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;

/** What a new attachment is made of: its file, name, MIME type, author and issue. */
public class CreateAttachmentParamsBean {
    private final File file;
    private final String filename;
    private final String contentType;
    private final ApplicationUser author;
    private final Issue issue;

    private CreateAttachmentParamsBean(File file, String filename, String contentType, ApplicationUser author, Issue issue) {
        this.file = file;
        this.filename = filename;
        this.contentType = contentType;
        this.author = author;
        this.issue = issue;
    }

    /** Stand-in only: read by the stand-in's AttachmentManager. */
    public File getFile() { return file; }
    public String getFilename() { return filename; }
    public String getContentType() { return contentType; }
    public ApplicationUser getAuthor() { return author; }
    public Issue getIssue() { return issue; }

    public static class Builder {
        private final CreateAttachmentParamsBean bean;

        public Builder(File file, String filename, String contentType, ApplicationUser author, Issue issue) {
            this.bean = new CreateAttachmentParamsBean(file, filename, contentType, author, issue);
        }

        public CreateAttachmentParamsBean build() {
            return bean;
        }
    }
}
