/*
 * Groups attachments by issue key in a lazily created HashMap of lists. The first attachment for a
 * key creates its list, and later ones are appended to it. Readers iterate the keys and then each
 * key's list; key order follows the HashMap, not insertion order. dispose drops the map, and later
 * use starts empty.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments.attachmentsDownloadStructure;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IssueAttachments {

    private Map<String, List<Attachment>> issue_AttachmentsList_Map = null;

    public void dispose() {
        if (issue_AttachmentsList_Map != null) {
            issue_AttachmentsList_Map.clear();
            issue_AttachmentsList_Map = null;
        }
    }

    public void addAttachment(String issueKey, Attachment attachment) {
        List<Attachment> attachmentsList = getIssue_AttachmentsList_Map().get(issueKey);
        if (attachmentsList == null) {
            attachmentsList = new ArrayList<Attachment>();
            getIssue_AttachmentsList_Map().put(issueKey, attachmentsList);
        }
        attachmentsList.add(attachment);
    }

    /**
     * Returns null, not an empty iterator, when the key has no list. Callers that iterate this
     * object's own keys never reach that case.
     */
    public Iterator<Attachment> getAttachmentsIterator(String issueKey) {
        return getIssue_AttachmentsList_Map().get(issueKey) != null ? getIssue_AttachmentsList_Map().get(issueKey).iterator() : null;
    }

    private Map<String, List<Attachment>> getIssue_AttachmentsList_Map() {
        if (issue_AttachmentsList_Map == null) {
            issue_AttachmentsList_Map = new HashMap<String, List<Attachment>>();
        }
        return issue_AttachmentsList_Map;
    }

    public Iterator<String> getIssueKeysIterator() {
        return getIssue_AttachmentsList_Map().keySet().iterator();
    }
}
