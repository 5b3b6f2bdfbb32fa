/*
 * Holds the two results of an attachment filter: the matching record IDs and the matching records.
 * Both start as null, and they stay null when the filter fails before it stores its results.
 */
package com.valnovia.jira.jax.servlet;

import java.util.List;

public class AttachmentFilterDataWrapper {
	
	private List<Integer> iAttachmentsEntityIdsList = null;
	private IAttachmentsEntity[] iAttachmentsEntityArray = null;
	
	
	public List<Integer> getAttachmentsEntityIdsList() {
		return iAttachmentsEntityIdsList;
	}
	public void setAttachmentsEntityIdsList(
			List<Integer> iAttachmentsEntityIdsList) {
		this.iAttachmentsEntityIdsList = iAttachmentsEntityIdsList;
	}
	public IAttachmentsEntity[] getAttachmentsEntityArray() {
		return iAttachmentsEntityArray;
	}
	public void setAttachmentsEntityArray(
			IAttachmentsEntity[] iAttachmentsEntityArray) {
		this.iAttachmentsEntityArray = iAttachmentsEntityArray;
	}
	
	
}
