/*
 * Reads a backup zip through the mapping servlet: a GET lists the chosen projects' issues with
 * their attachments, and a POST copies a chosen set of those attachments onto an existing issue.
 * Answers are JSON arrays whose elements are JSON strings that are parsed again, and errors come
 * back as 417 with an M_TITLE.
 */
package com.valnovia.jira.jax.servlet.importAttachments;

import static org.junit.Assert.assertEquals;

import com.valnovia.jira.jax.servlet.JamImportAttachmentsServletTest;
import com.valnovia.jira.jax.servlet.JamTestSupport;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Runner;

public class Servlet_ExtractedProjectsMappingTest extends JamTestSupport {

    /**
     * Every call names the backup by its folder and file name and gets a fresh servlet instance
     * from the runner.
     */
    private static Call map(File zip, String method, Call call) throws Exception {
        call.param("extractedAttachPath", zip.getParent()).param("extractedAttachName", zip.getName());
        return call((Servlet_ExtractedProjectsMapping) Runner.create(Servlet_ExtractedProjectsMapping.class.getName()), method, call);
    }

    @Test
    public void showsABackupsIssuesAndCopiesChosenAttachmentsOntoAnotherIssue() throws Exception {
        File zip = JamImportAttachmentsServletTest.backup();
        JSONArray projects = new JSONArray(map(zip, "GET", new Call().param("selectedProjects", "[\"BETA\"]").param("extractedAttachId", "1")).text());
        assertEquals(1, projects.length());
        JSONArray chosen = new JSONArray();
        // chosen stays empty unless BETA-1 is among the issues, and the length check right after
        // then fails.
        for (Object issue : projects.getJSONObject(0).getJSONArray("PROJECT_ISSUES")) {
            JSONObject xmlIssue = new JSONObject((String) issue);
            if ("BETA-1".equals(xmlIssue.getString("ISSUE_KEY"))) {
                chosen = new JSONArray(xmlIssue.getString("ISSUE_ATTACHMENTS"));
            }
        }
        assertEquals(2, chosen.length());
        assertEquals(2, projects.getJSONObject(0).getJSONArray("PROJECT_ALL_ISSUES").length());

        // report.csv is ALPHA-2's own; screenshot.png and spec.pdf arrive from BETA-1, each listed
        // with its size in bytes.
        map(zip, "POST", new Call().param("newIssueKey", "ALPHA-2").param("selectedAttachments", chosen.toString()));
        assertEquals(Arrays.asList("report.csv 22", "screenshot.png 69", "spec.pdf 583"), JamImportAttachmentsServletTest.attachments().get("ALPHA-2"));
    }

    @Test
    public void answersExpectationFailedForAMissingOrUnknownIssueKeyOrAMissingBackup() throws Exception {
        File zip = JamImportAttachmentsServletTest.backup();
        Call missing = map(zip, "POST", new Call().param("selectedAttachments", "[]"));
        assertEquals(417, missing.status);
        assertEquals("AMJ - Issue key is Required.", new JSONObject(missing.text()).getString("M_TITLE"));
        Call unknown = map(zip, "POST", new Call().param("newIssueKey", "ALPHA-99").param("selectedAttachments", "[\"{}\"]"));
        assertEquals(417, unknown.status);
        assertEquals("AMJ - Issue Key is not Valid.", new JSONObject(unknown.text()).getString("M_TITLE"));
        // A zip that does not exist in the backup folder also answers 417.
        Call gone = map(new File(zip.getParentFile(), "gone.zip"), "POST", new Call().param("newIssueKey", "ALPHA-2").param("selectedAttachments", "[]"));
        assertEquals(417, gone.status);
    }
}
