/*
 * Stores which tab of the attachment settings is active, in a single row marked by a fixed tab
 * key. The getter and the updater both go through getDefaultAttachConfigTabs, which creates that
 * row on first use. Reading before any update therefore returns the unset active-tab field of a
 * freshly saved row.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentsConfigTabs;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;

public class AttachConfigTabs extends GeneralEntity<IAttachConfigTabs>{
	
	/**
	 * Fixed TAB_KEY value that marks the one row holding the active tab.
	 */
	private static final String KEY_ACTIVE_TAB = "activeTab";
	private static final String FLD_TAB_KEY = "TAB_KEY";
	
	public AttachConfigTabs(ActiveObjects ao) {
		super(IAttachConfigTabs.class, ao);
	}
	
	public synchronized void updateDefaultTab(String defaultTabValue){
		IAttachConfigTabs iAttachConfigTabs = getDefaultAttachConfigTabs();
		// Null or empty values are ignored, so the stored tab stays unchanged.
		if(iAttachConfigTabs != null && defaultTabValue != null && !defaultTabValue.isEmpty()){
			iAttachConfigTabs.setActiveTab(defaultTabValue);
			iAttachConfigTabs.save();
		}
	}// End updateDefaultTab(...)
	
	public synchronized String getActiveTab(){
		String activeTab = null;
		activeTab = getDefaultAttachConfigTabs() != null ? getDefaultAttachConfigTabs().getActiveTab() : null;
		return activeTab;
	}// End getActiveTab()
	
	private synchronized IAttachConfigTabs getDefaultAttachConfigTabs(){
		IAttachConfigTabs iAttachConfigTabs = findEntityByCondition(FLD_TAB_KEY, KEY_ACTIVE_TAB);
		if(iAttachConfigTabs == null){
			iAttachConfigTabs = newAttachConfigTabs();
		}
		return iAttachConfigTabs;
	}// End getDefaultAttachConfigTabs()
	
	private synchronized IAttachConfigTabs newAttachConfigTabs(){
		IAttachConfigTabs iAttachConfigTabs = newEntity();
		iAttachConfigTabs.setTabKey(KEY_ACTIVE_TAB);
		iAttachConfigTabs.save();
		return iAttachConfigTabs;
	}// End newAttachConfigTabs()
	

}// End AttachConfigTabs(...)
