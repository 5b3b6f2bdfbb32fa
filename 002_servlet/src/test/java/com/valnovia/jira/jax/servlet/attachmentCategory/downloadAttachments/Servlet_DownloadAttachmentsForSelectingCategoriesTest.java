/*
 * Checks the download servlet that zips a project's attachments for the selected categories.
 * Categories are set up through the category configuration servlet, and categorized rows are
 * written with the ActiveObjects data classes. The download servlet is then called and the zip it
 * writes into the response is read back. Each entry is reduced to "path=byteCount" and compared as
 * sorted text, so the assertions fix both the folder layout
 * project/category/project/issueKey/fileName and each file's size.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.valnovia.jira.jax.servlet.JamTestSupport;
import com.valnovia.jira.jax.servlet.attachmentCategory.config.JamAttachmentCategoryConfig_Servlet;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServlet;

import org.junit.Test;

import standin.Runner;

public class Servlet_DownloadAttachmentsForSelectingCategoriesTest extends JamTestSupport {

    /**
     * Reads the response bytes as a zip and turns each entry into "name=length", the length taken
     * by reading that entry's content to its end; getNextEntry returns null after the last entry,
     * which ends the loop, and an empty zip gives an empty list.
     */
    private static List<String> entries(Call call) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call.out.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName() + "=" + zip.readAllBytes().length);
            }
        }
        return names;
    }

    @Test
    public void answersAZipOfTheSelectedCategoriesGroupedByCategory() throws Exception {
        HttpServlet config = (HttpServlet) Runner.create(JamAttachmentCategoryConfig_Servlet.class.getName());
        // initTableValues runs before the add so BETA's Uncategorized category exists; its
        // attachments with no row land in that folder of the zip.
        call(config, "GET", new Call().param("request", "initTableValues").param("projectKey", "BETA"));
        call(config, "POST", new Call().param("actionType", "add").param("attCatName", "Specs").param("projectKey", "BETA").param("issueTypes", "1", "2"));
        ActiveObjects ao = ComponentAccessor.getComponent(ActiveObjects.class);
        IAttachmentCategory specs = new AttachmentCategory(ao).findAttachmentCategoryByNameForProjectKey("BETA", "Specs");
        // Files spec.pdf of BETA-1 under Specs, so in the zip it moves out of the Uncategorized
        // folder.
        new CategorizedAttachments(ao).createOrUpdateCategorizedAttachment(specs, 10001, 10102, 10204, "spec.pdf", 0);
        HttpServlet download = (HttpServlet) Runner.create(Servlet_DownloadAttachmentsForSelectingCategories.class.getName());

        // Selected categories arrive as one comma-separated parameter of category ids; "1" here
        // brings in the Uncategorized folder, as the expected entries show.
        Call both = call(download, "GET", new Call().param("projectKey", "BETA").param("selectedCategories", "1," + specs.getID()));
        // The zip is named after the project key and sent as an attachment download.
        assertEquals("attachment;filename=\"BETA.zip\"", both.headers.get("Content-Disposition"));
        List<String> names = entries(both);
        // The order of entries in the zip is not asserted, so the names are sorted first;
        // sort(null) uses the natural String order.
        names.sort(null);
        // Three entries: spec.pdf under Specs, and screenshot.png and readme.txt still under
        // Uncategorized, each path repeating the project key before the issue key.
        assertEquals("[BETA/Specs/BETA/BETA-1/spec.pdf=583, BETA/Uncategorized/BETA/BETA-1/screenshot.png=69, BETA/Uncategorized/BETA/BETA-2/readme.txt=31]",
                names.toString());
        // Selecting only Specs drops the Uncategorized folder; a single entry needs no sort.
        assertEquals("[BETA/Specs/BETA/BETA-1/spec.pdf=583]",
                entries(call(download, "GET", new Call().param("projectKey", "BETA").param("selectedCategories", String.valueOf(specs.getID())))).toString());
        // The zip must not be left on disk in the home's data/AMJ folder after the response is
        // written.
        assertFalse(new File(home, "data/AMJ/BETA.zip").exists());
    }

    @Test
    public void anAttachmentWhoseRowHasNoCategoryCountsAsUncategorized() throws Exception {
        call((HttpServlet) Runner.create(JamAttachmentCategoryConfig_Servlet.class.getName()), "GET", new Call().param("request", "initTableValues").param("projectKey", "ALPHA"));
        ActiveObjects ao = ComponentAccessor.getComponent(ActiveObjects.class);
        // A row created with a null category for report.csv.
        new CategorizedAttachments(ao).createCategorizedAttachment(null, 10000, 10101, 10202, "report.csv");
        // The Uncategorized id is looked up for ALPHA rather than assumed.
        String uncategorized = String.valueOf(new AttachmentCategory(ao).getUncategorizedAttachmentCategory("ALPHA").getID());
        List<String> names = entries(call((HttpServlet) Runner.create(Servlet_DownloadAttachmentsForSelectingCategories.class.getName()), "GET",
                new Call().param("projectKey", "ALPHA").param("selectedCategories", uncategorized)));
        names.sort(null);
        // report.csv shows up under Uncategorized next to attachments that have no row at all, so
        // a null category counts as Uncategorized.
        assertEquals("[ALPHA/Uncategorized/ALPHA/ALPHA-1/notes.txt=30, ALPHA/Uncategorized/ALPHA/ALPHA-1/screenshot.png=69, ALPHA/Uncategorized/ALPHA/ALPHA-2/report.csv=22]",
                names.toString());
    }
}
