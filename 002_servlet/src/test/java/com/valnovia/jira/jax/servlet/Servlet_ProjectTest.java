/*
 * Tests the servlet that lists projects and, on POST with a projectKey, removes every attachment
 * of that project along with its category rows. The test links ALPHA's and BETA's attachments to a
 * Docs category directly through CategorizedAttachments. It then counts attachments through Jira's
 * managers and rows through ActiveObjects.
 */
package com.valnovia.jira.jax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.valnovia.jira.jax.servlet.attachmentCategory.config.JamAttachmentCategoryConfig_Servlet;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;

import javax.servlet.http.HttpServlet;

import net.java.ao.Query;

import org.junit.Test;

import standin.Runner;

public class Servlet_ProjectTest extends JamTestSupport {

    /**
     * Counts the attachments of the issue found by its current key.
     */
    static int attachments(String issueKey) {
        return ComponentAccessor.getAttachmentManager().getAttachments(ComponentAccessor.getIssueManager().getIssueByCurrentKey(issueKey)).size();
    }

    @Test
    public void listsTheProjectsAndRemovesEveryAttachmentOfOneWithItsCategoryRows() throws Exception {
        HttpServlet projects = (HttpServlet) Runner.create(Servlet_Project.class.getName());
        String list = call(projects, "GET", new Call()).text();
        // The project list arrives as JSON inside a string, so its quotes appear escaped with
        // backslashes.
        assertTrue(list, list.contains("\\\"projectKey\\\":\\\"ALPHA\\\"") && list.contains("\\\"projectKey\\\":\\\"BETA\\\""));

        call((HttpServlet) Runner.create(JamAttachmentCategoryConfig_Servlet.class.getName()), "POST", new Call().param("actionType", "add")
                .param("attCatName", "Docs").param("color", "#ff0000").param("projectKey", "ALPHA").param("issueTypes", "1", "2"));
        ActiveObjects ao = ComponentAccessor.getComponent(ActiveObjects.class);
        // Takes the first category row the store returns.
        IAttachmentCategory docs = ao.find(IAttachmentCategory.class, Query.select())[0];
        for (String issueKey : new String[] {"ALPHA-1", "ALPHA-2"}) {
            Issue issue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(issueKey);
            for (Attachment attachment : ComponentAccessor.getAttachmentManager().getAttachments(issue)) {
                // The arguments are the category, the project id (10000 is ALPHA), the issue id,
                // the attachment id and the file name.
                new CategorizedAttachments(ao).createCategorizedAttachment(docs, 10000L, issue.getId(), attachment.getId(), attachment.getFilename());
            }
        }
        // ALPHA-1 and ALPHA-2 hold three attachments between them, hence three rows.
        assertEquals(3, ao.find(ICategorizedAttach.class, Query.select()).length);

        call(projects, "POST", new Call().param("projectKey", "ALPHA"));
        // ALPHA's two issues end with no attachments, while BETA-1 keeps 2 and BETA-2 keeps 1.
        assertEquals("0 0 2 1", attachments("ALPHA-1") + " " + attachments("ALPHA-2") + " " + attachments("BETA-1") + " " + attachments("BETA-2"));
        assertEquals(0, ao.find(ICategorizedAttach.class, Query.select()).length);

        // rows left by an issue deleted in Jira do not stop the removal of the project's other attachments
        call((HttpServlet) Runner.create(JamAttachmentCategoryConfig_Servlet.class.getName()), "POST", new Call().param("actionType", "add")
                .param("attCatName", "Docs").param("color", "#ff0000").param("projectKey", "BETA").param("issueTypes", "1", "2"));
        IAttachmentCategory betaDocs = new AttachmentCategory(ao).findAttachmentCategoryByNameForProjectKey("BETA", "Docs");
        for (String issueKey : new String[] {"BETA-1", "BETA-2"}) {
            Issue issue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(issueKey);
            for (Attachment attachment : ComponentAccessor.getAttachmentManager().getAttachments(issue)) {
                new CategorizedAttachments(ao).createCategorizedAttachment(betaDocs, 10001L, issue.getId(), attachment.getId(), attachment.getFilename());
            }
        }
        // BETA-1 is deleted in Jira, so its rows now point at an issue that no longer exists;
        // BETA-2 must still be emptied.
        http("POST", "/rest/api/2/issue/BETA-1/delete", null, "admin", 204);
        call(projects, "POST", new Call().param("projectKey", "BETA"));
        assertEquals(0, attachments("BETA-2"));
    }
}
