/*
 * Active Objects entity for one access restriction: an integer type for user, group or project
 * role, the restricted element's id or name as a string, and references to its category and
 * config.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IAttachCatRestrict extends Entity
{
	public int getType();

	public void setType(int type);

	public String getRestrictedFor();

	public void setRestrictedFor(String restrictedFor);
	
	public IAttachmentCategory getAttachmentCategory();

	public void setAttachmentCategory(IAttachmentCategory attachmentCategory);
	
	public IAttachCatConfig getAttachmentCategoryConfig();
	
	public void setAttachmentCategoryConfig(IAttachCatConfig attachmentCategoryConfig);
}
