/*
 * Stores per-project attachment limits as Active Objects IAttachProConfig rows, each linked to an
 * IAttachmentConfig, and finds them by ID or by project key. Create and update both pass through
 * setAttachmentProjectConfigValues and then save, so every write sets all five fields together.
 * Lookups by project key return null for a null or empty key. The delete and the array lookup log
 * exceptions instead of throwing them.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentConfig.IAttachmentConfig;

public class AttachmentProjectConfigEntity extends GeneralEntity<IAttachProConfig> {
	
	/**
	 * Column names handed to the GeneralEntity lookups below.
	 */
	public static final String FLD_ID = "ID";
	public static final String FLD_PROJECT_KEY = "PROJECT_KEY";
	
	public AttachmentProjectConfigEntity(ActiveObjects activeObjects) {
		super(IAttachProConfig.class, activeObjects);
	}

	public IAttachProConfig createAttachmentConfig(IAttachmentConfig attachmentConfig, 
			String projectKey, int maxNumOfAttach, long maxAttachSize){
		IAttachProConfig iAttachmentProjectConfig = this.newEntity();
		// A new row always starts enabled (1). Only updateAttachmentConfig can write another
		// value.
		setAttachmentProjectConfigValues(iAttachmentProjectConfig, attachmentConfig, projectKey, maxNumOfAttach, maxAttachSize, 1);
		iAttachmentProjectConfig.save();
		return iAttachmentProjectConfig;
	}
	
	public IAttachProConfig updateAttachmentConfig(IAttachmentConfig attachmentConfig, long projectConfigId,
			String projectKey, int maxNumOfAttach, long maxAttachSize, int isEnabled){
		// If no row has this ID, a new enabled row is created. The values below are then written
		// onto it, so the caller's isEnabled still applies and the row is saved a second time.
		IAttachProConfig iAttachmentProjectConfig = this.findEntityByCondition(FLD_ID, projectConfigId);
		if (iAttachmentProjectConfig == null) {
			iAttachmentProjectConfig = createAttachmentConfig(attachmentConfig, projectKey, maxNumOfAttach, maxAttachSize);
		}
		
		setAttachmentProjectConfigValues(iAttachmentProjectConfig, attachmentConfig, projectKey, maxNumOfAttach, maxAttachSize, isEnabled);
		iAttachmentProjectConfig.save();
		return iAttachmentProjectConfig;
	}
	
	public void deleteAttachmentProjectConfiguration(int id){
		try {
			IAttachProConfig iAttachProConfig = this.findEntityByCondition(FLD_ID, id);
			if (iAttachProConfig != null) {
				deleteFromDatabase(iAttachProConfig);
				iAttachProConfig = null;
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
	}
	public IAttachProConfig[] getAttachProConfigArray(){
		return getEntitiesArray();
	}
	
	public IAttachProConfig[] findAttachProConfigArray(String projectKey){
		IAttachProConfig[] iAttachProConfigsArray=null;
		try{
			// A null or empty key skips the query, so the method returns null rather than an empty
			// array. An exception also leaves null.
			if(projectKey != null && !projectKey.isEmpty()){
				GeneralEntity.Condition cond =new GeneralEntity.Condition();
				cond.addCondition(FLD_PROJECT_KEY, projectKey);
				iAttachProConfigsArray = this.getEntitiesArrayWithConditions(OP_EQUAL, cond, null);
			}
		}catch (Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return iAttachProConfigsArray;
	}
	public IAttachProConfig findAttachProConfig(String projectKey){
		IAttachProConfig iAttachProConfig=null;
		if(projectKey != null && !projectKey.isEmpty()){
			iAttachProConfig=this.findEntityByCondition(FLD_PROJECT_KEY,projectKey);
		}
		return iAttachProConfig;
	}
	/**
	 * Shared by create and update, so every write replaces the key, both limits, the linked config
	 * and the flag at once.
	 */
	private void setAttachmentProjectConfigValues(IAttachProConfig iAttachmentProjectConfig, 
			IAttachmentConfig attachmentConfig, String projectKey, int maxNumOfAttach, long maxAttachSize, int isEnabled){
		iAttachmentProjectConfig.setProjectKey(projectKey);
		iAttachmentProjectConfig.setMaxNumberOfAttachment(maxNumOfAttach);
		iAttachmentProjectConfig.setMaxAttachmentSize(maxAttachSize);
		iAttachmentProjectConfig.setAttachmentConfig(attachmentConfig);
		iAttachmentProjectConfig.setIsEnabled(isEnabled);
	}

}
