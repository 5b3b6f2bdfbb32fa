/*
 * Serves a ZIP download of a project's attachments limited to chosen categories. doGet reads a
 * project key and a comma-separated list of category ids and turns the list into an array. It then
 * hands the project, the categories and a set of flags to ExtractAttachments, which writes to the
 * response. A second path builds the archive here from a ProjectCategories tree, walking category,
 * then issue, then attachment, buffering the ZIP in memory and then writing headers and bytes.
 * Most methods log exceptions rather than rethrowing them.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments.attachmentsDownloadStructure.CategoryIssues;
import com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments.attachmentsDownloadStructure.IssueAttachments;
import com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments.attachmentsDownloadStructure.ProjectCategories;
import com.valnovia.jira.jax.servlet.extractAttachment.AttachmentsDirectoryStructure;
import com.valnovia.jira.jax.servlet.extractAttachment.ExtractAttachments;
import com.valnovia.jira.jax.servlet.servlet.WebServlet_General;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Servlet_DownloadAttachmentsForSelectingCategories extends WebServlet_General {

    private static final String KEY_PROJECT_KEY = "projectKey";
    private static final String KEY_SELECTED_CATEGORIES = "selectedCategories";
    /**
     * Injected through the constructor and read only through getProjectService when an
     * ExtractAttachments is built.
     */
    private final ProjectService projectService;

    public Servlet_DownloadAttachmentsForSelectingCategories(ActiveObjects activeObjects, PluginLicenseManager pluginLicenseManager,
                                                             ProjectService projectService) {
        super(activeObjects, pluginLicenseManager);
        this.projectService = projectService;
    }

    /**
     * Splits the raw parameter on commas. StringTokenizer skips empty tokens, so "3,,7," yields
     * {"3","7"}. Tokens are not trimmed, so " 7" keeps its space. Returns null only if tokenizing
     * throws, after logging the exception.
     */
    private String[] getSelectedCategoriesArray(String selectedCategoriesS) {
        try {
            List<String> selectedCategoriesList = new ArrayList<String>();
            StringTokenizer stringTokenizer = new StringTokenizer(selectedCategoriesS, ",");
            while (stringTokenizer.hasMoreTokens()) {
                selectedCategoriesList.add(stringTokenizer.nextToken());
            }

            return selectedCategoriesList.toArray(new String[]{});
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }
        return null;
    }

    /**
     * Synchronized, so concurrent requests to this servlet instance run one at a time. When either
     * parameter is missing or empty, nothing is written to the response. Exceptions are logged and
     * are not reported to the client.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String projectKey = req.getParameter(KEY_PROJECT_KEY);
            String selectedCategoriesS = req.getParameter(KEY_SELECTED_CATEGORIES);

            if (projectKey != null && !projectKey.isEmpty() && selectedCategoriesS != null && !selectedCategoriesS.isEmpty()) {
                Project project = JamUtils.findProjectByKey(projectKey);
                String[] selectedCategories = getSelectedCategoriesArray(selectedCategoriesS);

                ExtractAttachments extractAttachments = new ExtractAttachments(getProjectService(), getActiveObjects());
                extractAttachments.setSelectedProject(project);
                extractAttachments.setSelectedCategories(selectedCategories);
                extractAttachments.setGroupByCategory(true);
                extractAttachments.setSaveInDataBase(false);
                extractAttachments.setExtractProcess(false);
                extractAttachments.setDownloadAsServletStream(true);
                // The project id goes in as a one-element string array, so id 42 becomes {"42"}.
                // The null and boolean arguments are passed to ExtractAttachments as they stand.
                extractAttachments.extract(null, resp, new String[]{(project.getId().longValue()) + ""}, null, true, true);
            }
        }
        catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    /**
     * Builds the whole archive in a ByteArrayOutputStream before anything is sent, so memory use
     * grows with the total attachment size. Entries are laid out as category/issueKey/fileName, in
     * the order the iterators yield them. Issue keys come from a HashMap key set, so their order
     * within a category is not fixed. A null projectCategories writes nothing.
     */
    private synchronized void downloadAttachmentsFile(HttpServletResponse response, HttpServletRequest request,
                                                      ProjectCategories projectCategories, String zipFileName) {
        try {
            if (projectCategories != null) {
                long totalCompressedSize = 0;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);

                Iterator<CategoryIssues> categoryIssuesIterator = projectCategories.getCategoryIssuesIterator();

                if (categoryIssuesIterator != null) {
                    while (categoryIssuesIterator.hasNext()) {
                        CategoryIssues categoryIssues = categoryIssuesIterator.next();

                        if (categoryIssues != null) {
                            String categoryName = categoryIssues.getCategoryName();
                            // Counts are kept per category. The same file name under the same
                            // issue in two categories is not renamed, because the folders differ.
                            Map<String, Integer> namesCount = new HashMap<String, Integer>();

                            Iterator<IssueAttachments> issueAttachmentsIterator = categoryIssues.getAttachmentsIterator();
                            while (issueAttachmentsIterator.hasNext()) {
                                IssueAttachments issueAttachments = issueAttachmentsIterator.next();
                                Iterator<String> issuesKeyIterator = issueAttachments.getIssueKeysIterator();

                                while (issuesKeyIterator.hasNext()) {
                                    String issueKey = issuesKeyIterator.next();
                                    // The keys come from this same IssueAttachments' key set, so
                                    // the lookup always finds a list and the iterator is not null.
                                    Iterator<Attachment> attachmentsIterator = issueAttachments.getAttachmentsIterator(issueKey);
                                    while (attachmentsIterator.hasNext()) {
                                        Attachment attachment = attachmentsIterator.next();

                                        byte[] attachmentBytesArray = JamUtils.attachmentToByteArray(attachment);
                                        // merge returns the count after adding one. So repeats is
                                        // 0 for the first ABC-1/report.pdf and 1 for the second,
                                        // which then takes its name from buildAttachmentName(name,
                                        // 1).
                                        int repeats = namesCount.merge(issueKey + "/" + attachment.getFilename(), 1, Integer::sum) - 1;
                                        totalCompressedSize += addToZip(zipOutputStream, attachmentBytesArray, categoryName + "/" + issueKey + "/" + (repeats == 0 ? attachment.getFilename() : AttachmentsDirectoryStructure.buildAttachmentName(attachment.getFilename(), repeats)));

                                    }
                                }
                            }
                        }
                    }
                }

                // Closing writes the ZIP central directory; calling toByteArray before this would
                // give an incomplete archive.
                zipOutputStream.close();

                // Headers go first because they cannot be changed once body bytes commit the
                // response.
                prepareResponseForStreamDownload(response, zipFileName, totalCompressedSize);
                response.getOutputStream().write(byteArrayOutputStream.toByteArray());
                response.flushBuffer();
                byteArrayOutputStream.close();
            }
        }
        catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    /**
     * Writes one entry and returns its compressed size, which ZipOutputStream fills in at
     * closeEntry for deflated entries. If writing throws, the exception is logged, and
     * getCompressedSize returns -1 when no size was recorded.
     */
    private synchronized long addToZip(ZipOutputStream zipOutputStream, byte[] attachmentBytesArray, String zipFilePath) {
        ZipEntry zipEntry = new ZipEntry(zipFilePath);
        try {
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.write(attachmentBytesArray);
            zipOutputStream.closeEntry();

        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }

        return zipEntry.getCompressedSize();
    }

    /**
     * Parses each selected token with Integer.valueOf and stops at the first match; for {"3","7"}
     * and 7 it returns true on the second pass. A non-numeric token throws NumberFormatException
     * to the caller. A null array gives false.
     */
    private boolean isCategorySelected(String[] selectedCategories, int categoryId) {
        boolean isCategorySelected = false;

        if (selectedCategories != null) {
            for (int i = 0; i < selectedCategories.length && !isCategorySelected; i++) {
                int currentCategoryId = Integer.valueOf(selectedCategories[i]);
                if (currentCategoryId == categoryId) {
                    isCategorySelected = true;
                }
            }
        }
        return isCategorySelected;
    }

    /**
     * Mark the response as being a stream.
     *
     * @param response the HttpServletResponse object
     */
    public static void prepareResponseForStreamDownload(HttpServletResponse response, String fileName, long fileLength) {
        // Does nothing for a null response. Otherwise sets the content type to application/zip and
        // an attachment disposition that quotes fileName, for example filename="export.zip".
        if (response != null) {
            response.setHeader("Content-Description", "File Transfer");
            response.setHeader("Content-Type", "application/zip");
            response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
        }
    }

    private ProjectService getProjectService() {
        return projectService;
    }

}
