/*
 * Drives the extension rule servlet and checks each rule against real uploads over HTTP. One rule
 * for ALPHA and BETA is created as a whitelist, updated to a BETA-only blacklist, disabled and
 * deleted, and after each step an upload shows whether it now blocks or passes.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnovia.jira.jax.servlet.JamTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;


/** Servlet_AttachmentExtensionConfig as the runner builds it, and uploads over HTTP that its rules guard. */
public class ExtensionConfigServletTest extends JamTestSupport {

    static String send(String method, String... nameValues) throws Exception {
        return send(Servlet_AttachmentExtensionConfig.class, method, nameValues);
    }

    /**
     * The body is five zero bytes, matching size=5; the expected status is handed to http, which
     * checks it.
     */
    static String upload(String user, String filename, long issueId, int status) throws Exception {
        return http("POST", "/rest/internal/1.0/AttachTemporaryFile?size=5&filename=" + filename + "&issueId=" + issueId, new byte[5], user, status);
    }

    static JSONArray rules() throws Exception {
        // The first element of rolesList is itself a JSON string holding the array of rules, hence
        // the second parse.
        return new JSONArray(new JSONObject(send("GET")).getJSONArray("rolesList").getString(0));
    }

    @Test
    public void ruleSharedByTwoProjectsIsCreatedChangedDisabledAndDeleted() throws Exception {
        // selectedProjects is a comma list here and a JSON array in the update below.
        JSONObject created = new JSONObject(send("POST", "selectedProjects", "ALPHA, BETA", "extensions", "png, txt", "isWhiteList", "true",
                "isEnabled", "1", "errorMessage", "Only pictures and text"));
        String id = String.valueOf(created.getInt("id"));
        assertEquals(2, new JSONArray(created.getString("ruledProjects")).length());
        assertEquals(1, rules().length());
        // The whitelist refuses csv with 403 and returns the rule's message as JSON.
        assertEquals("{\"errorMessage\":\"Only pictures and text\"}", upload("alice", "w.csv", 10101, 403));
        // Extensions match regardless of case, so w.TXT passes.
        upload("admin", "w.TXT", 10103, 201);

        send("POST", "operation", "update", "projectExtRoleId", id, "selectedProjects", "[\"BETA\"]", "extensions", "csv, doc",
                "isWhiteList", "false", "isEnabled", "true", "errorMessage", "No office files");
        JSONObject rule = new JSONObject(rules().getString(0));
        assertEquals("csv, doc", rule.getString("extensions"));
        assertEquals(1, new JSONArray(rule.getString("ruledProjects")).length());
        // After the update csv to issue 10101 passes while doc to 10103 is blocked with the new
        // message.
        upload("alice", "w.csv", 10101, 201);
        assertTrue(upload("admin", "w.doc", 10103, 403).contains("No office files"));

        // Disabling lets the doc through while the rule still exists; the delete's answer names
        // BETA.
        send("POST", "operation", "disable", "projectExtRoleId", id, "isEnabled", "0");
        upload("admin", "w.doc", 10103, 201);
        assertTrue(send("POST", "operation", "delete", "projectExtRoleId", id).contains("BETA"));
        assertEquals(0, rules().length());
    }
}
