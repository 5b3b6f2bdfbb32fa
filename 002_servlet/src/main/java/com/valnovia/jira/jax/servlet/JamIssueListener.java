/*
 * Keeps attachment category records in step with attachment removals. The listener registers with
 * the event publisher once Spring has set its properties, and unregisters on destroy. Between
 * those calls, each issue-updated event is passed to newIssueFieldUpdateMessage. That method loads
 * the change items of the event's change log. For each Attachment change that carries an old value
 * but no new string, it deletes the matching categorized-attachment record held in Active Objects,
 * found by project, issue and attachment id.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;

import java.util.Iterator;
import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class JamIssueListener implements InitializingBean, DisposableBean {

    /**
     * Compared case-insensitively with each change item's field, so a field named "attachment"
     * also matches.
     */
    public static final String FIELD_NAME_ATTACHMENT = "Attachment";

    private final EventPublisher eventPublisher;
    private final ActiveObjects activeObjects;

    public JamIssueListener(final EventPublisher eventPublisher, ActiveObjects activeObjects) {
        this.eventPublisher = eventPublisher;
        this.activeObjects = activeObjects;
    }

    /**
     * Called by the event publisher only while this bean is registered. Events of any type other
     * than issue updated are ignored, and any exception is logged rather than passed back to the
     * publisher.
     */
    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        try {
            if (issueEvent.getEventTypeId() == EventType.ISSUE_UPDATED_ID) {
                newIssueFieldUpdateMessage(issueEvent);
            }
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        }
    }

    public String newIssueFieldUpdateMessage(IssueEvent issueEvent) {
        StringBuilder fullString = null;
        try {

            // Go through the changed items of the issue
            if (issueEvent.getChangeLog() != null) {

                List<GenericValue> changedItems = null;
                try {
                    GenericValue changeLog = issueEvent.getChangeLog();
                    // Change items belong to a change log through their group column, so querying
                    // ChangeItem with group equal to the change log id returns every field changed
                    // in this one update.
                    changedItems = changeLog.internalDelegator.findByAnd("ChangeItem", EasyMap.build("group", changeLog.get("id")));
                } catch (GenericEntityException ge) {
                    ISLogger.getLogger().writeExceptionLog(ge, null);
                }
                Iterator<GenericValue> iterator = changedItems.iterator();
                while (iterator.hasNext()) {
                    GenericValue changeItem = iterator.next();
                    String field = changeItem.getString("field");
                    changeItem.getString("oldstring");
                    String newString = changeItem.getString("newstring");
                    String newValue = changeItem.getString("newvalue");
                    String oldValue = changeItem.getString("oldvalue");
                    // Check here if an attachment was removed
                    if (FIELD_NAME_ATTACHMENT.equalsIgnoreCase(field)) {
                        // A removal shows as a change item whose new string is null and whose old
                        // value holds the removed attachment id, e.g. old value "10200" gives
                        // attachment id 10200. A value that is not a number makes Long.valueOf
                        // throw, which the outer catch logs, and the remaining change items are
                        // then not processed.
                        if (newString == null && oldValue != null && !oldValue.isEmpty()) {
                            /**
                             * Then delete its category from the db
                             */
                            long attachmentId = Long.valueOf(oldValue);
                            long issueId = issueEvent.getIssue().getId();
                            long projectId = issueEvent.getIssue().getProjectId();
                            // A fresh accessor is built for each removed attachment and disposed
                            // right after the lookup and delete.
                            CategorizedAttachments categorizedAttachments = new CategorizedAttachments(activeObjects);
                            ICategorizedAttach iCategorizedAttach = categorizedAttachments .findCategorizedAttachmentBy(projectId, issueId, attachmentId);
                            if (iCategorizedAttach == null) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("CategorizedAttach ");
                                builder.append(" with: Project Id: ");
                                builder.append(projectId);
                                builder.append(", and Issue Id: ");
                                builder.append(issueId);
                                builder.append(", and Attachment Id: ");
                                builder.append(attachmentId);
                                builder.append(" equal null");
                                builder.append(" (Attachment Name: ");
                                builder.append(newValue);
                                builder.append(")");
                            }
                            // If no record exists for this project, issue and attachment, nothing
                            // is deleted and processing moves on.
                            if (iCategorizedAttach != null) {
                                categorizedAttachments.deleteFromDatabase(iCategorizedAttach);
                            }
                            categorizedAttachments.dispose();
                            categorizedAttachments = null;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        }
        return fullString != null ? fullString.toString() : null;
    }

    @Override
    public void destroy() throws Exception {
        // Counterpart of afterPropertiesSet. Without it, the publisher would keep delivering
        // events to a destroyed bean.
        eventPublisher.unregister(this);
    }



    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration happens only after Spring has injected the publisher and Active Objects, so
        // onIssueEvent never runs before both fields are set.
        eventPublisher.register(this);
    }

}
