package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issueview.IssueView;
import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParams;
import com.atlassian.jira.plugin.searchrequestview.RequestHeaders;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamAttachmentExtraction;
import com.valnovia.jira.jax.servlet.JiraUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Issue view that sets up attachment extraction for the issue's project and answers its zip with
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
    private long zipSize = 0;

    private String content = null;

    /**
     * Creates a new extraction on every call, replacing the previous one: zip output, nothing
     * saved to the database, written under the Jira data directory, then read back as the body
     * (one char per byte) and deleted. The content writeHeaders prepared is answered once.
     */
    @Override
    public String getContent(Issue issue, IssueViewRequestParams issueViewRequestParams) {
        if (content != null) {
            String preparedContent = content;
            content = null;
            return preparedContent;
        }
        jamAttachmentExtraction = new JamAttachmentExtraction(ExecutingHttpRequest.get(), null, projectService, null, activeObjects);
        jamAttachmentExtraction.setSelectedProject(issue.getProjectObject());
        jamAttachmentExtraction.setSaveInDataBase(false);
        jamAttachmentExtraction.setAsZipFile(true);
        jamAttachmentExtraction.setAsFileOutputStream(false);
        jamAttachmentExtraction.setBackupDirectory(JiraUtils.getHomeDownloadDirectory());
        final File[] zipFile = new File[1];
        jamAttachmentExtraction.extract(fileStreams -> zipFile[0] = new File(fileStreams.getFullMainFileOutputStreamName()), true, false);
        try {
            byte[] zipBytes = Files.readAllBytes(zipFile[0].toPath());
            Files.delete(zipFile[0].toPath());
            mainFileOutputStreamName = zipFile[0].getName();
            zipSize = zipBytes.length;
            return new String(zipBytes, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return "";
    }

    @Override
    public String getBody(Issue issue, IssueViewRequestParams issueViewRequestParams) {
        return getContent(issue, issueViewRequestParams);
    }

    /**
     * Expires 0 and must-revalidate tell caches to fetch again. The host writes the headers before
     * it asks for the content, so the zip is built here and its file name and length are set.
     */
    @Override
    public void writeHeaders(final Issue issue, final RequestHeaders requestHeaders, final IssueViewRequestParams issueViewRequestParams) {
        content = null;
        content = getContent(issue, issueViewRequestParams);
        requestHeaders.setHeader("Content-Description", "File Transfer");
        requestHeaders.setHeader("Content-Type", "application/octet-stream");
        requestHeaders.setHeader("Content-Disposition", "attachment;filename=\"" + mainFileOutputStreamName + "\"");
        requestHeaders.setHeader("Expires", "0");
        requestHeaders.setHeader("Cache-Control", "must-revalidate");
        requestHeaders.setHeader("Pragma", "public");
        requestHeaders.setHeader("Content-Length", Long.toString(zipSize));
    }
}
