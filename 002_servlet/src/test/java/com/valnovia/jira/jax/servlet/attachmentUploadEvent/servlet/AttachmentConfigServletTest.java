/*
 * Drives the attachment config servlet with form posts and reads back per-project settings keyed
 * by entity type: "1" for count and size limits, "2" for the upload permission and "3" for the
 * extension rule. Each GET answer maps those keys to JSON text that must be parsed a second time.
 * Within a test the calls build on each other: rows that one POST creates are the ones later posts
 * update or delete by id, and later reads list them.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.servlet;

import static org.junit.Assert.assertEquals;

import com.valnovia.jira.jax.servlet.JamTestSupport;

import javax.servlet.http.HttpServlet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Runner;


/** AttachmentConfig_Servlet as the runner builds it: limits, upload permission and extension rule per project. */
public class AttachmentConfigServletTest extends JamTestSupport {

    static JSONObject send(String method, String... nameValues) throws Exception {
        String text = send(AttachmentConfig_Servlet.class, method, nameValues);
        // An answer without a body becomes an empty object, so callers can still parse it; a
        // creating POST answers the new row's id.
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    @Test
    public void limitsAreCreatedUpdatedListedAndDeleted() throws Exception {
        int alpha = send("POST", "projectKey", "ALPHA", "entityType", "1", "maxNumOfAttach", "3", "maxSizeOfAttach", "1.5", "isEnabled", "true").getInt("id");
        int beta = send("POST", "projectKey", "BETA", "entityType", "1", "maxNumOfAttach", "5", "maxSizeOfAttach", "2").getInt("id");
        // Carrying the id updates ALPHA's row in place instead of adding one, so the full listing
        // further down still counts two rows.
        send("POST", "projectKey", "ALPHA", "entityType", "1", "id", String.valueOf(alpha), "maxNumOfAttach", "4", "maxSizeOfAttach", "0.5", "isEnabled", "false");
        JSONObject limits = new JSONObject(send("GET", "projectKey", "ALPHA").getString("1"));
        assertEquals(4, limits.getInt("maxNumOfAttach"));
        assertEquals(0.5, limits.getDouble("maxSizeOfAttach"), 0);
        // isEnabled "false" is stored and answered as 0.
        assertEquals(0, limits.getInt("isEnabled"));
        assertEquals(10000, limits.getLong("projectId"));
        // Without projectKey the answer lists every project's limits under attachConfig, as an
        // array of JSON strings.
        assertEquals(2, new JSONArray(new JSONObject(send("GET").getString("1")).getString("attachConfig")).length());
        send("POST", "actionType", "delete", "entityType", "1", "id", String.valueOf(beta));
        JSONArray all = new JSONArray(new JSONObject(send("GET").getString("1")).getString("attachConfig"));
        assertEquals(1, all.length());
        assertEquals("ALPHA", new JSONObject(all.getString(0)).getString("projectKey"));
    }

    @Test
    public void limitsThatCannotBeSavedAreAnsweredWithAnError() throws Exception {
        // call is used here instead of send because the Call it answers keeps the status code;
        // "1,5" is not a decimal the servlet accepts, so the row is not saved.
        Call call = call((HttpServlet) Runner.create(AttachmentConfig_Servlet.class.getName()), "POST", new Call().param("projectKey", "BETA")
                .param("entityType", "1").param("maxNumOfAttach", "5").param("maxSizeOfAttach", "1,5").param("isEnabled", "true"));
        assertEquals(500, call.status);
        // An empty object under "1" means BETA got no limits row from the failed post.
        assertEquals("{}", send("GET", "projectKey", "BETA").getString("1"));
    }

    @Test
    public void extensionRuleKeepsTheIsEnabledItIsGiven() throws Exception {
        send("POST", "projectKey", "BETA", "entityType", "3", "extensions", "exe, bat", "isWhiteList", "false", "isEnabled", "false", "errorMessage", "No programs");
        JSONObject rule = new JSONObject(send("GET", "projectKey", "BETA").getString("3"));
        assertEquals(0, rule.getInt("isEnabled"));
        assertEquals("exe, bat", rule.getString("extensions"));
        // A second rule for the same project without an id replaces the first: the read that
        // follows sees only the new values.
        send("POST", "projectKey", "BETA", "entityType", "3", "extensions", "exe", "isWhiteList", "true", "isEnabled", "true", "errorMessage", "Only programs");
        rule = new JSONObject(send("GET", "projectKey", "BETA").getString("3"));
        assertEquals(1, rule.getInt("isEnabled"));
        assertEquals(1, rule.getInt("isWhiteList"));
        assertEquals("Only programs", rule.getString("errorMessage"));
    }

    @Test
    public void uploadPermissionIsSetThroughThePermissionsId() throws Exception {
        // ALPHA's entry "2" already carries a permissionId before any permission is posted here;
        // posting that id back updates the row, which the equal id read afterwards confirms.
        int permissionId = new JSONObject(send("GET", "projectKey", "ALPHA").getString("2")).getInt("permissionId");
        // selectedRoles is an array of JSON strings, each one a role object; the servlet answers
        // only their role keys.
        send("POST", "projectKey", "ALPHA", "entityType", "2", "permissionId", String.valueOf(permissionId), "selectedProjects", "[\"10000\"]",
                "selectedRoles", "[\"{\\\"roleKey\\\":\\\"10001@3\\\",\\\"roleType\\\":\\\"3\\\"}\"]", "isEnabled", "1");
        JSONObject permission = new JSONObject(send("GET", "projectKey", "ALPHA").getString("2"));
        assertEquals(permissionId, permission.getInt("permissionId"));
        assertEquals("[\"10001@3\"]", permission.getString("selectedRoles"));
    }
}
