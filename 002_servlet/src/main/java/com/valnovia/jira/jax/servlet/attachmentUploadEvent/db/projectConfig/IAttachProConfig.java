/*
 * Active Objects entity holding one project's attachment limits and enabled flag, plus a reference
 * to its IAttachmentConfig; @Preload loads all columns with each row.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig;

import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentConfig.IAttachmentConfig;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;

@Preload
public interface IAttachProConfig extends Entity {
	
	/**
	 * New rows default to 1, the same value createAttachmentConfig writes.
	 */
	@Default("1")
	int getIsEnabled();
	void setIsEnabled(int isEnabled);
	
	String getProjectKey();
	void setProjectKey(String projectKey);

	long getMaxAttachmentSize();
	void setMaxAttachmentSize(long maxAttachmentSize);

	long getMaxNumberOfAttachment();
	void setMaxNumberOfAttachment(long maxNumberOfAttachment);

	IAttachmentConfig getAttachmentConfig();
	void setAttachmentConfig(IAttachmentConfig attachmentConfig);
	

}
