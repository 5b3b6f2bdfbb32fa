/*
 * Fetches an issue's attachments through the attachment manager from ComponentAccessor; any
 * exception is logged through ISLogger and turns the result into null.
 */
package com.valnovia.jira.jax.servlet.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.util.List;

public class AttachmentUtils {
	public static List<Attachment> findAttachmentsListFor(Issue issue) {
		// This stays null if the lookup throws, so callers must handle null as well as an empty
		// list.
		List<Attachment> attachmentsList = null;
		try {
			AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();
			attachmentsList = attachmentManager.getAttachments(issue);
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception, null);
		}
		return attachmentsList;
	}

}
