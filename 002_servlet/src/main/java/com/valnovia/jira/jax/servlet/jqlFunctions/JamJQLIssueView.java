package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issueview.IssueView;
import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParams;
import com.atlassian.jira.plugin.searchrequestview.RequestHeaders;
import com.valnovia.jira.jax.servlet.JamAttachmentExtraction;
import com.valnovia.jira.jax.servlet.JiraUtils;

/**
 * Issue view that sets up attachment extraction for the issue's project and answers with
 * file-download headers.
 */
public class JamJQLIssueView implements IssueView {
    private final ProjectService projectService;
    private final ActiveObjects activeObjects;
    private JamAttachmentExtraction jamAttachmentExtraction = null;

    public JamJQLIssueView(ProjectService projectService, ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
        this.projectService = projectService;
    }

    @Override
    public void init(IssueViewModuleDescriptor issueViewModuleDescriptor) {

    }

    private String mainFileOutputStreamName = null;
    private long totalAttachmentSize = 0;

    /**
     * Creates a new extraction on every call, replacing the previous one: zip output, nothing
     * saved to the database, written to the home download directory. The returned body is always
     * empty.
     */
    @Override
    public String getContent(Issue issue, IssueViewRequestParams issueViewRequestParams) {
        jamAttachmentExtraction = new JamAttachmentExtraction(null, null, projectService, null, activeObjects);
        jamAttachmentExtraction.setSelectedProject(issue.getProjectObject());
        jamAttachmentExtraction.setSaveInDataBase(false);
        jamAttachmentExtraction.setAsZipFile(true);
        jamAttachmentExtraction.setAsFileOutputStream(false);
        jamAttachmentExtraction.setBackupDirectory(JiraUtils.getHomeDownloadDirectory());

        return "";
    }

    @Override
    public String getBody(Issue issue, IssueViewRequestParams issueViewRequestParams) {
        return getContent(issue, issueViewRequestParams);
    }

    /**
     * Expires 0 and must-revalidate tell caches to fetch again. The file name and length come from
     * instance fields, which getContent does not set.
     */
    @Override
    public void writeHeaders(final Issue issue, final RequestHeaders requestHeaders, final IssueViewRequestParams issueViewRequestParams) {
        requestHeaders.setHeader("Content-Description", "File Transfer");
        requestHeaders.setHeader("Content-Type", "application/octet-stream");
        requestHeaders.setHeader("Content-Disposition", "attachment;filename=\"" + mainFileOutputStreamName + "\"");
        requestHeaders.setHeader("Expires", "0");
        requestHeaders.setHeader("Cache-Control", "must-revalidate");
        requestHeaders.setHeader("Pragma", "public");
        requestHeaders.setHeader("Content-Length", Long.toString(totalAttachmentSize));
    }
}
