/*
 * Deletes issue attachments from a category, one at a time or in a batch, and answers with a JSON
 * object holding a message. Each deletion goes through a fresh AttachmentCategoryConfig, which
 * returns a name for any attachment it did not delete. In batch mode those names are gathered into
 * the message; in single mode the result is dropped. Failures are logged and answered with status
 * 500.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategoryConfig;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class JamDeleteIssueAttachment_Servlet extends HttpServlet {

    private final ActiveObjects activeObjects;

    public JamDeleteIssueAttachment_Servlet(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            StringBuilder deleteAttachmentsNamePermissionViolationString = new StringBuilder();

            String selectedAttachments = req.getParameter("selectedAttachments");
            // A non-empty selectedAttachments parameter selects batch mode, and the single-item
            // parameters are then ignored.
            if(selectedAttachments != null && !selectedAttachments.isEmpty()){
                JSONArray selectedAttachmentsJsonArray = new JSONArray(selectedAttachments);

                for(int i = 0; i < selectedAttachmentsJsonArray.length(); i++){
                    // Each array element is read as a string and parsed again as its own JSON
                    // object. So the client must send the objects JSON-encoded inside strings, for
                    // example ["{\"attachmentId\":\"10\"}"].
                    JSONObject selectedAttachmentJsonObject = new JSONObject(selectedAttachmentsJsonArray.getString(i));

                    if(selectedAttachmentJsonObject != null){
                        // Absent fields become null and are passed on as null.
                        String attachmentId = selectedAttachmentJsonObject.has("attachmentId") ? selectedAttachmentJsonObject.getString("attachmentId") : null;
                        String attachmentName = selectedAttachmentJsonObject.has("attachmentName") ? selectedAttachmentJsonObject.getString("attachmentName") : null;
                        String categoryId = selectedAttachmentJsonObject.has("categoryId") ? selectedAttachmentJsonObject.getString("categoryId") : null;
                        String projectKey = selectedAttachmentJsonObject.has("projectKey") ? selectedAttachmentJsonObject.getString("projectKey") : null;
                        String issueKey = selectedAttachmentJsonObject.has("issueKey") ? selectedAttachmentJsonObject.getString("issueKey") : null;

                        String undeletedAttachmentName = deleteAttachment(resp, attachmentId, attachmentName, categoryId, projectKey, issueKey);
                        if(undeletedAttachmentName != null){
                            // Returned names are appended with nothing between them and are later
                            // wrapped between <table> and </table>.
                            deleteAttachmentsNamePermissionViolationString.append(undeletedAttachmentName);
                        }
                    }
                }
            }
            else{
                String attachmentId = req.getParameter("attachmentId");
                String attachmentName = req.getParameter("attachmentName");
                String categoryId = req.getParameter("categoryId");
                String projectKey = req.getParameter("projectKey");
                String issueKey = req.getParameter("issueKey");

                // The returned name is not read, so in single mode the message is always empty.
                deleteAttachment(resp, attachmentId, attachmentName, categoryId, projectKey, issueKey);
            }

            JSONObject jsonObject = new JSONObject();
            // With two refused attachments, the message is "No permission to delete these
            // attachments: <table>", then both names, then "</table>". With none refused, the
            // message is an empty string.
            if(deleteAttachmentsNamePermissionViolationString.length() > 0){

                String message = "<table>".concat(deleteAttachmentsNamePermissionViolationString.toString()).concat("</table>");

                jsonObject.put("message", "No permission to delete these attachments: ".concat(message));
            }
            else{
                jsonObject.put("message", "");
            }
            PrintWriter printWriter = resp.getWriter();
            printWriter.append(jsonObject.toString());
            printWriter.flush();
            printWriter.close();
        } catch (Exception e) {
            // The status is set after any failure. If the writer has already sent body bytes, the
            // response may be committed and the status change has no effect.
            ISLogger.getLogger().writeExceptionLog(e, null);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds and disposes a config helper for each attachment and returns its result unchanged:
     * null when there is nothing to report, otherwise a name for the message.
     */
    @Deprecated
    private String deleteAttachment(HttpServletResponse resp, String attachmentId, String attachmentName,
                       String categoryId, String projectKey, String issueKey){

        AttachmentCategoryConfig attachmentCategoryConfig = new AttachmentCategoryConfig(activeObjects);

        String undeletedAttachmentName = attachmentCategoryConfig.deleteAttachment(attachmentId, attachmentName, categoryId, projectKey, issueKey);

        attachmentCategoryConfig.dispose();
        attachmentCategoryConfig = null;

        return undeletedAttachmentName;
    }

}
