/*
 * Handles a POST that renames a stored attachment record. Both request parameters are trimmed.
 * When the new name is non-empty, the record is looked up by its previous name and renamed through
 * AttachmentsEntity, which is then disposed. A missing or blank new name, or no record matching
 * the old name, changes nothing. No status or body is written here, so the container's default
 * response is sent.
 */
package com.valnovia.jira.jax.servlet.extractAttachment;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.AttachmentsEntity;
import com.valnovia.jira.jax.servlet.IAttachmentsEntity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenameAttachment_Servlet extends HttpServlet {

    private final ActiveObjects activeObjects;

    public RenameAttachment_Servlet(final ActiveObjects activeObjects){
        this.activeObjects = activeObjects;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A missing previous name stays null and is passed to the lookup as it is.
        String preAttachmentName =  req.getParameter("preAttachmentName") != null ? req.getParameter("preAttachmentName").trim() : null;
        String newAttachmentName =  req.getParameter("newAttachmentName") != null ? req.getParameter("newAttachmentName").trim() : null;

        // Trimming first means a name made only of spaces is rejected the same way as an empty
        // one.
        if(newAttachmentName != null && !newAttachmentName.isEmpty()){
            AttachmentsEntity attachmentsEntity = new AttachmentsEntity(this.activeObjects);
            IAttachmentsEntity iAttachmentEntity = attachmentsEntity.findIAttachmentsEntityByAttachmentName(preAttachmentName);
            if(iAttachmentEntity != null){
                attachmentsEntity.renameAttachmentTo(iAttachmentEntity, newAttachmentName, preAttachmentName);
            }
            attachmentsEntity.dispose();
            attachmentsEntity = null;
        }
    }
}
