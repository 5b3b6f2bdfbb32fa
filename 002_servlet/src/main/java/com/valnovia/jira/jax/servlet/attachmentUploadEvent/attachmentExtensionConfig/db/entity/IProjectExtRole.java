/*
 * Active Objects entity for one extension rule, linked one-to-many to the IRuledProject rows that
 * name its projects.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;

@Preload
public interface IProjectExtRole extends Entity {

	public String getAttachmentsExtentions();
	
	public void setAttachmentsExtentions(String attachmentsExtentions);
	
	/**
	 * 1 means whitelist and 0 means blacklist in ProjectExtRole's upload check.
	 */
	public int getIsWhiteList();
	
	public void setIsWhiteList(int isWhiteList);
	
	public String getDisplayMessage();
	
	public void setDisplayMessage(String displayMessage);
	
	/**
	 * New rows are enabled; a 0 disables the rule.
	 */
	@Default("1")
	public int getIsEnabled();
	
	public void setIsEnabled(int isEnabled);
	
	@OneToMany
	public IRuledProject[] getIRuledProjectsArray();
}
