/*
 * Active Objects entity linking one attachment category to one issue type id, stored as a string;
 * @Preload loads its fields eagerly.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IAttCatIssueType extends Entity
{
	public String getIssueTypeId();

	public void setIssueTypeId(String issueTypeId);

	public IAttachmentCategory getAttachmentCategory();

	public void setAttachmentCategory(IAttachmentCategory attachmentCategory);
}
