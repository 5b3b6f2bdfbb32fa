/*
 * Checks that the plugin keeps its category data in step with Jira. Deleting an attachment,
 * changing an issue's type, deleting a project and starting up each remove or move the matching
 * ActiveObjects rows. categorized() runs once before the tests: it sets up categories through the
 * config servlet and categorized rows through the issue panel servlet. Every test then reads the
 * store afresh through ao() and rows(). Project id 10000 is ALPHA and 10001 is BETA, and rows are
 * looked up by project, issue and attachment id.
 */
package com.valnovia.jira.jax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.valnovia.jira.jax.servlet.attachmentCategory.config.JamAttachmentCategoryConfig_Servlet;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttCatIssueType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategoryConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.object.UserCategorySettings;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Runner;

public class ListenersTest extends JamTestSupport {

    /**
     * Each call fetches the ActiveObjects component anew; no store object is kept in a field
     * between tests.
     */
    private static ActiveObjects ao() {
        return ComponentAccessor.getComponent(ActiveObjects.class);
    }

    private static CategorizedAttachments rows() {
        return new CategorizedAttachments(ao());
    }

    /** Both projects get their categories, a Specs category each, and a categorized row for every attachment. */
    @BeforeClass
    public static void categorized() throws Exception {
        // Each project's table is requested before Specs is added to it, and Specs is linked to
        // issue type 1 only. After this setup each project has two categories, Uncategorized and
        // Specs, as the ALPHA counts below assert.
        HttpServlet config = (HttpServlet) Runner.create(JamAttachmentCategoryConfig_Servlet.class.getName());
        for (String key : new String[] {"ALPHA", "BETA"}) {
            call(config, "GET", new Call().param("request", "initTableValues").param("projectKey", key));
            call(config, "POST", new Call().param("actionType", "add").param("attCatName", "Specs").param("projectKey", key).param("issueTypes", "1"));
        }
        HttpServlet panel = licensed(com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel.JamIssueAttachmentCategory_Servlet.class);
        for (String issue : new String[] {"ALPHA-1", "ALPHA-2", "BETA-1", "BETA-2"}) {
            // The project key is the part of the issue key before the dash, so ALPHA-2 gives
            // ALPHA. Opening the panel for each issue leaves a row per attachment in the project's
            // default category, as the BETA count of 3 later shows.
            call(panel, "GET", new Call().param("projectKey", issue.split("-")[0]).param("issueKey", issue));
        }
    }

    /**
     * Flattens a project's category-to-issue-type links into "name:typeId" strings, sorted so the
     * result can be compared as text. Duplicates are kept, so two links to the same type show
     * twice.
     */
    private static List<String> issueTypes(String projectKey) {
        List<String> types = new ArrayList<>();
        for (IAttachmentCategory category : new AttachmentCategory(ao()).getAttachmentCategoriesArray(projectKey)) {
            for (IAttCatIssueType type : category.getIAttachCatIssueTypeArray()) {
                types.add(category.getCategoryName() + ":" + type.getIssueTypeId());
            }
        }
        types.sort(null);
        return types;
    }

    @Test
    public void attachmentDeletedThroughJiraLosesItsCategoryRow() throws Exception {
        // Only attachment 10201's row must go. The row of 10200, on the same issue 10100, must
        // survive, which shows the removal is by attachment and not by issue.
        assertTrue(rows().findCategorizedAttachmentBy(10000, 10100, 10201) != null);
        http("POST", "/rest/api/2/attachment/10201/delete", null, "admin", 204);
        assertNull(rows().findCategorizedAttachmentBy(10000, 10100, 10201));
        assertTrue(rows().findCategorizedAttachmentBy(10000, 10100, 10200) != null);
    }

    @Test
    public void issueTypeChangeMovesTheCategoryLinks() throws Exception {
        assertEquals("[Specs:1, Uncategorized:1, Uncategorized:2]", issueTypes("ALPHA").toString());
        // Before the change ALPHA-2 contributes Uncategorized:2. After moving it to type 1, that
        // link shows as a second Uncategorized:1 rather than disappearing.
        http("POST", "/rest/api/2/issue/ALPHA-2/issuetype?issuetype=1", null, "admin", 204);
        assertEquals("[Specs:1, Uncategorized:1, Uncategorized:1]", issueTypes("ALPHA").toString());
    }

    @Test
    public void deletedProjectLosesThePluginsDataForIt() throws Exception {
        // Before the delete, BETA's default category holds three rows across its two issues, 10102
        // and 10103. The two counts are summed, so how the rows split between the issues does not
        // matter.
        assertEquals(3, rows().findCategorizedAttachmentsBy(new AttachmentCategory(ao()).getDefaultAttachmentCategory("BETA").getID(), 10001, 10102).length
                + rows().findCategorizedAttachmentsBy(new AttachmentCategory(ao()).getDefaultAttachmentCategory("BETA").getID(), 10001, 10103).length);
        http("GET", "/secure/project/DeleteProject.jspa?pid=10001&confirm=true", null, "admin", 200);
        assertNull(new AttachmentCategoryConfig(ao()).findAttachmentCategoryConfigByProjectKey("BETA"));
        assertEquals(0, new AttachmentCategory(ao()).getAttachmentCategoriesArray("BETA").length);
        assertEquals(0, new UserCategorySettings(ao()).findIUserCategorySettings("BETA").length);
        // Every remaining row must belong to ALPHA (id 10000), while ALPHA's config and both of
        // its categories stay.
        for (ICategorizedAttach row : rows().getCategorizedAttachsArray()) {
            assertEquals(10000, row.getProjectId());
        }
        assertTrue(new AttachmentCategoryConfig(ao()).findAttachmentCategoryConfigByProjectKey("ALPHA") != null);
        assertEquals(2, new AttachmentCategory(ao()).getAttachmentCategoriesArray("ALPHA").length);
    }

    @Test
    public void projectDeleteThatJiraRefusesOrCannotFindKeepsTheCategoriesAndGetsJirasAnswer() throws Exception {
        // bob's delete is refused with 403 and ALPHA keeps both categories. An unknown pid answers
        // 404, and the plugin must pass both statuses through unchanged.
        http("GET", "/secure/project/DeleteProject.jspa?pid=10000&confirm=true", null, "bob", 403);
        assertEquals(2, new AttachmentCategory(ao()).getAttachmentCategoriesArray("ALPHA").length);
        http("GET", "/secure/project/DeleteProject.jspa?pid=99999&confirm=true", null, "admin", 404);
    }

    @Test
    public void rowsOfAttachmentsThatNoLongerExistAreRemovedAtStart() throws Exception {
        IAttachmentCategory specs = new AttachmentCategory(ao()).findAttachmentCategoryByNameForProjectKey("ALPHA", "Specs");
        // A row pointing at attachment 99999, which no issue has, is what the start-up cleanup
        // must find and drop.
        ICategorizedAttach ghost = rows().createCategorizedAttachment(specs, 10000, 10100, 99999, "gone.txt");
        // InstallationListener's first timer task, and the cleanup it hands to its thread, run here at once
        Object listener = Runner.create(InstallationListener.class.getName());
        // Anonymous-class constructors are not accessible, so they are opened by reflection. The
        // first class's constructor takes the listener as its enclosing instance, and the nested
        // class's only constructor takes that first instance.
        Constructor<?> task = Class.forName(InstallationListener.class.getName() + "$1").getDeclaredConstructor(InstallationListener.class);
        task.setAccessible(true);
        Constructor<?> cleanup = Class.forName(InstallationListener.class.getName() + "$1$1").getDeclaredConstructors()[0];
        cleanup.setAccessible(true);
        ((Runnable) cleanup.newInstance(task.newInstance(listener))).run();
        assertNull(rows().findCategorizedAttachmentById(ghost.getID()));
        assertTrue(rows().findCategorizedAttachmentBy(10000, 10100, 10200) != null);
    }
}
