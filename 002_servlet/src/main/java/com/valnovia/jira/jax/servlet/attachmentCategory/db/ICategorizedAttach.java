/*
 * Active Objects entity recording an attachment's category by project, issue and attachment id,
 * plus its name and version data. Parent id and broken-version flag have a schema default of 0, so
 * rows created without them read as 0.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;

@Preload
public interface ICategorizedAttach extends Entity
{
	public long getProjectId();

	public void setProjectId(long projectId);

	public long getIssueId();

	public void setIssueId(long issueId);

	public long getAttachmentId();
	
	public void setAttachmentId(long attachmentId);

	public String getAttachmentName();

	public void setAttachmentName(String attachmentName);
	
	public int getVersionNumber();

	public void setVersionNumber(int versionNumber);
	
	public String getVersionDisplayName();

	public void setVersionDisplayName(String versionDisplayName);
	
	@Default("0")
	public long getParentId();
	
	public void setParentId(long parentId);
	
	@Default("0")
	public int getIsBrokenVersion();
	
	public void setIsBrokenVersion(int isBrokenVersion);

	public IAttachmentCategory getAttachmentCategory();

	public void setAttachmentCategory(IAttachmentCategory attachmentCategory);
}
