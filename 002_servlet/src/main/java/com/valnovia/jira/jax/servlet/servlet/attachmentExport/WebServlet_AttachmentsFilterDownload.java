/*
 * Serves the GET that starts a filtered attachment download. Once the license check passes,
 * request parameters are read into an AttachmentDownloadFilterContainer. An
 * AttachmentsExtractionQueryBuilder fills that container and runs the user's JQL search. Any
 * matching issues go to DownloadFilteredAttachments together with the same container. The reply is
 * written from the completion callback: a JSON object naming the written main file. Exceptions are
 * logged and not rethrown, and this method writes nothing itself when no issue matches.
 */
package com.valnovia.jira.jax.servlet.servlet.attachmentExport;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.jqlFunctions.filter.AttachmentsExtractionQueryBuilder;
import com.valnovia.jira.jax.servlet.jqlFunctions.filter.DownloadFilteredAttachments;
import com.valnovia.jira.jax.servlet.servlet.WebServlet_General;
import com.valnovia.jira.jax.servlet.servlet.attachmentFilter.AttachmentDownloadFilterContainer;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServlet_AttachmentsFilterDownload extends WebServlet_General {
    /*
    Request Includes:
    1- userJqlQuery
    2- attachmentsTypes
    3- attachmentsSize
    4- selectedCategoryValue
     */
    private static final String KEY_USER_JQL_QUERY = "userJqlQuery";
    private static final String KEY_ATTACHMENTS_CATEGORIES = "attachmentsCategories";
    private static final String KEY_ATTACHMENTS_TYPES = "attachmentsTypes";
    private static final String KEY_ATTACHMENTS_SIZE = "attachmentsSize";
    private static final String KEY_SELECTED_CATEGORY_VALUE = "selectedCategoryValue";

    public WebServlet_AttachmentsFilterDownload(ActiveObjects activeObjects,
                                                PluginLicenseManager pluginLicenseManager) {
        super(activeObjects, pluginLicenseManager);
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try{
            if(isLicenseValid(resp)){
                AttachmentDownloadFilterContainer attachmentDownloadFilterContainer = new AttachmentDownloadFilterContainer();
                final String userJqlQuery = req.getParameter(KEY_USER_JQL_QUERY);
                String attachmentsTypes = req.getParameter(KEY_ATTACHMENTS_TYPES);
                // -1 is passed as the fallback to Utilities.toInteger for a missing or unparsable
                // size value.
                int attachmentsSize = Utilities.toInteger(req.getParameter(KEY_ATTACHMENTS_SIZE),-1);
                final String attachmentsCategoriesJsonArrayString = req.getParameter(KEY_SELECTED_CATEGORY_VALUE);
                JSONArray attachmentsCategoriesJsonArray = null;
                // A blank value, or the two-character text "" (a JSON-encoded empty string),
                // becomes an empty category array. Any other text must parse as a JSON array;
                // otherwise the JSONArray constructor throws and the outer catch only logs it.
                if( Utilities.isStringValid(attachmentsCategoriesJsonArrayString) && !attachmentsCategoriesJsonArrayString.equalsIgnoreCase("\"\"")){
                    attachmentsCategoriesJsonArray = new JSONArray(attachmentsCategoriesJsonArrayString);
                }else{
                    attachmentsCategoriesJsonArray = new JSONArray();
                }
                // The builder writes the filters into the container it is given. That same
                // container is later handed to the downloader, which is how the chosen filters
                // reach the download step.
                AttachmentsExtractionQueryBuilder attachmentsExtractionQueryBuilder = new AttachmentsExtractionQueryBuilder(attachmentDownloadFilterContainer);
                attachmentsExtractionQueryBuilder.fillAttachmentDownloadFilterContainer(attachmentsSize,attachmentsCategoriesJsonArray,attachmentsTypes);

                List<Issue> issues =  attachmentsExtractionQueryBuilder.searchForIssues(userJqlQuery);
                // The container created above outlives the builder, so releasing the builder here
                // still leaves the filters for the download below.
                attachmentsExtractionQueryBuilder.dispose();
                attachmentsExtractionQueryBuilder  = null;
                // A null or empty search result skips the download, and this method then sends no
                // response of its own.
                if(issues!=null && issues.size()>0){
                    DownloadFilteredAttachments downloadFilteredAttachments = new DownloadFilteredAttachments(attachmentDownloadFilterContainer,getPluginLicenseManager(),getActiveObjects());
                    // The callback receives the streams once the download is done and answers with
                    // the full name of the main output file. Failures inside it are logged only,
                    // because the lambda cannot rethrow into doGet.
                    downloadFilteredAttachments.downloadAttachments(req, resp, issues, fileStreams -> {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("downloadAttachmentsPath", fileStreams.getFullMainFileOutputStreamName());
                            sendOkResponse(resp, jsonObject);
                        }catch (Exception e1){
                            ISLogger.getLogger().writeExceptionLog(e1);
                        }
                    });
                }
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    /**
     * Sets headers for a binary attachment download carrying the given file name. "Expires: 0" and
     * "must-revalidate" ask caches not to reuse the response.
     */
    private void prepareResponseForStreamDownload(final HttpServletResponse resp, final String fileName){
        try{
            if(resp!=null){
                resp.setHeader("Content-Description", "File Transfer");
                resp.setHeader("Content-Type", "application/octet-stream");
                resp.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
                resp.setHeader("Expires", "0");
                resp.setHeader("Cache-Control", "must-revalidate");
                resp.setContentType("application/octet-stream");
            }
        }catch (Exception e){
            // Header failures are logged and swallowed, so the caller carries on regardless.
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
    }

}
