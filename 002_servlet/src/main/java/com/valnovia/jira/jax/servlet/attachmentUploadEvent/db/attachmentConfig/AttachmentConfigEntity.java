/*
 * Keeps one global enable flag for attachment handling in an ActiveObjects row, and only ever uses
 * the first row that getEntitiesArray returns. getAttachmentConfig creates that row with the flag
 * set to 1 when none exists. updateAttachmentConfig creates the row with the requested value if
 * needed, then sets and saves that value on whichever row it found.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentConfig;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;

public class AttachmentConfigEntity extends GeneralEntity<IAttachmentConfig> {
	
	public static final String FLD_PROJECT_KEY = "PROJECT_KEY";

	public AttachmentConfigEntity(ActiveObjects ao) {
		super(IAttachmentConfig.class, ao);
	}

	/**
	 * Saves a new row with the given flag; both callers reach this only when no row was found.
	 */
	private IAttachmentConfig createAttachmentConfig(int isEnabled){
		IAttachmentConfig ac = newEntity();
		ac.setIsEnabled(isEnabled);
		ac.save();
		return ac;
	}
	
	public IAttachmentConfig updateAttachmentConfig(int isEnabled){
		IAttachmentConfig ac =  findAttachmentConfig();
		if(ac == null){
			ac = createAttachmentConfig(isEnabled);
		}
		ac.setIsEnabled(isEnabled);
		ac.save();
		return ac;
	}
	
	public IAttachmentConfig getAttachmentConfig(){
		IAttachmentConfig ac = null;
		IAttachmentConfig[] acs = getEntitiesArray();
		if(acs != null && acs.length > 0){
			ac = acs[0];
		}
		if(ac == null){
			ac = createAttachmentConfig(1);
		}
		return ac;
	}

	private IAttachmentConfig findAttachmentConfig(){
		IAttachmentConfig ac = null;
		IAttachmentConfig[] acs = getEntitiesArray();
		if(acs != null && acs.length > 0){
			ac = acs[0];
		}
		return ac;
	}
}
