/*
 * Reads and creates IUserCatSettings rows, matching the user and project key columns named by the
 * constants. The two-key lookup is find-or-create: when no row matches, a new one is saved and
 * returned, so callers get a record rather than nothing. The project-only lookup returns every
 * user's settings for a project and never creates anything.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity.IUserCatSettings;

public class UserCategorySettings extends GeneralEntity<IUserCatSettings>{
	public final static String FLD_USER_KEY = "USER_KEY";
	public final static String FLD_PROJECT_KEY = "PROJECT_KEY";
	
	public UserCategorySettings(ActiveObjects activeObjects) {
		super(IUserCatSettings.class, activeObjects);
	}
	
	/**
	 * The row is saved at once, so it is stored before any sorting or filter row refers to it.
	 */
	public synchronized IUserCatSettings newIUserCategorySettings(String userKey, String projectKey){
		IUserCatSettings iUserCategorySettings = newEntity();
		iUserCategorySettings.setUserKey(userKey);
		iUserCategorySettings.setProjectKey(projectKey);
		iUserCategorySettings.save();
		return iUserCategorySettings;
	}
	
	public synchronized IUserCatSettings findIUserCategorySettings(String userKey, String projectKey){
		IUserCatSettings iUserCategorySettings = null;
		Condition condition = new Condition();
		condition.addCondition(FLD_USER_KEY, userKey);
		condition.addCondition(FLD_PROJECT_KEY, projectKey);
		
		IUserCatSettings[] iUserCategorySettingsArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
		// When several rows share the same user and project pair, the first one returned is used.
		if(iUserCategorySettingsArray != null && iUserCategorySettingsArray.length > 0)
			iUserCategorySettings = iUserCategorySettingsArray[0];
		if(iUserCategorySettings==null)
			iUserCategorySettings = newIUserCategorySettings(userKey, projectKey);
			
		return iUserCategorySettings;
	}
	
	public IUserCatSettings[] findIUserCategorySettings(String projectKey){
		Condition condition = new Condition();
		condition.addCondition(FLD_PROJECT_KEY, projectKey);
		
		return getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
	}
}
