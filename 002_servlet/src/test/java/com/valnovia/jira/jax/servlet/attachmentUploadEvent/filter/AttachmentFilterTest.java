/*
 * Sends uploads through the host's temporary attach REST path and checks the plug-in's gate on
 * them. The class sets ALPHA's limits once. Uploads over the count or size are refused with 403
 * and a JSON errorMessage, and refused files are neither stored nor counted. Counters are keyed by
 * issue key, or by form token before the issue exists, and the issue created with that token takes
 * the counter over. Tests share one host and its issues, so expected totals include attachments
 * the issues already have.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.valnovia.jira.jax.servlet.JamTestSupport;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.AttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.servlet.Servlet_AttachmentExtensionConfig;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.IAttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.servlet.AttachmentConfig_Servlet;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;


/** Uploads over HTTP through the host's attach path, guarded by the plug-in's AttachmentFilter. ALPHA allows 3 files and 1 MB per issue. */
public class AttachmentFilterTest extends JamTestSupport {

    /**
     * The text returned when the count limit is hit; it quotes ALPHA's limit of 3.
     */
    private static final String COUNT_REFUSED = "You exceeded the maximum number of attachments (3 Attachments) configured for this project.";

    @BeforeClass
    public static void limitAlpha() throws Exception {
        // entityType 1, at most 3 files and 1 MB per issue for ALPHA; BeforeClass so every test
        // sees these limits.
        send(AttachmentConfig_Servlet.class, "POST", "projectKey", "ALPHA", "entityType", "1", "maxNumOfAttach", "3", "maxSizeOfAttach", "1", "isEnabled", "true");
    }

    static String upload(String user, String query, int size, int status) throws Exception {
        // The body is size zero bytes, so the size parameter and the real length agree.
        return http("POST", "/rest/internal/1.0/AttachTemporaryFile?size=" + size + "&" + query, new byte[size], user, status);
    }

    static IAttachmentCounter counter(String key) {
        // null when no counter exists for the key, which tests assert after a token is taken over
        // or an issue deleted.
        return new AttachmentCounter(ComponentAccessor.getComponent(ActiveObjects.class)).findAttachmentCounter(key);
    }

    static int attachments(long issueId) {
        // Counts what the host actually stored for the issue, independent of the plug-in's
        // counter.
        return ComponentAccessor.getIssueManager().getIssueObject(issueId).getAttachments().size();
    }

    @Test
    public void uploadOverTheAllowedNumberIsRefusedWith403AndNotStored() throws Exception {
        upload("alice", "filename=a.txt&issueId=10100", 100, 201);
        // The first upload brings ALPHA-1 to 3 files, so the second is refused.
        assertEquals(COUNT_REFUSED, new JSONObject(upload("alice", "filename=b.txt&issueId=10100", 100, 403)).getString("errorMessage"));
        assertEquals(3, attachments(10100));
        assertEquals(3, counter("ALPHA-1").getAttachmentsCount());
        // The counter holds 3 files but only the 100 bytes of the accepted upload.
        assertEquals(100, counter("ALPHA-1").getAttachmentsSize());
    }

    @Test
    public void sizeLimitAddsTheIssuesAcceptedUploads() throws Exception {
        upload("bob", "filename=big.bin&issueId=10101", 600000, 201);
        // 600000 bytes fit under 1 MB; adding 500000 makes 1100000, over the limit, so the check
        // sums the issue's accepted uploads with the new one.
        assertTrue(upload("bob", "filename=more.bin&issueId=10101", 500000, 403).contains("maximum of size attachments (1 MB)"));
        // 10101 ends with 2 attachments, one it held before and the accepted 600000-byte file.
        assertEquals(2, attachments(10101));
    }

    @Test
    public void formUploadsAreCountedPerTokenAndTheCreatedIssueTakesTheCounter() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three form uploads under tokA fill the count before any issue exists; the fourth is
            // refused.
            upload("alice", "filename=f" + i + ".txt&projectId=10000&formToken=tokA", 10, 201);
        }
        assertEquals(COUNT_REFUSED, new JSONObject(upload("alice", "filename=f3.txt&projectId=10000&formToken=tokA", 10, 403)).getString("errorMessage"));
        assertEquals(3, counter("tokA").getAttachmentsCount());
        // Creating the issue with the same formToken moves the counter to it.
        String key = new JSONObject(http("POST", "/rest/api/2/issue?project=ALPHA&issuetype=1&summary=Form&formToken=tokA", null, "alice", 201)).getString("key");
        assertNull(counter("tokA"));
        assertEquals(3, counter(key).getAttachmentsCount());
        // tokA's counter is gone and the new key holds 3 files and 3 × 10 = 30 bytes.
        assertEquals(30, counter(key).getAttachmentsSize());
    }

    @Test
    public void deletedAttachmentLowersTheCounterAndDeletedIssueDropsIt() throws Exception {
        long attachmentId = new JSONObject(upload("bob", "filename=c.bin&projectId=10000&formToken=tokB", 900000, 201)).getLong("id");
        JSONObject issue = new JSONObject(http("POST", "/rest/api/2/issue?project=ALPHA&issuetype=2&summary=Big&formToken=tokB", null, "bob", 201));
        String key = issue.getString("key");
        // 900000 + 200000 = 1100000 bytes exceeds 1 MB, so the upload is refused.
        upload("bob", "filename=d.bin&issueId=" + issue.getString("id"), 200000, 403);
        http("POST", "/rest/api/2/attachment/" + attachmentId + "/delete", null, "bob", 204);
        // Deleting the 900000-byte file brings both count and size to 0, and the same 200000-byte
        // upload then passes.
        assertEquals(0, counter(key).getAttachmentsCount());
        assertEquals(0, counter(key).getAttachmentsSize());
        upload("bob", "filename=d.bin&issueId=" + issue.getString("id"), 200000, 201);
        http("POST", "/rest/api/2/issue/" + key + "/delete", null, "bob", 204);
        // Deleting the issue removes its counter.
        assertNull(counter(key));
    }

    @Test
    public void formUploadWithNoTokenPassesTheGateUnlessOverTheSizeLimit() throws Exception {
        // formToken=undefined passes the count, yet 1200000 bytes is still over 1 MB and refused.
        assertTrue(upload("alice", "filename=n.txt&projectId=10000&formToken=undefined", 10, 201).contains("n.txt"));
        assertTrue(upload("alice", "filename=n.bin&projectId=10000&formToken=undefined", 1200000, 403).contains("(1 MB)"));
    }

    @Test
    public void uploadWhoseSizeTheBrowserLeftUndefinedStillReachesTheHost() throws Exception {
        // size=undefined does not stop the upload; the host stores it and answers 201.
        assertTrue(http("POST", "/rest/internal/1.0/AttachTemporaryFile?size=undefined&filename=s.txt&issueId=10103", new byte[5], "alice", 201).contains("s.txt"));
    }

    @Test
    public void disabledExtensionRuleLeavesTheEnabledRuleAfterItInForce() throws Exception {
        // BETA's whitelist is created disabled, so it does not refuse tool.exe; the enabled
        // blacklist after it does, with its own message.
        send(Servlet_AttachmentExtensionConfig.class, "POST", "selectedProjects", "BETA", "extensions", "txt, png", "isWhiteList", "true",
                "isEnabled", "0", "errorMessage", "Only text and pictures");
        send(Servlet_AttachmentExtensionConfig.class, "POST", "selectedProjects", "BETA", "extensions", "exe", "isWhiteList", "false",
                "isEnabled", "1", "errorMessage", "No exe in Beta");
        assertEquals("No exe in Beta", new JSONObject(upload("alice", "filename=tool.exe&issueId=10102", 10, 403)).getString("errorMessage"));
    }
}
