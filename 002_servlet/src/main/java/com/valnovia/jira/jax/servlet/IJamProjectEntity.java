/*
 * Declares the Active Objects table for one project tied to an attachment record, holding the
 * project id, key and name. The reference set through setAttachmentsEntity is what
 * IAttachmentsEntity.getJamProjects reads back.
 */
package com.valnovia.jira.jax.servlet;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IJamProjectEntity extends Entity {
	public void setAttachmentId(int attachmentId);
	public int getAttachmentId();
	public void setAtlassianProjectId(long atlassianProjectId);
	public long getAtlassianProjectId();
	public String getProjectKey();
	public void setProjectKey(String projectKey);
	public String getProjectName();
	public void setProjectName(String projectName);

	public IAttachmentsEntity getAttachmentsEntity();
	public void setAttachmentsEntity(IAttachmentsEntity attachmentsEntity);
}
