/*
 * Adds, lists, updates and deletes upload permissions through the servlet's operation parameter,
 * then checks that the upload endpoint accepts or refuses users according to those rows. The rows
 * persist between the steps of the single test, so each upload assertion depends on every post
 * made before it.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.valnovia.jira.jax.servlet.JamTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;


/** Servlet_AttachmentUploadPermission as the runner builds it, and the upload gate that reads its rows. */
public class UploadPermissionServletTest extends JamTestSupport {

    /**
     * Refusal text of the upload gate; upload tells a refusal apart from other failures by this
     * text.
     */
    private static final String DENIED = "You are not granted the permission to upload attachments on this issue.";

    static JSONObject send(String method, String... nameValues) throws Exception {
        String text = send(Servlet_AttachmentUploadPermission.class, method, nameValues);
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    static String role(String key, int type) {
        // roleType goes in as a string; the servlet takes an array of these objects' JSON text.
        return new JSONObject().put("roleKey", key).put("roleType", String.valueOf(type)).toString();
    }

    static int upload(String user, long issueId) throws Exception {
        try {
            // Sends five zero bytes as p.txt and requires 201; 403 is the helper's own label for a
            // refusal carrying DENIED, not a status it reads, and any other failure fails the test
            // at this point.
            http("POST", "/rest/internal/1.0/AttachTemporaryFile?filename=p.txt&size=5&issueId=" + issueId, new byte[5], user, 201);
            return 201;
        } catch (AssertionError refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains(DENIED));
            return 403;
        }
    }

    @Test
    public void permissionsAreAddedPerProjectUpdatedAndDeletedAndGuardUploads() throws Exception {
        // One add naming two projects creates one row per project, hence the two rows listed.
        send("POST", "operation", "add", "isEnabled", "1", "selectedProjects", "[\"10000\",\"10001\"]",
                "selectedRoles", new JSONArray().put(role("jira-administrators@1", 1)).put(role("2@2", 2)).toString());
        JSONObject answer = send("GET");
        JSONArray permissions = new JSONArray(answer.getString("uploadPermission"));
        assertEquals(2, permissions.length());
        // The static builder given null answers the same unfiltered list as a GET without
        // projectId.
        assertEquals(2, new JSONArray(Servlet_AttachmentUploadPermission.newUploadPermissionJsonObject(ComponentAccessor.getComponent(ActiveObjects.class), null)
                .getString("uploadPermission")).length());
        // String.split drops trailing empty pieces, so three pieces fix the number of IS_SELECTED
        // markers only together with whether the text ends on one.
        assertEquals(3, answer.getString("projectsList").split("IS_SELECTED").length);
        assertTrue(answer.getString("jiraRoles").contains("10001@3"));
        JSONObject beta = new JSONObject(new JSONArray(send("GET", "projectId", "10001").getString("uploadPermission")).getString(0));
        assertEquals(2, new JSONArray(beta.getString("selectedRoles")).length());
        // With both roles set, bob is refused on both issues, while alice uploads to one and admin
        // to the other.
        assertEquals(403, upload("bob", 10101));
        assertEquals(201, upload("alice", 10101));
        assertEquals(201, upload("admin", 10103));
        assertEquals(403, upload("bob", 10103));

        String betaId = String.valueOf(beta.getInt("permissionId"));
        // Narrowing BETA's row to that single role flips the outcome: bob may now upload and alice
        // may not.
        send("POST", "operation", "update", "permissionId", betaId, "isEnabled", "1", "selectedProjects", "[\"10001\"]",
                "selectedRoles", new JSONArray().put(role("10001@3", 3)).toString());
        assertEquals(201, upload("bob", 10103));
        assertEquals(403, upload("alice", 10103));
        // A disabled row no longer guards uploads, even though it still exists until the delete.
        send("POST", "operation", "update", "permissionId", betaId, "isEnabled", "0", "selectedProjects", "[\"10001\"]", "selectedRoles", "[]");
        assertEquals(201, upload("alice", 10103));
        send("POST", "operation", "delete", "permissionId", betaId);
        assertEquals(1, new JSONArray(send("GET").getString("uploadPermission")).length());
    }
}
