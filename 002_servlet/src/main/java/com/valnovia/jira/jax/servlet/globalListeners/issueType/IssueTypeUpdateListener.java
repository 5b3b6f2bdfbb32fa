/*
 * Listens for Jira issue-updated events and, when an update changes an issue's type, rewrites the
 * stored attachment-category issue-type entries of that issue's project from the old type id to
 * the new one. Spring calls afterPropertiesSet to register the listener with the event publisher
 * and destroy to unregister it, so events arrive only between those two calls. onIssueEvent reads
 * the update's change items from the change log, picks the items for the issue type field, and
 * loads the project's configuration through AttachmentCategoryConfig. It then hands each
 * category's issue-type entries to updateIAttCatIssueTypeValue, which saves every entry whose id
 * matches the old type.
 */
package com.valnovia.jira.jax.servlet.globalListeners.issueType;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttCatIssueType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategoryConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import webwork.action.ActionContext;

public class IssueTypeUpdateListener implements InitializingBean, DisposableBean {

	/**
	 * Matched case-insensitively against each change item's "field" value.
	 */
	public static final String ISSUE_EVENT_FLD_NAME_ISSUE_TYPE = "issuetype";
	/**
	 * When the event parameters contain this key, the event is ignored and no mapping is changed.
	 */
	public static final String ISSUE_EVENT_PARAM_EVENT_SOURCE = "eventsource";

	private final ActiveObjects activeObjects;
	private final EventPublisher eventPublisher;

	/**
	 * jiraHome is accepted but not stored; only the publisher and ActiveObjects are kept.
	 */
	public IssueTypeUpdateListener(JiraHome jiraHome, ActiveObjects activeObjects, EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
		this.activeObjects = activeObjects;
	}

	@EventListener
	public void onIssueEvent(IssueEvent issueEvent) {
		// Only issue-updated events are examined; every other event type returns without work.
		if (issueEvent.getEventTypeId().equals(EventType.ISSUE_UPDATED_ID)) {
			List<GenericValue> changedItems = null;
			boolean isDirectListener = false;

			try {
				// get the change log of the update event.
				GenericValue changeLog = issueEvent.getChangeLog();

				// getting the changeLog items for the update event
				if (changeLog != null && changeLog.internalDelegator != null) {
					// All ChangeItem rows whose "group" equals the change log id belong to this
					// one update, so a single update can yield several items.
					changedItems = changeLog.internalDelegator.findByAnd("ChangeItem", EasyMap.build("group", changeLog.get("id")));
					// The event-source check is made only when a change log exists; with no change
					// log, changedItems stays null and the loop below is skipped.
					isDirectListener = issueEvent.getParams() != null ? issueEvent.getParams().containsKey(ISSUE_EVENT_PARAM_EVENT_SOURCE) : false;
				}
			} catch (GenericEntityException e) {
				// If the lookup throws, changedItems is still null, so nothing is updated for this
				// event.
				isDirectListener = false;
				ISLogger.getLogger().writeExceptionLog(e, null);
			}

			// Check if the event has changed the Issue Type
			if (!isDirectListener && changedItems != null) {
				// Iterates over the changes
				for (Iterator<GenericValue> iterator = changedItems.iterator(); iterator.hasNext();) {
					GenericValue changeItem = iterator.next();
					String field = changeItem.getString("field");
					String oldIssueTypeId = changeItem.getString("oldvalue");
					String newIssueTypeId = changeItem.getString("newvalue");
					// For an issue type item, oldvalue and newvalue hold the previous and new
					// issue type ids.
					if (ISSUE_EVENT_FLD_NAME_ISSUE_TYPE.equalsIgnoreCase(field)) {
						// If we have an Issue Type update event, update the
						// JAX mappings items
						String projectKey = issueEvent.getProject() != null ? issueEvent.getProject().getKey() : null;
						// All three values must be non-empty; for example, project ABC with old id
						// 1 and new id 3 passes, while a change to or from an empty type does
						// nothing.
						if (projectKey != null && !projectKey.isEmpty() && oldIssueTypeId != null && !oldIssueTypeId.isEmpty() && newIssueTypeId != null && !newIssueTypeId.isEmpty()) {
							AttachmentCategoryConfig attachmentCategoryConfig = new AttachmentCategoryConfig(this.activeObjects);
							IAttachCatConfig iAttachCatConfig = attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(projectKey);
							if (iAttachCatConfig != null) {
								IAttachmentCategory[] iAttachmentCategories = iAttachCatConfig.getAttachmentCategoryArray();
								if (iAttachmentCategories != null) {
									for (IAttachmentCategory iAttachmentCategory : iAttachmentCategories) {
										IAttCatIssueType[] iAttCatIssueTypesArray = iAttachmentCategory.getIAttachCatIssueTypeArray();
										// Every category of the project is processed, so one type
										// change is applied across all categories that reference
										// the old id.
										updateIAttCatIssueTypeValue(iAttCatIssueTypesArray, oldIssueTypeId, newIssueTypeId);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Entries are matched ignoring case and saved one at a time; a null array is a no-op, and an
	 * entry with a null id is left unchanged.
	 */
	private void updateIAttCatIssueTypeValue(IAttCatIssueType[] iAttCatIssueTypesArray, String oldIssueTypeId, String newIssueTypeId) {
		if (iAttCatIssueTypesArray != null) {
			for (IAttCatIssueType iAttCatIssueType : iAttCatIssueTypesArray) {
				String currentIssueTypeId = iAttCatIssueType.getIssueTypeId();
				if (currentIssueTypeId != null && currentIssueTypeId.equalsIgnoreCase(oldIssueTypeId)) {
					// Update the Issue Type value of the attachment category
					// issue type entry
					iAttCatIssueType.setIssueTypeId(newIssueTypeId);
					iAttCatIssueType.save();
				}
			}
		}
	}

	/**
	 * Without this registration onIssueEvent is never invoked; a null publisher leaves the
	 * listener unregistered.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (eventPublisher != null) {
			eventPublisher.register(this);
		}
	}

	@Override
	public void destroy() throws Exception {
		// Unregisters so the publisher stops delivering events to this instance after the bean is
		// destroyed.
		if (eventPublisher != null) {
			eventPublisher.unregister(this);
		}
	}

	/**
	 * Returns null when no pid is present or when the project lookup throws; the failure is only
	 * logged.
	 */
	private String getCurrentProjectKey() {
		String currentProjectKey = null;
		try {
			if (getCurrentProjectId() != -1) {
				currentProjectKey = JamUtils.findProjectById(getCurrentProjectId()).getKey();
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return currentProjectKey;
	}

	private long getCurrentProjectId() {
		String pid = null;
		try {
			Map<?, ?> parameters = ActionContext.getParameters();
			// Expects the request parameter map to hold String arrays; a missing "pid" makes the
			// index throw, which is logged and leaves pid null.
			String[] ids = (String[]) parameters.get("pid");
			pid = ids[0];
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		// For example, "10000" yields 10000, while an absent or empty pid yields -1.
		return pid != null && !pid.isEmpty() ? Long.valueOf(pid) : -1;
	}
}
