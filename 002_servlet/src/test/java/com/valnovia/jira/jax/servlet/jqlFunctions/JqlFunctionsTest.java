/*
 * Registers the eight licensed attachment functions under the names JQL uses and runs queries
 * through the host's REST search, checking both the matching issue keys and the validation
 * messages for wrong arguments. It also writes the search-request view for one query and checks
 * the zip servlet that view links to, and it fetches an issue-view zip over HTTP. All tests share
 * the data that prepare sets up once, and the asserted keys depend on those uploads together with
 * the attachments the fixture already holds.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.DefaultJqlQueryParser;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;
import com.atlassian.query.operand.FunctionOperand;
import com.valnovia.jira.jax.servlet.JamExtractIssueAttachmentServlet;
import com.valnovia.jira.jax.servlet.JamTestSupport;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel.JamIssueAttachmentCategory_Servlet;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import standin.JqlFunctions;
import standin.JqlQueryCreationContext;
import standin.ViewDescriptor;

/**
 * The eight JQL functions (licensed, registered under their descriptor names) through the host's
 * search, the search-request view with its zip servlet, and the issue view.
 */
public class JqlFunctionsTest extends JamTestSupport {

    /**
     * Runs once for the class, so every test sees the same uploads and categories.
     */
    @BeforeClass
    public static void prepareData() throws Exception {
        prepare();
    }

    /**
     * Licensed functions, and attachments of several sizes, authors and categories: ALPHA-2 gets 1.5 MB
     * (alice), BETA-2 two files of 0.6 MB (bob); ALPHA-1 gets guide.pdf, filed under the category Docs of
     * ALPHA; the issue panel files the other attachments of ALPHA-1 and BETA-1 under Uncategorized.
     */
    public static void prepare() throws Exception {
        // Names are those of the descriptor, not of the classes: hasAttachmentName is served by
        // HasAttachmentsNameFunction, and hasAttachmentsUploadedBetween by
        // HasAttachmentsBetweenTwoDatesFunction.
        JqlFunctions.register("hasAttachments", licensed(HasAttachmentsFunction.class));
        JqlFunctions.register("hasAttachmentsOfTypes", licensed(HasAttachmentsOfTypesFunction.class));
        JqlFunctions.register("hasAttachmentName", licensed(HasAttachmentsNameFunction.class));
        JqlFunctions.register("hasAttachmentsOf", licensed(HasAttachmentsOfFunction.class));
        JqlFunctions.register("hasAttachmentsLargerThan", licensed(HasAttachmentsLargerThanFunction.class));
        JqlFunctions.register("hasAttachmentLargerThan", licensed(HasAttachmentLargerThanFunction.class));
        JqlFunctions.register("hasAttachmentsUploadedBetween", licensed(HasAttachmentsBetweenTwoDatesFunction.class));
        JqlFunctions.register("hasAttachmentCategoryName", licensed(HasAttachmentsCategoryNameFunction.class));
        // Sizes are in bytes and sit on either side of the argument 1 given to the size functions:
        // one file above it on ALPHA-2, and two files below it on BETA-2 whose sum is above it.
        attach(10101, "big.bin", 1_500_000, "alice");
        attach(10103, "part1.dat", 600_000, "bob");
        attach(10103, "part2.dat", 600_000, "bob");
        // guide's id is kept for the category move below.
        long guide = attach(10100, "guide.pdf", 5, "admin");
        http("POST", "/plugins/servlet/jam/jamAttachmentCategoryConfig?actionType=add&attCatName=Docs&color=red&projectKey=ALPHA", null, "admin", 200);
        JamIssueAttachmentCategory_Servlet panel = licensed(JamIssueAttachmentCategory_Servlet.class);
        // Opening the panel for ALPHA-1 and BETA-1 files their attachments under Uncategorized;
        // the move needs that category's id as guide.pdf's previous category.
        call(panel, "GET", new Call().param("projectKey", "ALPHA").param("issueKey", "ALPHA-1"));
        call(panel, "GET", new Call().param("projectKey", "BETA").param("issueKey", "BETA-1"));
        AttachmentCategory categories = new AttachmentCategory(ComponentAccessor.getComponent(ActiveObjects.class));
        int docs = categories.findAttachmentCategoryByNameForProjectKey("ALPHA", "Docs").getID();
        int uncategorized = categories.getUncategorizedAttachmentCategory("ALPHA").getID();
        // The payload nests JSON text inside JSON: moved is an array of strings, and it sits as a
        // string inside the object that names the source and target categories.
        String moved = new JSONArray().put(new JSONObject().put("attachmentId", guide).put("attachmentName", "guide.pdf")
                .put("preCategoryId", uncategorized).toString()).toString();
        call(panel, "POST", new Call().param("issueKey", "ALPHA-1").param("attachmentsJsonArray", new JSONArray().put(new JSONObject()
                .put("categoryId", uncategorized).put("newCategoryId", docs).put("categorizedAttachments", moved).toString()).toString()));
    }

    /**
     * Uploads size zero bytes as the given user, requires 201, and answers the new attachment's
     * id.
     */
    static long attach(long issueId, String name, int size, String user) throws Exception {
        String answer = http("POST", "/rest/internal/1.0/AttachTemporaryFile?filename=" + name + "&size=" + size + "&issueId=" + issueId,
                new byte[size], user, 201);
        return new JSONObject(answer).getLong("id");
    }

    static String search(String jql, int status) throws Exception {
        // The JQL is URL-encoded for the query string; searches always run as admin and require
        // the given status.
        return http("GET", "/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8), null, "admin", status);
    }

    static List<String> keys(String jql) throws Exception {
        List<String> keys = new ArrayList<>();
        // Keys are collected in the order they appear in the search answer, and the list
        // assertions rely on that order.
        Matcher m = Pattern.compile("\"key\":\"([A-Z]+-\\d+)\"").matcher(search(jql, 200));
        while (m.find()) {
            keys.add(m.group(1));
        }
        return keys;
    }

    /** The entry names of a zip, with the leading zip-name folder cut off. */
    public static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Cuts the name after its first slash; a name without a slash is kept whole,
                // because indexOf gives -1 and the substring starts at 0. For example,
                // Z/ALPHA/ALPHA-2/report.csv becomes ALPHA/ALPHA-2/report.csv.
                names.add(entry.getName().substring(entry.getName().indexOf('/') + 1));
            }
        }
        return names;
    }

    @Test
    public void eachFunctionListsExactlyTheMatchingIssues() throws Exception {
        assertEquals(Arrays.asList("ALPHA-1", "ALPHA-2", "BETA-1", "BETA-2"), keys("issue in hasAttachments()"));
        // The type argument is matched without regard to case.
        assertEquals(Arrays.asList("ALPHA-1", "BETA-2"), keys("issue in hasAttachments(TXT)"));
        // Spaces around a quoted type are ignored, as well as case: " PDF " matches guide.pdf on
        // ALPHA-1 and spec.pdf on BETA-1, and csv matches report.csv on ALPHA-2.
        assertEquals(Arrays.asList("ALPHA-1", "ALPHA-2", "BETA-1"), keys("issue in hasAttachmentsOfTypes(csv, \" PDF \")"));
        assertEquals(Arrays.asList("ALPHA-1", "BETA-1"), keys("issue in hasAttachmentName(SHOT)"));
        assertEquals(Arrays.asList("BETA-1", "BETA-2"), keys("issue in hasAttachmentsOf(bob)"));
        // The plural function weighs an issue's files together, so BETA-2's two files of 600,000
        // bytes pass as 1,200,000 where neither passes alone; the singular one on the next line
        // takes single files, which leaves only ALPHA-2's 1,500,000.
        assertEquals(Arrays.asList("ALPHA-2", "BETA-2"), keys("issue in hasAttachmentsLargerThan(1)"));
        assertEquals(Arrays.asList("ALPHA-2"), keys("issue in hasAttachmentLargerThan(1)"));
        assertEquals(Arrays.asList("ALPHA-2", "BETA-1"), keys("issue in hasAttachmentsUploadedBetween(\"2026-01-03\", \"2026-01-05\")"));
        // Category names match without regard to case; when several names are given any one
        // suffices, and an unknown one adds nothing.
        assertEquals(Arrays.asList("ALPHA-1"), keys("issue in hasAttachmentCategoryName(docs)"));
        assertEquals(Arrays.asList("ALPHA-1", "BETA-1"), keys("issue in hasAttachmentCategoryName(Uncategorized, Nothing)"));
    }

    @Test
    public void validateAnswersItsMessageForWrongArguments() throws Exception {
        assertEquals("Function hasAttachmentsOfTypes can't contains an empty value.", error("issue in hasAttachmentsOfTypes(pdf, \"\")"));
        assertEquals("Function hasAttachmentName can't contains an empty value.", error("issue in hasAttachmentName(\"\")"));
        // A month of 13 fails the date format check.
        assertEquals("hasAttachmentsUploadedBetween('Start Date', 'End Date') Date should be in correct format 'yyyy-MM-dd'",
                error("issue in hasAttachmentsUploadedBetween(\"2026-13-01\", \"2026-01-04\")"));
        assertEquals("'Start Date' can't be greater than 'End Date'.", error("issue in hasAttachmentsUploadedBetween(\"2026-01-05\", \"2026-01-04\")"));
        // Only the ending of each count message is checked: exactly 2 for the date range, 3 for
        // hasAttachmentsOf, 1 to 10 for types, and 1 for both size functions.
        assertTrue(error("issue in hasAttachmentsUploadedBetween(\"2026-01-05\")").endsWith("expects exactly 2 argument(s) but was given 1."));
        assertTrue(error("issue in hasAttachmentsOf(a, b, c, d)").endsWith("expects exactly 3 argument(s) but was given 4."));
        assertTrue(error("issue in hasAttachmentsOfTypes()").endsWith("expects between 1 and 10 argument(s) but was given 0."));
        assertTrue(error("issue in hasAttachmentsLargerThan()").endsWith("expects exactly 1 argument(s) but was given 0."));
        assertTrue(error("issue in hasAttachmentLargerThan(1, 2)").endsWith("expects exactly 1 argument(s) but was given 2."));
    }

    static String error(String jql) throws Exception {
        // Fails the test unless the search answers 400.
        return new JSONObject(search(jql, 400)).getJSONArray("errorMessages").getString(0);
    }

    /**
     * The host's search refuses one argument (above), but asked for its values with one argument the
     * function takes it as the end date, from the default start on.
     */
    @Test
    public void uploadedBetweenWithOneArgumentMatchesUpToThatEndDate() throws Exception {
        // getValues is called directly on the registered function, so the host's argument-count
        // check never runs; the final null argument passes no terminal clause.
        List<QueryLiteral> values = JqlFunctions.get("hasAttachmentsUploadedBetween").getValues(new JqlQueryCreationContext(UserUtils.getLoggedInUser()),
                new FunctionOperand("hasAttachmentsUploadedBetween", Arrays.asList("2026-01-03")), null);
        // A TreeSet sorts and merges the keys, so an issue with several matching attachments
        // appears once and the order of the values does not matter.
        TreeSet<String> keys = new TreeSet<>();
        for (QueryLiteral value : values) {
            keys.add(ComponentAccessor.getIssueManager().getIssueObject(value.getLongValue()).getKey());
        }
        assertEquals("[ALPHA-1, ALPHA-2]", keys.toString());
    }

    @Test
    public void searchViewLinksToTheZipOfTheSearchsAttachmentsGroupedByProjectAndIssue() throws Exception {
        JamJQLIssuesSearchView view = licensed(JamJQLIssuesSearchView.class);
        // The view reads its settings from the descriptor's search-request-view element, as the
        // runner does.
        view.init(new ViewDescriptor(module("search-request-view")));
        StringWriter page = new StringWriter();
        view.writeSearchResults(new SearchRequest(new DefaultJqlQueryParser().parseQuery("issue in hasAttachmentsUploadedBetween(\"2026-01-03\", \"2026-01-05\")")), new SearchRequestParams(), page);
        assertTrue(page.toString().contains("href=\"/plugins/servlet/jam/jamExtractIssueAttachments\""));

        // The zip servlet gets no parameters, yet answers exactly the issues of the search just
        // written, so writeSearchResults must come first.
        Call zip = call(licensed(JamExtractIssueAttachmentServlet.class), "GET", new Call());
        assertTrue(zip.headers.get("Content-Disposition").matches("attachment;filename=\"JIRA_Attachments_.*\\.zip\""));
        // Entries are ordered by project, then issue, then file; ALPHA-1 and BETA-2 are absent
        // because that search does not match them.
        assertEquals(Arrays.asList("ALPHA/ALPHA-2/report.csv", "ALPHA/ALPHA-2/big.bin", "BETA/BETA-1/screenshot.png", "BETA/BETA-1/spec.pdf"),
                entries(zip.out.toByteArray()));
    }

    @Test
    public void issueViewAnswersTheProjectsAttachmentsAsTheZipItsHeadersAnnounce() throws Exception {
        // Goes through the runner's HTTP port, so the issue-view path and its headers are used for
        // real; bob authenticates with an empty password.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + runner.port()
                + "/jira/si/jira.issueviews:issue-jam-jql-issue-view/BETA-1/BETA-1.zip").openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:".getBytes(StandardCharsets.UTF_8)));
        byte[] zip;
        try (InputStream in = connection.getInputStream()) {
            zip = in.readAllBytes();
        }
        assertTrue(connection.getHeaderField("Content-Disposition").matches("attachment;filename=\"JIRA_Attachments_.*\\.zip\""));
        // Content-Length must equal the number of bytes actually read.
        assertEquals(zip.length, connection.getContentLength());
        // Although BETA-1 is the issue asked for, the zip holds every attachment of project BETA,
        // including BETA-2's.
        assertEquals(Arrays.asList("BETA/BETA-1/screenshot.png", "BETA/BETA-1/spec.pdf", "BETA/BETA-2/readme.txt",
                "BETA/BETA-2/part1.dat", "BETA/BETA-2/part2.dat"), entries(zip));
    }

    /** The descriptor's module element of that kind, as the runner reads it. */
    static Element module(String kind) throws Exception {
        // Reads the descriptor from the classpath and takes the first element of that tag; the
        // stream is closed once it is parsed.
        try (InputStream in = JqlFunctionsTest.class.getResourceAsStream("/atlassian-plugin.xml")) {
            return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(kind).item(0);
        }
    }
}
