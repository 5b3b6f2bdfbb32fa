/*
 * Tests the category configuration servlet and its page action. table() reads the configuration
 * table through GET initTableValues, so each add, update and delete sent by POST is checked by
 * reading the table back. The second test checks the page over HTTP without a licence. It then
 * runs the licensed action with a request that answers only projectKey, and renders its Velocity
 * template.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.valnovia.jira.jax.servlet.JamTestSupport;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Runner;
import standin.VelocityRenderer;

public class JamAttachmentCategoryConfigTest extends JamTestSupport {

    /**
     * A new servlet instance is made for each request.
     */
    private static JamAttachmentCategoryConfig_Servlet servlet() throws Exception {
        return (JamAttachmentCategoryConfig_Servlet) Runner.create(JamAttachmentCategoryConfig_Servlet.class.getName());
    }

    /** attCatName -> its row of the configuration table. */
    private static Map<String, JSONObject> table(String projectKey) throws Exception {
        // attConfigTableData is a string holding a JSON array whose items are themselves JSON
        // strings, so each item is parsed twice. The project's config goes in under "config",
        // which would overwrite a category of that name.
        JSONObject answer = new JSONObject(call(servlet(), "GET", new Call().param("request", "initTableValues").param("projectKey", projectKey)).text());
        Map<String, JSONObject> rows = new HashMap<>();
        JSONArray table = new JSONArray(answer.getString("attConfigTableData"));
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = new JSONObject(table.getString(i));
            rows.put(row.getString("attCatName"), row);
        }
        rows.put("config", new JSONObject(answer.getString("attchCatConfig")));
        return rows;
    }

    private static String selected(JSONObject row, String key) throws Exception {
        // attCatResults is also a JSON string; key picks a list such as selectedIssueTypes out of
        // it.
        return new JSONObject(row.getString("attCatResults")).getString(key);
    }

    @Test
    public void configuresTheCategoriesOfAProject() throws Exception {
        // Before any add, the table already has Uncategorized marked as the default.
        assertEquals(1, table("ALPHA").get("Uncategorized").getInt("isDefault"));
        Call add = call(servlet(), "POST", new Call().param("actionType", "add").param("attCatName", "Specs").param("color", "#ff0000")
                .param("projectKey", "ALPHA").param("issueTypes", "1").param("selectedRestrictedFor", "[\"jira-users@1\"]"));
        // The add's answer carries the new category as a JSON string under newAttachCat.
        assertEquals("Specs", new JSONObject(new JSONObject(add.text()).getString("newAttachCat")).getString("attCatName"));
        call(servlet(), "POST", new Call().param("actionType", "add").param("attCatName", "Designs").param("projectKey", "ALPHA").param("issueTypes", "2"));
        JSONObject specs = table("ALPHA").get("Specs");
        assertEquals("[\"1\"]", selected(specs, "selectedIssueTypes"));
        assertEquals("[\"jira-users@1\"]", selected(specs, "selectedRestrictedFor"));

        // previousCategoryName finds the category and attCatName renames it. Afterwards Specs is
        // gone, and Specifications holds the new colour, both issue types and no restrictions.
        call(servlet(), "POST", new Call().param("actionType", "update").param("updateType", "attachmentCategory").param("projectKey", "ALPHA")
                .param("previousCategoryName", "Specs").param("attCatName", "Specifications").param("color", "#00ff00").param("isDefault", "0")
                .param("selectedIssueTypes", "1", "2").param("selectedRestrictedFor", "[]"));
        Map<String, JSONObject> table = table("ALPHA");
        assertTrue(!table.containsKey("Specs"));
        assertEquals("#00ff00", table.get("Specifications").getString("color"));
        assertEquals("[\"1\",\"2\"]", selected(table.get("Specifications"), "selectedIssueTypes"));
        assertEquals("[]", selected(table.get("Specifications"), "selectedRestrictedFor"));

        // The restrictedParties update changes the project's config rather than a category:
        // isEnabled becomes "0" and the restriction list is replaced.
        call(servlet(), "POST", new Call().param("actionType", "update").param("updateType", "restrictedParties").param("projectKey", "ALPHA")
                .param("isEnabled", "0").param("selectedRestrictedFor", "[\"10001@3\"]"));
        JSONObject config = table("ALPHA").get("config");
        assertEquals("0", config.getString("isEnabled"));
        assertEquals("[\"10001@3\"]", config.getString("selectedRestrictedFor"));

        // a category holding an attachment is refused; an empty one goes
        IAttachmentCategory specifications = new AttachmentCategory(ComponentAccessor.getComponent(ActiveObjects.class))
                .findAttachmentCategoryByNameForProjectKey("ALPHA", "Specifications");
        // Attachment 10200 on issue 10100 of project 10000 is put in Specifications, so the delete
        // below finds the category in use.
        new CategorizedAttachments(ComponentAccessor.getComponent(ActiveObjects.class)).createCategorizedAttachment(specifications, 10000, 10100, 10200, "notes.txt");
        Call refused = call(servlet(), "POST", new Call().param("actionType", "delete").param("projectKey", "ALPHA")
                .param("attCatId", String.valueOf(specifications.getID())).param("attCatName", "Specifications"));
        // The refusal comes back as status 403, and Specifications stays in the table.
        assertEquals(403, refused.status);
        String designsId = String.valueOf(table("ALPHA").get("Designs").getInt("attCatId"));
        // Designs holds no attachment, so its delete answers 200 and it leaves the table.
        assertEquals(200, call(servlet(), "POST", new Call().param("actionType", "delete").param("projectKey", "ALPHA").param("attCatId", designsId).param("attCatName", "Designs")).status);
        table = table("ALPHA");
        assertTrue(table.containsKey("Specifications") && !table.containsKey("Designs"));
    }

    @Test
    public void configurationPageShowsItsViewForTheProject() throws Exception {
        // Over HTTP without a licence, the page answers with the licence notice.
        assertTrue(http("GET", "/secure/JamAttachmentCategoryConfig.jspa?projectKey=BETA", null, "admin", 200).contains("Licence required"));
        // The proxy answers getParameter("projectKey") with BETA and returns null otherwise.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "projectKey".equals(args[0]) ? "BETA" : null);
        // Only this request supplies BETA, which the rendered page must show. The request is
        // cleared in finally so it does not outlive this test.
        ExecutingHttpRequest.set(request);
        try {
            JamAttachmentCategoryConfigAction action = licensed(JamAttachmentCategoryConfigAction.class);
            assertEquals("success", action.execute());
            Map<String, Object> context = new HashMap<>();
            context.put("action", action);
            // The template sees the action under the name "action" put in the context.
            String page = VelocityRenderer.renderToString("/templates/actions/attachment-category-config.vm", context);
            assertTrue(page, page.contains("(BETA)"));
            // The table URL is HTML-escaped in the page, so its ampersand appears as &amp;.
            assertTrue(page.contains("initTableValues&amp;projectKey=BETA"));
        } finally {
            ExecutingHttpRequest.set(null);
        }
    }
}
