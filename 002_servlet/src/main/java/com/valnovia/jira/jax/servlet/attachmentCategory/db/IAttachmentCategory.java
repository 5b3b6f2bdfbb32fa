/*
 * Active Objects entity for one attachment category of a project: name, color, an integer default
 * flag, the project key and a reference to its config. Each OneToMany getter returns the
 * issue-type links, access restrictions or categorized attachments whose category reference points
 * back at this row.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;

@Preload
public interface IAttachmentCategory extends Entity
{
	public int getIsDefault();

	public void setIsDefault(int isDefault);

	public String getCategoryName();

	public void setCategoryName(String categoryName);

	public String getProjectKey();

	public void setProjectKey(String projectKey);
	
	public String getColor();
	
	public void setColor(String color);
	
	public IAttachCatConfig getAttachmentCategoryConfig();
	
	public void setAttachmentCategoryConfig(IAttachCatConfig attachmentCategoryConfig);

	@OneToMany
	public IAttCatIssueType[] getIAttachCatIssueTypeArray();
	
	@OneToMany
	public IAttachCatRestrict[] getIAttachCatAccessRestriction();

	@OneToMany
	public ICategorizedAttach[] getICategorizedAttachments();
}
