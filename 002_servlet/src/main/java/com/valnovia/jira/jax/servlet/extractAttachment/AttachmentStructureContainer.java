/*
 * Holds one attachment chosen for export: the Jira attachment, its content bytes, the file name to
 * use in the output, and the category folder name, all filled in by
 * AttachmentsDirectoryStructure.buildStructure.
 */
package com.valnovia.jira.jax.servlet.extractAttachment;

import com.atlassian.jira.issue.attachment.Attachment;

public class AttachmentStructureContainer {
	
	private Attachment attachment = null;
	private byte[] attachmentByteArray = null;
	/**
	 * Either the attachment's own file name or, for a repeated name on the same issue, that name
	 * with a number added.
	 */
	private String attachmentName = null;
	/**
	 * Set only when grouping by category; otherwise it stays null.
	 */
	private String categoryName = null;
	
	public Attachment getAttachment() {
		return attachment;
	}
	
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}
	
	public byte[] getAttachmentByteArray() {
		return attachmentByteArray;
	}
	
	public void setAttachmentByteArray(byte[] attachmentByteArray) {
		this.attachmentByteArray = attachmentByteArray;
	}
		
	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

}
