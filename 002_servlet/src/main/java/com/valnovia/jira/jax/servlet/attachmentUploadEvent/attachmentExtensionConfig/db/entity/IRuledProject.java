/*
 * Active Objects row tying one project, by key and id, to the IProjectExtRole rule it follows.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IRuledProject extends Entity {

	/**
	 * Rules are looked up by this key.
	 */
	public String getProjectKey();
	
	public void setProjectKey(String projectKey);
	
	public long getProjectId();
	
	public void setProjectId(long projectId);
	
	public IProjectExtRole getProjectExtRole();
	
	public void setProjectExtRole(IProjectExtRole extRole);
}
