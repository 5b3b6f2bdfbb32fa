/*
 * Decides whether an attachment may be added to a project by looking up, through ActiveObjects, a
 * rule that blocks its extension, and returns the verdict as an AttachmentCheckerResult. The
 * constructor stores the store, project key and file name. The check builds a short-lived
 * ProjectExtRole for one lookup and disposes it. Calling dispose first would leave the check
 * working with null values.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object.ProjectExtRole;

public class ProjectExtRoleResult {
	private ActiveObjects activeObjects = null;
	private String attachmentName = null;
	private String projectKey = null;

	public ProjectExtRoleResult(ActiveObjects activeObjects, String projectKey, String attachmentName) {
		this.attachmentName = attachmentName;
		this.activeObjects = activeObjects;
		this.projectKey = projectKey;
	}
	
	/**
	 * Clears the stored values, so any later check passes nulls to the lookup.
	 */
	public void dispose() {
		this.attachmentName = null;	
		this.activeObjects = null;
		this.projectKey = null;
	}
	
	public AttachmentCheckerResult checkForAttachmentExtensionValidity(){
		boolean isAttachmentValid = false;
		String errorMessage = null;
		IProjectExtRole iProjectExtRole = isAttachmentExtensionValidForCurrentProject(getAttachmentName());
		// A null rule means nothing blocks the file, so it passes with no message.
		if (iProjectExtRole == null) {
			isAttachmentValid = true;
		} else {
			isAttachmentValid = false;
			errorMessage = iProjectExtRole.getDisplayMessage();
			// Falls back to fixed text when the rule has no custom message, so a rejection always
			// carries one.
			if (errorMessage == null || errorMessage.isEmpty()) {
				errorMessage = "The extension of this attachment is not allowed.";
			}
		}
		AttachmentCheckerResult attachmentCheckerResult = new AttachmentCheckerResult();
		attachmentCheckerResult.setAttachmentValid(isAttachmentValid);
		attachmentCheckerResult.setErrorMessage(errorMessage);
		return attachmentCheckerResult;
	}
	

	/**
	 * Returns the matching rule that blocks the attachment, or null when the attachment is
	 * allowed because no enabled rule blocks it (the rules skip a disabled one).
	 */
	private IProjectExtRole isAttachmentExtensionValidForCurrentProject(String attachmentName) {
		
		ProjectExtRole projectExtRole = new ProjectExtRole(this.getActiveObjects());
		IProjectExtRole iProjectExtRole = projectExtRole.isAttachmentExtensionValid(attachmentName, getProjectKey());

		// The helper is released right after its single lookup, and the rule it returned is kept.
		if (projectExtRole!= null) {
			projectExtRole.dispose();
			projectExtRole = null;
		}
		return iProjectExtRole;
	}


	private String getProjectKey() {
		return projectKey;
	}
	
	public ActiveObjects getActiveObjects() {
		return activeObjects;
	}

	private String getAttachmentName() {
		return attachmentName;
	}
}
