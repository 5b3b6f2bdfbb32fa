/*
 * Read-only pair of an attachment file name and a flag telling whether that file is blocked.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.filter;

public class AttachmentFile {
	private String name;
	private boolean isBlocked;
	
	public AttachmentFile(String name, boolean isBlocked) {
		this.name = name;
		this.isBlocked = isBlocked;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean getIsBlocked(){
		return isBlocked;
	}
	
	
	
}
