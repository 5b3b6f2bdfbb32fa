/*
 * Serves the JSON project list on GET and, on POST, deletes every attachment in the project named
 * by "projectKey". For each issue id of the project, each attachment found is removed in two
 * steps: first the project's category config is loaded and a deletion runs for each
 * categorized-attachment row under each category of that config, then the attachment itself is
 * deleted by id. A fresh AttachmentCategoryConfig is created and disposed for each attachment.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategoryConfig;
import com.valnovia.jira.jax.servlet.utilities.JiraToJson;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class Servlet_Project extends HttpServlet {

    private static final String KEY_PROJECT_KEY = "projectKey";

    private ActiveObjects activeObjects;

    public Servlet_Project(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {

            // The false argument picks a variant of the project list; a null result leaves the
            // response empty.
            JSONArray projectsJsonArray = JiraToJson.newProjectsJsonArray(false);
            if (projectsJsonArray != null) {

                PrintWriter printWriter = resp.getWriter();
                printWriter.append(projectsJsonArray.toString());
                printWriter.flush();
                printWriter.close();
            }
        } catch (Exception e) {

            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Any failure, such as an unknown key, simply stops the work and is logged; no response body
     * is written in any case.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String projectKey = req.getParameter(KEY_PROJECT_KEY);

            if (Utilities.isStringValid(projectKey)) {

                // Nothing is deleted unless the key resolves to a project.
                Project project = JamUtils.findProjectByKey(projectKey);

                if (project != null) {

                    IssueManager issueManager = ComponentAccessor.getIssueManager();
                    // Issue ids come from Jira's IssueManager, and each issue is then loaded one
                    // at a time below.
                    Collection<Long> issueIds = issueManager.getIssueIdsForProject(project.getId());

                    if (issueIds != null) {

                        AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();

                        for (Long issueId : issueIds) {

                            // Ids whose issue can no longer be found are skipped.
                            Issue issue = JamUtils.findIssueById(issueId);

                            if (issue != null)
                            {
                                // Both a null list and a null element are skipped, so the loop
                                // only ever handles real attachments.
                                List<Attachment> attachmentsList = attachmentManager.getAttachments(issue);
                                Iterator<Attachment> attachmentItr = attachmentsList != null ? attachmentsList.iterator() : null;

                                if (attachmentItr != null) {

                                    while (attachmentItr.hasNext()) {

                                        Attachment attachment = attachmentItr.next();

                                        if (attachment != null) {

                                            // The config is looked up by project key and not by
                                            // attachment, so every attachment in the project
                                            // repeats the same category walk.
                                            AttachmentCategoryConfig attachmentCategoryConfig = new AttachmentCategoryConfig(activeObjects);
                                            IAttachCatConfig iAttachCatConfig = attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(projectKey);

                                            // A project without a category config skips straight
                                            // to deleting the attachment itself.
                                            IAttachmentCategory[] attachmentCategoriesArray = (iAttachCatConfig != null ? iAttachCatConfig.getAttachmentCategoryArray() : null);
                                            if (attachmentCategoriesArray != null) {

                                                for (IAttachmentCategory attachmentCategory : attachmentCategoriesArray) {

                                                    // Each category holds its own rows, and each row
                                                    // names an attachment id, name and issue id.
                                                    ICategorizedAttach[] categorizedAttachsArray = attachmentCategory.getICategorizedAttachments();
                                                    if (categorizedAttachsArray != null) {

                                                        for (ICategorizedAttach iCategorizedAttach : categorizedAttachsArray) {

                                                            Issue categorizedIssue = JamUtils.findIssueById(iCategorizedAttach.getIssueId());

                                                            // a row whose issue is gone has no attachment left to delete
                                                            if (categorizedIssue != null) {
                                                                // Ids are passed as strings, built by concatenating
                                                                // with an empty string, together with the category
                                                                // id, project key and issue key.
                                                                attachmentCategoryConfig.deleteAttachment(
                                                                        iCategorizedAttach.getAttachmentId() + "",
                                                                        iCategorizedAttach.getAttachmentName(),
                                                                        attachmentCategory.getID() + "",
                                                                        projectKey,
                                                                        categorizedIssue.getKey()
                                                                );
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // after the category rows, which are only removed while their attachment exists
                                            JamUtils.deleteAttachmentById(attachment.getId());

                                            // The helper is disposed once per attachment, after
                                            // both deletions, so the next attachment gets a new
                                            // one.
                                            if (attachmentCategoryConfig != null) {
                                                attachmentCategoryConfig.dispose();
                                                attachmentCategoryConfig = null;
                                            }

                                            attachmentCategoriesArray = null;
                                            iAttachCatConfig = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e){
            // An exception partway through leaves the attachments already deleted in place, and
            // the remaining ones untouched.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
}
