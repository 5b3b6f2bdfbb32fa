/*
 * Preloaded ActiveObjects table, one row per issue key, holding that issue's cached attachment
 * count and total attachment size.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IAttachmentCounter extends Entity {
	public String getIssueKey();
	public void setIssueKey(String issueKey);
	public int getAttachmentsCount();
	public void setAttachmentsCount(int count);
	public long getAttachmentsSize();
	public void setAttachmentsSize(long size);
}
