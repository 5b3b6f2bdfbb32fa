/*
 * Preloaded ActiveObjects table where the tab key identifies the row and the active tab holds the
 * chosen value.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentsConfigTabs;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IAttachConfigTabs extends Entity {
	
	public String getTabKey();
	public void setTabKey(String tabKey);
	public String getActiveTab();
	public void setActiveTab(String activeTab);

}// End IAttachConfigTabs(...)
