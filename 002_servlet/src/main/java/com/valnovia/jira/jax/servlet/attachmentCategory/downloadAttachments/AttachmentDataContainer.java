/*
 * Plain holder for one attachment going into the zip download. It keeps the bytes plus the
 * category name, issue key and file name that together form its path inside the archive, as
 * category/issue/file.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments;

public class AttachmentDataContainer {
	/**
	 * The whole file content is held in memory.
	 */
	private byte[] attachmentBytesArray = null;
	private String categoryName = null, issueKey = null, attachmentFileName = null;
	
	public byte[] getAttachmentBytesArray() {return attachmentBytesArray;}
	public void setAttachmentBytesArray(byte[] attachmentBytesArray) {this.attachmentBytesArray = attachmentBytesArray;}
	public String getCategoryName() {return categoryName;}
	public void setCategoryName(String categoryName) {this.categoryName = categoryName;}
	public String getIssueKey() {return issueKey;}
	public void setIssueKey(String issueKey) {this.issueKey = issueKey;}
	public String getAttachmentFileName() {return attachmentFileName;}
	public void setAttachmentFileName(String attachmentFileName) {this.attachmentFileName = attachmentFileName;}
}
