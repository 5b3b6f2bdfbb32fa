/*
 * Active Objects entity for a project's attachment-category settings: an integer enabled flag,
 * compared against 1 elsewhere, the project key, and the categories and restrictions referencing
 * it.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;

@Preload
public interface IAttachCatConfig extends Entity
{
	public int getIsEnabled();

	public void setIsEnabled(int isEnabled);

	public String getProjectKey();

	public void setProjectKey(String projectKey);

	@OneToMany
	public IAttachmentCategory[] getAttachmentCategoryArray();

	@OneToMany
	public IAttachCatRestrict[] getIAttachCatAccessRestriction();
}
