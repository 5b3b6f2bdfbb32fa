/*
 * Keeps the stored per-issue attachment counters in step with Jira issue events. The bean
 * registers itself with the event publisher once Spring has set its properties and unregisters on
 * disposal, so onIssueEvent only runs in between. On creation it moves a counter found under the
 * form token held by a shared singleton onto the new issue key. On update it decrements the
 * counter for attachment change items whose new value is null, and on deletion it drops the
 * issue's counter record.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.attachment.Attachment;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.AttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.IAttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.AttachmentProjectConfigEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.IAttachProConfig;

import java.util.Iterator;
import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class AttachmentFilterDeleteListener implements InitializingBean, DisposableBean {
	
	private final EventPublisher eventPublisher;
	private final ActiveObjects activeObjects;
	
	public AttachmentFilterDeleteListener(ActiveObjects activeObjects, EventPublisher eventPublisher) {
		this.activeObjects = activeObjects;
		this.eventPublisher = eventPublisher;
	}
	
	/**
	 * Synchronized so only one event at a time reads and clears the shared form-token singleton
	 * and updates counters; events with no type id are ignored.
	 */
	@EventListener
	public synchronized void onIssueEvent(IssueEvent issueEvent) {
		if (issueEvent != null && issueEvent.getEventTypeId() != null) {
			// Handle new issue creation event.
			if ((issueEvent.getEventTypeId()).longValue() == (EventType.ISSUE_CREATED_ID).longValue()) {
				// The form token comes from a process-wide singleton, not from the event; a null
				// or empty token skips the whole branch.
				String issueFormToken = HorribleAttachmentFilterBackground.TempAttachmentData.getInstance().getIssueFormToken();
				// Update Active Object properties during issue creation.
				if (issueFormToken != null && !issueFormToken.isEmpty()) {
					AttachmentCounter attachmentCounter = new AttachmentCounter(this.activeObjects);
					// The counter is looked up by form token; setting the issue key and saving
					// rebinds that record to the created issue.
					IAttachmentCounter iAttachmentCounter = attachmentCounter.findAttachmentCounter(issueFormToken);
					if (iAttachmentCounter != null) {
						iAttachmentCounter.setIssueKey(issueEvent.getIssue().getKey());
						// Update Active Object properties.
						iAttachmentCounter.save();
						iAttachmentCounter = null;
					}
					// Cleared after use so the same token is not applied to a later created issue.
					HorribleAttachmentFilterBackground.TempAttachmentData.getInstance().clear();
					attachmentCounter.dispose();
					attachmentCounter = null;
				} 
			}
			//Listener for attachment update event.
			else if ((issueEvent.getEventTypeId()).longValue() == (EventType.ISSUE_UPDATED_ID).longValue()) {
				// Find changed items of the change log.
			   if (issueEvent != null && issueEvent.getIssue() != null && issueEvent.getChangeLog() != null) {
					List<GenericValue> changedItems = null;
					try {
						GenericValue changeLog = issueEvent.getChangeLog();
						// Loads the ChangeItem rows whose group is this change log's id, that is,
						// the individual field changes of this update.
						changedItems = changeLog.internalDelegator.findByAnd("ChangeItem", EasyMap.build("group", changeLog.get("id")));						
					} catch (GenericEntityException e) {
						ISLogger.getLogger().writeExceptionLog(e);
					} 
					Iterator<GenericValue> iterator = changedItems.iterator();
					while (iterator.hasNext()) {
						GenericValue changeItem = iterator.next();
						changeItem.getString("id");
						String field = changeItem.getString("field");
						changeItem.getString("oldstring");
						String newString = changeItem.getString("newstring");
						changeItem.getString("newvalue");
						String oldValue = changeItem.getString("oldvalue");

						// Only attachment changes are handled; other fields are skipped without
						// touching the database.
						if ("Attachment".equalsIgnoreCase(field)){
							try {
								AttachmentProjectConfigEntity attachmentProjectConfigEntity = new AttachmentProjectConfigEntity(this.activeObjects);
								AttachmentCounter attachmentCounter = new AttachmentCounter(this.activeObjects);
								IAttachProConfig iAttachProConfig =
										attachmentProjectConfigEntity.findAttachProConfig(
												issueEvent.getIssue().getProjectObject().getKey());
								
								Attachment oldAttachment = null;
								// The old value is parsed as an attachment id and looked up; a
								// null or empty value leaves oldAttachment null.
								if (oldValue != null && !oldValue.isEmpty()) {
									oldAttachment = JamUtils.findAttachmentById(Long.valueOf(oldValue));
								}
								
								IAttachmentCounter iAttachmentCounter = attachmentCounter.findAttachmentCounter(
										issueEvent.getIssue().getKey());
								long currentTotalAttachmentsSize = attachmentCounter.getTotalIssueAttachmentsSize
										(issueEvent.getIssue());
								// Uses the stored size when a counter exists for the issue key;
								// otherwise the helper derives one from the issue's attachment
								// count and current total size.
								long attachmentsSize = (iAttachmentCounter != null) ?
										iAttachmentCounter.getAttachmentsSize() :
										attachmentCounter.getAttachmentsSize(
												issueEvent.getIssue().getKey(), 
												attachmentCounter.getAttachmentsCount(issueEvent.getIssue().getKey()),
												currentTotalAttachmentsSize);
								// Difference between the stored total attachments size
								// and the current total size of the issue attachments.
								long sizeDiff = attachmentsSize - currentTotalAttachmentsSize;
								// Size of the removed attachment, falling back to the size difference.
								long oldAttachmentSize = (oldAttachment != null) ?
										oldAttachment.getFilesize() : sizeDiff; 
								
								// If new value is null, the attachment was deleted.
								if (newString == null) {
									// A null new value marks a removal; other changes leave the
									// counter as is. Example: stored size 500 and current total
									// 300 give sizeDiff 200, so if the old attachment can no
									// longer be found, 200 is decremented as its size.
									attachmentCounter.decrementAttachmentCounter(issueEvent.getIssue().getKey(), 
											iAttachProConfig, issueEvent.getIssue().getAttachments().size(), 
											oldAttachmentSize);
								}
								attachmentProjectConfigEntity.dispose();
								attachmentProjectConfigEntity = null;
								attachmentCounter.dispose();
								attachmentCounter = null;
							} catch (Exception e) {
								// A failure on one change item is logged and the loop goes on with
								// the next item.
								ISLogger.getLogger().writeExceptionLog(e);
							}
						} 
					}
				}
			}
			// Handle issue delete event: delete the attachment counter record of the issue.
			else if ((issueEvent.getEventTypeId()).longValue() == (EventType.ISSUE_DELETED_ID).longValue()) {
				// A new helper per event, disposed right after the record is deleted.
				AttachmentCounter attachmentCounter = new AttachmentCounter(this.activeObjects);
				IAttachmentCounter iAttachmentCounter = attachmentCounter.findAttachmentCounter(
						issueEvent.getIssue().getKey());
				attachmentCounter.deleteFromDatabase(iAttachmentCounter);
				attachmentCounter.dispose();
				iAttachmentCounter = null;
				attachmentCounter = null;
			} 
			
		}
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Without this registration the @EventListener method never receives events.
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		// Unregistering on bean disposal stops events reaching a discarded listener.
		eventPublisher.unregister(this);
	}

}
