/*
 * Exercises the issue panel that groups an issue's attachments by category and chains uploads of
 * the same name into versions. Each test makes a fresh ALPHA issue through the host's REST paths,
 * uploads files, and calls the panel servlet once before moving, breaking out, deleting or
 * reordering through the plug-in's servlets. The panel's JSON is then read back, and the shown
 * helper flattens it into category name to "id:version" text so a whole chain is checked in one
 * assertion. Categories are created once for the class, so every test shares them and passes their
 * ids as literals.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.valnovia.jira.jax.servlet.JamTestSupport;
import com.valnovia.jira.jax.servlet.Servlet_BreakAttachmentVersion;
import com.valnovia.jira.jax.servlet.attachmentCategory.config.JamAttachmentCategoryConfig_Servlet;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.attachmentCategory.userSettings.categoryFilter.Servlet_CategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.userSettings.categorySorting.Servlet_CategorySorting;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.AttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentsVersions.WebServlet_AttachmentsVersions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.HostData;
import standin.Runner;
import standin.VelocityRenderer;

public class IssueAttachmentCategoryPanelTest extends JamTestSupport {

    private static ActiveObjects ao() {
        return ComponentAccessor.getComponent(ActiveObjects.class);
    }

    private static HttpServlet module(Class<?> type) throws Exception {
        return (HttpServlet) Runner.create(type.getName());
    }

    /** ALPHA gets the categories Specs (id 2) and Designs (id 3) next to Uncategorized (id 1). */
    @BeforeClass
    public static void categories() throws Exception {
        // Uncategorized comes from initTableValues, so it exists before Specs and Designs are
        // added; the loop order decides which of the two is created first.
        call(module(JamAttachmentCategoryConfig_Servlet.class), "GET", new Call().param("request", "initTableValues").param("projectKey", "ALPHA"));
        for (String name : new String[] {"Specs", "Designs"}) {
            // Issue types 1 and 2 are sent as two values of one parameter; new issues in this
            // class use type 1.
            call(module(JamAttachmentCategoryConfig_Servlet.class), "POST", new Call().param("actionType", "add").param("attCatName", name)
                    .param("projectKey", "ALPHA").param("issueTypes", "1", "2"));
        }
    }

    /** A new ALPHA issue: its id and key. */
    private static String[] newIssue() throws Exception {
        // Runs as admin and expects 201; the id is used for uploads and row lookups, the key for
        // panel calls.
        JSONObject issue = new JSONObject(http("POST", "/rest/api/2/issue?project=ALPHA&issuetype=1&summary=panel", null, "admin", 201));
        return new String[] {issue.getString("id"), issue.getString("key")};
    }

    private static long upload(String issueId, String name, String content) throws Exception {
        // size is the content's character count, which matches the byte count for the
        // single-character ASCII contents used here; the new attachment's id is read from the 201
        // response.
        return new JSONObject(http("POST", "/rest/internal/1.0/AttachTemporaryFile?filename=" + name + "&size=" + content.length() + "&issueId=" + issueId,
                content.getBytes(), "admin", 201)).getLong("id");
    }

    private static JSONObject panel(String issueKey) throws Exception {
        // Tests call this once after uploading and before touching rows, then again to read the
        // result of each step.
        return new JSONObject(call(licensed(JamIssueAttachmentCategory_Servlet.class), "GET", new Call().param("projectKey", "ALPHA").param("issueKey", issueKey)).text());
    }

    /** categoryName -> "attachmentId:versionDisplayName ..." in the panel's order of the category's attachments. */
    private static Map<String, String> shown(JSONObject panel) throws Exception {
        // LinkedHashMap keeps categories in the order the panel lists them.
        Map<String, String> shown = new LinkedHashMap<>();
        for (Object item : panel.getJSONArray("categoriesName")) {
            JSONObject category = (JSONObject) item;
            StringBuilder attachments = new StringBuilder();
            for (Object a : category.getJSONArray("categorizedAtt")) {
                // opt gives null when an entry has no versionDisplayName, so such an attachment
                // shows as "id:null".
                attachments.append(((JSONObject) a).get("attachmentId")).append(':').append(((JSONObject) a).opt("versionDisplayName")).append(' ');
            }
            // A category with no attachments maps to an empty string after trim.
            shown.put(category.getString("categoryName"), attachments.toString().trim());
        }
        return shown;
    }

    private static JSONObject category(JSONObject panel, String name) throws Exception {
        for (Object item : panel.getJSONArray("categoriesName")) {
            if (name.equals(((JSONObject) item).getString("categoryName"))) {
                return (JSONObject) item;
            }
        }
        // null when no category has that name, so a misspelt name fails later with a
        // NullPointerException.
        return null;
    }

    /** Deletes the attachment through the panel's delete, as a user picks it in the category. */
    private static Call delete(String issueKey, long attachmentId, String name) throws Exception {
        // The array's only element is a JSON string holding the selection object, so the servlet
        // has to parse twice; categoryId is fixed at 1, Uncategorized.
        String selected = "[" + JSONObject.quote("{\"attachmentId\":\"" + attachmentId + "\",\"attachmentName\":\"" + name + "\",\"categoryId\":\"1\",\"projectKey\":\"ALPHA\",\"issueKey\":\"" + issueKey + "\"}") + "]";
        return call(module(JamDeleteIssueAttachment_Servlet.class), "POST", new Call().param("selectedAttachments", selected));
    }

    /** Breaks the attachment's row out of its version chain. */
    private static void breakOut(String issueId, long attachmentId) throws Exception {
        // 10000 is the project value used for ALPHA throughout this class; the row's id is what
        // the break servlet needs next to the attachment id.
        ICategorizedAttach row = new CategorizedAttachments(ao()).findCategorizedAttachmentBy(10000, Long.valueOf(issueId), attachmentId);
        call(module(Servlet_BreakAttachmentVersion.class), "POST", new Call().param("attachmentId", String.valueOf(attachmentId)).param("categorizedId", String.valueOf(row.getID())));
    }

    private static String move(long attachmentId, String name, int from, int to) {
        // withChildrens "1" makes the attachment's version chain go with it; the attachment list
        // is quoted JSON inside a quoted object inside an array, three levels of string nesting.
        // For example move(v3, "spec.txt", 1, 2) moves v3 from Uncategorized to Specs.
        String attachment = JSONObject.quote("{\"preCategoryId\":" + from + ",\"attachmentId\":" + attachmentId + ",\"attachmentName\":\"" + name + "\",\"withChildrens\":\"1\"}");
        return "[" + JSONObject.quote("{\"categoryId\":" + from + ",\"newCategoryId\":" + to + ",\"categorizedAttachments\":" + JSONObject.quote("[" + attachment + "]") + "}") + "]";
    }

    @Test
    public void issuePageRendersThePanelAndUploadsLandInTheDefaultCategory() throws Exception {
        // Over HTTP the browse page has no licence and shows the licence message; the provider
        // below is driven directly instead.
        assertTrue(http("GET", "/browse/ALPHA-2", null, "admin", 200).contains("no valid licence"));
        IssueAttachmentsCategoryPanel provider = licensed(IssueAttachmentsCategoryPanel.class);
        @SuppressWarnings({"unchecked", "rawtypes"})
        Map<String, Object> context = (Map) provider.getContextMap(null, new JiraHelper(null, null,
                Collections.singletonMap("issue", HostData.get().issueByKey("ALPHA-2", true))));
        // The context comes from a JiraHelper whose context map holds ALPHA-2 under the key
        // "issue", rendered with the panel's template.
        String html = VelocityRenderer.renderToString("templates/panels/issue-attachments-category-panel.vm", context);
        // The rendered panel must point its content request at the servlet with this project and
        // issue; & appears HTML-escaped.
        assertTrue(html, html.contains("jamIssueAttachmentCategory?projectKey=ALPHA&amp;issueKey=ALPHA-2"));

        String[] issue = newIssue();
        long first = upload(issue[0], "plan.txt", "one");
        long second = upload(issue[0], "plan.txt", "two");
        JSONObject panel = panel(issue[1]);
        // Two uploads with the same name form one chain: the first is Version 1, the second
        // Version 2 (Latest), both in Uncategorized.
        assertEquals(first + ":Version 1 " + second + ":Version 2 (Latest)", shown(panel).get("Uncategorized"));
        assertEquals("", shown(panel).get("Specs"));
        // An empty category is still listed, with view permission for admin.
        assertTrue(category(panel, "Specs").getBoolean("hasCategoryViewPermission"));
        // versioning maps the latest attachment's id to an array of its older versions.
        assertEquals(first, panel.getJSONObject("versioning").getJSONArray(String.valueOf(second)).getJSONObject(0).getLong("attachmentId"));
        // the older version is listed as a child, not as a father
        JSONObject listed = category(panel, "Uncategorized").getJSONArray("categorizedAtt").getJSONObject(0);
        // The listed entry holds an array under the key named by its own fatherId value, and the
        // older version there carries isFather 0.
        assertEquals(0, listed.getJSONArray(listed.getString("fatherId")).getJSONObject(0).getInt("isFather"));
        assertEquals(0, panel.getJSONObject("versioning").getJSONArray(String.valueOf(second)).getJSONObject(0).getInt("isFather"));
    }

    @Test
    public void moveTakesTheWholeChainAndKeepsTheLatestOnTop() throws Exception {
        String[] issue = newIssue();
        long v1 = upload(issue[0], "spec.txt", "1");
        long v2 = upload(issue[0], "spec.txt", "2");
        long v3 = upload(issue[0], "spec.txt", "3");
        long other = upload(issue[0], "other.txt", "o");
        panel(issue[1]);
        // Moving the latest version v3 with its children takes v1 and v2 along; other.txt is a
        // chain of its own and stays.
        call(licensed(JamIssueAttachmentCategory_Servlet.class), "POST", new Call().param("attachmentsJsonArray", move(v3, "spec.txt", 1, 2)).param("issueKey", issue[1]));
        Map<String, String> shown = shown(panel(issue[1]));
        assertEquals(v1 + ":Version 1 " + v2 + ":Version 2 " + v3 + ":Version 3 (Latest)", shown.get("Specs"));
        assertEquals(other + ":Version 1 (Latest)", shown.get("Uncategorized"));
        // Four rows across categories 1 and 2 for four uploads, so the move relocated rows rather
        // than copying them.
        assertEquals(4, new CategorizedAttachments(ao()).findCategorizedAttachmentsBy(1, 10000, Long.valueOf(issue[0])).length
                + new CategorizedAttachments(ao()).findCategorizedAttachmentsBy(2, 10000, Long.valueOf(issue[0])).length);
    }

    /** A chain moved away and back leaves the version broken out of it where it stands, out of the chain. */
    @Test
    public void aChainMovedAwayAndBackLeavesItsBrokenOutVersionOut() throws Exception {
        String[] issue = newIssue();
        long v1 = upload(issue[0], "draft.txt", "1");
        long v2 = upload(issue[0], "draft.txt", "2");
        long v3 = upload(issue[0], "draft.txt", "3");
        panel(issue[1]);
        // v3 is broken out before the chain is moved through v2, so the moves leave it behind.
        breakOut(issue[0], v3);
        call(licensed(JamIssueAttachmentCategory_Servlet.class), "POST", new Call().param("attachmentsJsonArray", move(v2, "draft.txt", 1, 2)).param("issueKey", issue[1]));
        // v3 stands alone as Version 1 without (Latest) and is all that is left in Uncategorized.
        assertEquals(v3 + ":Version 1", shown(panel(issue[1])).get("Uncategorized"));
        call(licensed(JamIssueAttachmentCategory_Servlet.class), "POST", new Call().param("attachmentsJsonArray", move(v2, "draft.txt", 2, 1)).param("issueKey", issue[1]));
        // On the way back v1 and v2 rejoin Uncategorized with v2 as Latest again, while v3 keeps
        // its own Version 1 instead of rejoining the chain.
        assertEquals(v1 + ":Version 1 " + v2 + ":Version 2 (Latest) " + v3 + ":Version 1", shown(panel(issue[1])).get("Uncategorized"));
    }

    @Test
    public void moveWithNobodyLoggedInIsRefused() throws Exception {
        String[] issue = newIssue();
        long memo = upload(issue[0], "memo.txt", "m");
        panel(issue[1]);
        // login(null) drops the current user; finally restores admin so later tests don't run
        // anonymously.
        login(null);
        Call refused;
        try {
            refused = call(licensed(JamIssueAttachmentCategory_Servlet.class), "POST", new Call().param("attachmentsJsonArray", move(memo, "memo.txt", 1, 2)).param("issueKey", issue[1]));
        } finally {
            login("admin");
        }
        // The anonymous move answers 401 and the memo stays in Uncategorized.
        assertEquals(401, refused.status);
        assertEquals(memo + ":Version 1 (Latest)", shown(panel(issue[1])).get("Uncategorized"));
    }

    @Test
    public void deleteFromThePanelRemovesRowAndItsShareOfTheCounterAndNamesWhatItCouldNotDelete() throws Exception {
        String[] issue = newIssue();
        long small = upload(issue[0], "small.txt", "abc");
        long big = upload(issue[0], "big.txt", "0123456789");
        panel(issue[1]);
        AttachmentCounter counter = new AttachmentCounter(ao());
        // The issue's counter holds the byte total of both uploads: 3 + 10 = 13.
        assertEquals(13, counter.getAttachmentsSize(issue[1]));
        Call deleted = delete(issue[1], small, "small.txt");
        // An empty message means nothing failed to delete.
        assertEquals("", new JSONObject(deleted.text()).getString("message"));
        assertEquals(null, HostData.get().attachment(small));
        assertEquals(null, new CategorizedAttachments(ao()).findCategorizedAttachmentBy(1, 10000, Long.valueOf(issue[0]), small));
        // The delete takes its share off the counter: 2 - 1 = 1 file and 13 - 3 = 10 bytes.
        assertEquals(1, counter.getAttachmentsCount(issue[1]));
        assertEquals(10, counter.getAttachmentsSize(issue[1]));

        login("bob");
        try {
            // bob's delete fails and the response names the file it could not delete; the
            // attachment is still there afterwards.
            assertTrue(delete(issue[1], big, "big.txt").text().contains("big.txt"));
        } finally {
            login("admin");
        }
        assertTrue(HostData.get().attachment(big) != null);
    }

    @Test
    public void eachUserKeepsItsOwnCategoryOrderAndFilter() throws Exception {
        String[] issue = newIssue();
        panel(issue[1]);
        // Sorting takes pairs of category id and new index: Designs (3) to index 0, Uncategorized
        // (1) to index 2.
        call(module(Servlet_CategorySorting.class), "POST", new Call().param("issueKey", issue[1]).param("categoriesSortableJsonArray",
                "[" + JSONObject.quote("{\"categoryId\":3,\"newCategoryIndex\":0}") + "," + JSONObject.quote("{\"categoryId\":1,\"newCategoryIndex\":2}") + "]"));
        // isChecked 0 unticks Designs in admin's filter.
        call(module(Servlet_CategoryFilter.class), "POST", new Call().param("issueKey", issue[1]).param("categoryId", "3")
                .param("categoryFilterJsonArray", "[" + JSONObject.quote("{\"categoryId\":3,\"isChecked\":0}") + "]"));
        JSONObject panel = panel(issue[1]);
        assertEquals(0, category(panel, "Designs").getInt("categoryIndex"));
        assertEquals(2, category(panel, "Uncategorized").getInt("categoryIndex"));
        assertEquals(0, category(panel, "Designs").getInt("isCategoryChecked"));
        // Specs was not in the filter request and stays checked as 1.
        assertEquals(1, category(panel, "Specs").getInt("isCategoryChecked"));

        login("alice");
        try {
            JSONObject alices = panel(issue[1]);
            // alice still sees Designs at index 2 and checked, so order and filter are kept per
            // user.
            assertEquals(2, category(alices, "Designs").getInt("categoryIndex"));
            assertEquals(1, category(alices, "Designs").getInt("isCategoryChecked"));
        } finally {
            login("admin");
        }
    }

    @Test
    public void versioningIsSwitchedPerProjectAndAVersionCanBeBrokenOut() throws Exception {
        String[] issue = newIssue();
        long v1 = upload(issue[0], "draft.txt", "1");
        long v2 = upload(issue[0], "draft.txt", "2");
        long v3 = upload(issue[0], "draft.txt", "3");
        panel(issue[1]);
        // The row is read before breaking out so it can be looked up again by id afterwards.
        ICategorizedAttach middle = new CategorizedAttachments(ao()).findCategorizedAttachmentBy(10000, Long.valueOf(issue[0]), v2);
        breakOut(issue[0], v2);
        JSONObject panel = panel(issue[1]);
        // Breaking out the middle version renumbers the rest: v1 stays Version 1, v3 drops to
        // Version 2 (Latest), and v2 gets its own Version 1.
        assertEquals(v1 + ":Version 1 " + v2 + ":Version 1 " + v3 + ":Version 2 (Latest)", shown(panel).get("Uncategorized"));
        // The broken-out row is marked with isBrokenVersion 1.
        assertEquals(1, new CategorizedAttachments(ao()).findCategorizedAttachmentById(middle.getID()).getIsBrokenVersion());

        WebServlet_AttachmentsVersions versions = licensed(WebServlet_AttachmentsVersions.class);
        // isEnabled 0 switches versioning off for ALPHA only; BETA still reads 1, and finally
        // switches ALPHA back since other tests share it.
        call(versions, "POST", new Call().param("projectKey", "ALPHA").param("isEnabled", "0"));
        try {
            assertEquals(0, new JSONObject(call(versions, "GET", new Call().param("projectKey", "ALPHA")).text()).getInt("isEnabled"));
            panel = panel(issue[1]);
            assertEquals(0, panel.getInt("isVersioningEnabled"));
            // With versioning off the panel leaves out the versioning map.
            assertFalse(panel.has("versioning"));
            assertEquals(1, new JSONObject(call(versions, "GET", new Call().param("projectKey", "BETA")).text()).getInt("isEnabled"));
        } finally {
            call(versions, "POST", new Call().param("projectKey", "ALPHA").param("isEnabled", "1"));
        }
    }

    @Test
    public void aChainKeepsOneRootWhileVersionsAreBrokenOutAndDeleted() throws Exception {
        String[] issue = newIssue();
        long v1 = upload(issue[0], "notes.txt", "1");
        long v2 = upload(issue[0], "notes.txt", "2");
        long v3 = upload(issue[0], "notes.txt", "3");
        long v4 = upload(issue[0], "notes.txt", "4");
        panel(issue[1]);
        // Breaking out the oldest v1 leaves v2 to v4 numbered 1 to 3 in one chain.
        breakOut(issue[0], v1);
        assertEquals(v1 + ":Version 1 " + v2 + ":Version 1 " + v3 + ":Version 2 " + v4 + ":Version 3 (Latest)", shown(panel(issue[1])).get("Uncategorized"));
        // the broken-out version goes alone
        delete(issue[1], v1, "notes.txt");
        assertEquals(v2 + ":Version 1 " + v3 + ":Version 2 " + v4 + ":Version 3 (Latest)", shown(panel(issue[1])).get("Uncategorized"));
        // breaking out the latest hands the chain to the version before it
        breakOut(issue[0], v4);
        assertEquals(v2 + ":Version 1 " + v3 + ":Version 2 (Latest) " + v4 + ":Version 1", shown(panel(issue[1])).get("Uncategorized"));
        // parentId holds the attachment id of the chain's latest version, so v2 now points at v3.
        assertEquals(v3, new CategorizedAttachments(ao()).findCategorizedAttachmentBy(10000, Long.valueOf(issue[0]), v2).getParentId());
        delete(issue[1], v2, "notes.txt");
        // Deleting the root v2 leaves v3 alone as Version 1 (Latest), still apart from v4.
        assertEquals(v3 + ":Version 1 (Latest) " + v4 + ":Version 1", shown(panel(issue[1])).get("Uncategorized"));
    }

    @Test
    public void newRowsInACategoryGetTheirVersionNumbers() throws Exception {
        // Category 2 is Specs, created in the class setup.
        IAttachmentCategory specs = new AttachmentCategory(ao()).findAttachmentCategory(2);
        CategorizedAttachments rows = new CategorizedAttachments(ao());
        ICategorizedAttach older = rows.createOrUpdateCategorizedAttachment(specs, 10000, 10101, 10202, "report.csv", 0);
        // Same name, category and issue with a new attachment id, so the second row joins the
        // first one's chain.
        ICategorizedAttach newer = rows.createOrUpdateCategorizedAttachment(specs, 10000, 10101, 10299, "report.csv", 0);
        assertEquals("Version 2 (Latest)", rows.findCategorizedAttachmentById(newer.getID()).getVersionDisplayName());
        // The newest row is the chain's top, with parentId 0.
        assertEquals(0, rows.findCategorizedAttachmentById(newer.getID()).getParentId());
        assertEquals("Version 1", rows.findCategorizedAttachmentById(older.getID()).getVersionDisplayName());
        // The older row points at the newer attachment's id, 10299.
        assertEquals(10299, rows.findCategorizedAttachmentById(older.getID()).getParentId());
    }
}
