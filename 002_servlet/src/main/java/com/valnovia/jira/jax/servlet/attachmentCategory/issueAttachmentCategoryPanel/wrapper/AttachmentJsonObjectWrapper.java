/*
 * Turns categorized attachments into JSON objects for the attachment category panel, with the
 * values filled in according to the user's category settings. toAttachmentJsonObject uses the
 * Attachment and the category, sorting and filter helpers that the caller passes in.
 * toChildAttachmentJsonObject builds its own helpers from the ActiveObjects field, so
 * setActiveObjects must be called before it. Both methods call getAttachmentPath, which returns
 * the URL and also writes the isDocument flag into the same JSON object. Any exception is logged,
 * and the object is returned with whatever keys were put before the failure.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel.wrapper;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.object.CategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.object.CategorySorting;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity.IUserCatSettings;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Generates JsonObject object for Attachment keeping in mind the user category settings
 */
public class AttachmentJsonObjectWrapper extends IAttachmentJsonObjectKeys {

    /**
     * Only read by toChildAttachmentJsonObject, and stays null until setActiveObjects is called.
     */
    private ActiveObjects activeObjects;


    public JSONObject toAttachmentJsonObject(ICategorizedAttach iCategorizedAttach, IUserCatSettings iUserCategorySettings, IAttachmentCategory iAttachmentCategory, Attachment attachment, CategorySorting categorySorting, CategoryFilter categoryFilter, HttpServletRequest req) {

        JSONObject attachmentJsonObject = new JSONObject();
        try {

            // The id and parentId come from the categorized-attachment row, while attachmentId
            // further down comes from the Jira attachment itself.
            attachmentJsonObject.put(KEY_ID, iCategorizedAttach.getID());
            attachmentJsonObject.put(KEY_PARENT_ID, iCategorizedAttach.getParentId());
            // A row with parentId 0 is a top-level entry: parentId 0 gives isFather 1, and
            // parentId 17 gives isFather 0.
            attachmentJsonObject.put(KEY_IS_FATHER, iCategorizedAttach.getParentId() == 0L ? 1 : 0);
            // The sorting index and checked state are looked up per user settings and category id,
            // so the same category can sort and filter differently for each user.
            attachmentJsonObject.put(KEY_CATEGORY_INDEX, categorySorting.getSortingIndex(iUserCategorySettings, iAttachmentCategory.getID()));
            attachmentJsonObject.put(KEY_IS_CATEGORY_CHECKED, categoryFilter.isChecked(iUserCategorySettings, iAttachmentCategory.getID()));
            attachmentJsonObject.put(KEY_CATEGORY_ID, iAttachmentCategory.getID());

            attachmentJsonObject.put(KEY_ATTACHMENT_ID, attachment.getId());
            attachmentJsonObject.put(KEY_ATTACHMENT_NAME, attachment.getFilename());
            // The JSON object is passed in so getAttachmentPath can also set isDocument on it.
            attachmentJsonObject.put(KEY_ATTACHMENT_PATH, getAttachmentPath(attachment, attachmentJsonObject, req));

            /* Extra information specific to version */
            attachmentJsonObject.put(KEY_VERSION_NUMBER, iCategorizedAttach.getVersionNumber());
            attachmentJsonObject.put(KEY_VERSION_DISPLAY_NAME, iCategorizedAttach.getVersionDisplayName());
            attachmentJsonObject.put(KEY_IS_BROKEN_VERSION, iCategorizedAttach.getIsBrokenVersion());

            // Delete permission is checked for the logged-in user against the attachment id, not
            // for the request object.
            attachmentJsonObject.put(KEY_ATTACH_DELETE_PERMISSION, JamUtils.canDeleteAttachmentPermission(UserUtils.getLoggedInUser(), attachment.getId()));
        } catch (Exception e) {
            // The caught exception ends the puts early, so the caller can get an object that lacks
            // later keys such as the path or version data.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return attachmentJsonObject;
    }

    /**
     * A null child gives an empty JSON object. Category keys appear only when the child has a
     * category, and path and version keys appear only when isGhostLine is false for its attachment
     * id.
     */
    public JSONObject toChildAttachmentJsonObject(ICategorizedAttach childCategorizedAttach, IUserCatSettings iUserCategorySettings, HttpServletRequest req) {

        JSONObject childAttachmentJsonObject = new JSONObject();
        try {
            CategorizedAttachments categorizedAttachments = null;
            CategoryFilter categoryFilter = null;
            CategorySorting categorySorting = null;
            if (childCategorizedAttach != null) {
                categorizedAttachments = new CategorizedAttachments(getActiveObjects());
                categoryFilter = new CategoryFilter(getActiveObjects());
                categorySorting = new CategorySorting(getActiveObjects());

                childAttachmentJsonObject.put(KEY_ID, childCategorizedAttach.getID());
                childAttachmentJsonObject.put(KEY_PARENT_ID, childCategorizedAttach.getParentId());
                // fatherId holds the same value as parentId for child entries.
                childAttachmentJsonObject.put(KEY_FATHER_ID, childCategorizedAttach.getParentId());
                childAttachmentJsonObject.put(KEY_ATTACHMENT_ID, childCategorizedAttach.getAttachmentId());
                childAttachmentJsonObject.put(KEY_ATTACHMENT_NAME, childCategorizedAttach.getAttachmentName());
                // The permission is checked by attachment id, and this call needs no Attachment
                // object.
                childAttachmentJsonObject.put(KEY_ATTACH_DELETE_PERMISSION, JamUtils.canDeleteAttachmentPermission(UserUtils.getLoggedInUser(), childCategorizedAttach.getAttachmentId()));

                // Without a category, isCategoryChecked, categoryIndex and categoryId are left out
                // of the object entirely.
                if (childCategorizedAttach.getAttachmentCategory() != null) {
					childAttachmentJsonObject.put(KEY_IS_CATEGORY_CHECKED, categoryFilter.isChecked(iUserCategorySettings, childCategorizedAttach.getAttachmentCategory().getID()));
					childAttachmentJsonObject.put(KEY_CATEGORY_INDEX, categorySorting.getSortingIndex(iUserCategorySettings, childCategorizedAttach.getAttachmentCategory().getID()));
                    childAttachmentJsonObject.put(KEY_CATEGORY_ID, childCategorizedAttach.getAttachmentCategory().getID());
                }


                // For ghost lines the Attachment is never looked up, so the object has no
                // attachmentPath, isDocument, isFather or version keys.
                if (!categorizedAttachments.isGhostLine(childCategorizedAttach.getAttachmentId())) {
                    // The Attachment is loaded by id here because the child row carries only the
                    // id and name.
                    childAttachmentJsonObject.put(KEY_ATTACHMENT_PATH, getAttachmentPath(JamUtils.findAttachmentById(childCategorizedAttach.getAttachmentId()), childAttachmentJsonObject, req));
                    childAttachmentJsonObject.put(KEY_PARENT_ID, childCategorizedAttach.getParentId());
                    childAttachmentJsonObject.put(KEY_IS_FATHER, childCategorizedAttach.getParentId() == 0L ? 1 : 0);
                    childAttachmentJsonObject.put(KEY_VERSION_NUMBER, childCategorizedAttach.getVersionNumber());
                    childAttachmentJsonObject.put(KEY_VERSION_DISPLAY_NAME, childCategorizedAttach.getVersionDisplayName());
                    childAttachmentJsonObject.put(KEY_IS_BROKEN_VERSION, childCategorizedAttach.getIsBrokenVersion());
                }

                //Disposing everything
                categorizedAttachments.dispose();
                categorizedAttachments = null;

                categoryFilter.dispose();
                categoryFilter = null;

                categorySorting.dispose();
                categorySorting = null;
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return childAttachmentJsonObject;
    }

    /**
     * Builds base URL, then context path if needed, then /secure/attachment/{id}/{fileName}. It
     * returns null for a null attachment, a null chosen file name, or any exception.
     * attachmentJsonObject may be null, and then only the URL is produced.
     */
    public String getAttachmentPath(Attachment attachment, JSONObject attachmentJsonObject, HttpServletRequest req) {

        StringBuilder attachmentUrl = null;
        Thumbnail thumbnail = null;

        try {
            if (attachment != null) {
                ThumbnailManager thumbnailManager = ComponentAccessor.getComponent(ThumbnailManager.class);

                // A thumbnail is asked for only when the attachment has an issue. Without one, the
                // thumbnail stays null and the attachment is treated as a document.
                if(!Objects.isNull(attachment.getIssue()))
                {
                    thumbnail = thumbnailManager.getThumbnail(attachment.getIssue(), attachment);
                }

                String fileName = null;
                // With a thumbnail the URL ends in the thumbnail's file name and isDocument is 0.
                // Without one it ends in the attachment's own file name and isDocument is 1.
                if (thumbnail != null) {
                    if (attachmentJsonObject != null)
                        attachmentJsonObject.put(KEY_IS_DOCUMENT, 0);

                    fileName = thumbnail.getFilename();
                }
                else {
                    if (attachmentJsonObject != null)
                        attachmentJsonObject.put(KEY_IS_DOCUMENT, 1);

                    fileName = attachment.getFilename();
                }

                if (fileName != null) {
                    attachmentUrl = new StringBuilder();
                    String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
                    attachmentUrl.append(baseUrl);

                    // The context path is added only when the base URL does not already end with
                    // it. A base ending in "/jira" with context "/jira" is left alone, while a
                    // base without it and context "/jira" becomes base +
                    // "/jira/secure/attachment/42/name".
                    if (req.getContextPath() != null && !req.getContextPath().isEmpty() && !baseUrl.endsWith(req.getContextPath()))
                        attachmentUrl.append(req.getContextPath());

                    attachmentUrl.append("/secure/attachment/");
                    attachmentUrl.append(attachment.getId());
                    attachmentUrl.append("/");
                    attachmentUrl.append(fileName);
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return attachmentUrl != null ? attachmentUrl.toString() : null;
    }

    private ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    /**
     * Must be called before toChildAttachmentJsonObject, which builds its helpers from this value.
     */
    public void setActiveObjects(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }
}
