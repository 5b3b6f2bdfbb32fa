/*
 * Holds one category's name and an ordered list of IssueAttachments groups, created lazily on the
 * first add or iteration. dispose clears and drops the list; a later add or iteration starts a
 * fresh empty one.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments.attachmentsDownloadStructure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryIssues {

    private String categoryName = null;
    private List<IssueAttachments> issuesList = null;

    public CategoryIssues(String categoryName) {
        this.categoryName = categoryName;
    }

    public void dispose() {
        if (issuesList != null) {
            issuesList.clear();
            issuesList = null;
        }
    }

    public void addIssueAttachment(IssueAttachments issueAttachments) {
        getAttachmentsList().add(issueAttachments);
    }

    /**
     * The iterator runs over the live ArrayList, so adding while iterating makes it throw
     * ConcurrentModificationException.
     */
    public Iterator<IssueAttachments> getAttachmentsIterator() {
        return getAttachmentsList().iterator();
    }

    private List<IssueAttachments> getAttachmentsList() {
        if (issuesList == null) {
            issuesList = new ArrayList<IssueAttachments>();
        }
        return issuesList;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
