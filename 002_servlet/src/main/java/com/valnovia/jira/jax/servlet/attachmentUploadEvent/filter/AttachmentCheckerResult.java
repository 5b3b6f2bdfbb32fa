/*
 * Holds the outcome of an attachment upload check as a validity flag plus an optional error
 * message.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.filter;

/**
 * Class holds attachment checking results.
 *
 */
public class AttachmentCheckerResult {
	
	/**
	 * Defaults to valid, so a check that never sets it passes.
	 */
	private boolean isAttachmentValid = true;
	private String errorMessage = null;
	
	public AttachmentCheckerResult() {
		super();
	}

	public boolean isAttachmentValid() {
		return isAttachmentValid;
	}

	public void setAttachmentValid(boolean isAttachmentValid) {
		this.isAttachmentValid = isAttachmentValid;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
