/*
 * Active Objects entity storing an integer flag, per project key, for whether attachment
 * versioning is enabled.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IVersionSettings extends Entity
{
	public String getProjectKey();

	public void setProjectKey(String projectKey);

	public int getIsVersionEnabled();

	public void setIsVersionEnabled(int isVersionEnabled);
}
