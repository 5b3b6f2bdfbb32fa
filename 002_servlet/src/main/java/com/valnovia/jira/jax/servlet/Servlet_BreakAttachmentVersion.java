/*
 * Breaks the version link of a categorized attachment on POST. Both the attachmentId and
 * categorizedId parameters must be non-blank, but only categorizedId, parsed as an integer, is
 * passed to CategorizedAttachments.breakVersion.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Servlet_BreakAttachmentVersion extends HttpServlet {

    private static final String KEY_ATTACHMENT_ID = "attachmentId";
    private static final String KEY_CATEGORIZED_ID = "categorizedId";

    private final ActiveObjects activeObjects;

    public Servlet_BreakAttachmentVersion(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {

            String attachmentId = req.getParameter(KEY_ATTACHMENT_ID);
            String categorizedId = req.getParameter(KEY_CATEGORIZED_ID);

            // Blank values skip the call without any response. A categorizedId that is not an
            // integer throws inside the try and is only logged.
            if (Utilities.isStringValid(attachmentId) && Utilities.isStringValid(categorizedId)) {

                CategorizedAttachments categorizedAttachments = new CategorizedAttachments(activeObjects);
                categorizedAttachments.breakVersion(Integer.valueOf(categorizedId));
            }
        } catch (Exception e) {

            // Failures are logged and the client receives an empty body with no error status.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
}
