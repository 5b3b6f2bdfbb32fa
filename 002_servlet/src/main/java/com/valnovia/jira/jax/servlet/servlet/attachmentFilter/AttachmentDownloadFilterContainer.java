/*
 * Holds a filtered download's criteria: category names, attachment type names and a size value.
 * Both lists are created on first access, so callers never get null and can fill them in place.
 */
package com.valnovia.jira.jax.servlet.servlet.attachmentFilter;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDownloadFilterContainer {
    private List<String> categories = null;
    private List<String> attachmentTypes = null;
    private int attachmentSize = 0;

    public List<String> getCategoriesList() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    public List<String> getAttachmentTypesList() {
        if (attachmentTypes == null) {
            attachmentTypes = new ArrayList<>();
        }
        return attachmentTypes;
    }

    public int getAttachmentSize() {
        return attachmentSize;
    }

    public void setAttachmentSize(int attachmentSize) {
        this.attachmentSize = attachmentSize;
    }
}
