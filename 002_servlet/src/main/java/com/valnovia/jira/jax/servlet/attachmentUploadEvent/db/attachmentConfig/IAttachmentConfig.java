/*
 * Preloaded ActiveObjects table holding the integer enable flag, with its project configuration
 * rows reached through a one-to-many link.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentConfig;

import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.IAttachProConfig;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;

@Preload
public interface IAttachmentConfig extends Entity  {

	public int getIsEnabled();
	public void setIsEnabled(int isEnabled);
	@OneToMany
	public IAttachProConfig[] getAttachProConfigArray();
}
