/*
 * Keeps a per-project versioning flag as an int (1 on, 0 off). isVersioningEnabled reads the flag
 * and, when no row exists, stores a default row through newVersionSettings.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IVersionSettings;

@SuppressWarnings("serial")
public class VersionSettings 
extends GeneralEntity<IVersionSettings>{

	public static final String FLD_PROJECT_KEY = "PROJECT_KEY";

	public VersionSettings(ActiveObjects activeObjects) {
		super(IVersionSettings.class, activeObjects);
	}

	/**
	 * Despite its name, this upserts. The project key is written only when a new row is made, and
	 * the flag is overwritten either way. Errors are logged, and the method returns null or an
	 * unsaved entity.
	 */
	public IVersionSettings newVersionSettings(final String projectKey, final int isVersioningEnabled) {
		IVersionSettings iVersionSettings = null;
		try
		{
			iVersionSettings = findEntityByCondition(FLD_PROJECT_KEY, projectKey);
			if( iVersionSettings == null )
			{
				iVersionSettings = newEntity();
				iVersionSettings.setProjectKey(projectKey);
			}
			iVersionSettings.setIsVersionEnabled(isVersioningEnabled);
			iVersionSettings.save();
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return iVersionSettings;
	}
	
	/**
	 * Reading has a side effect: a missing project gets a row saved with 1. If an exception
	 * occurs, 1 is still returned.
	 */
	public int isVersioningEnabled(final String projectKey) {
		// versioning defaults to enabled; missing settings are created as enabled
		int isVersioningEnabled = 1;
		try
		{
			IVersionSettings iVersionSettings = findEntityByCondition(FLD_PROJECT_KEY, projectKey);
			if( iVersionSettings != null )
			{
				isVersioningEnabled = iVersionSettings.getIsVersionEnabled();
			}
			else
			{
				newVersionSettings(projectKey, 1);
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return isVersioningEnabled;
	}
}
