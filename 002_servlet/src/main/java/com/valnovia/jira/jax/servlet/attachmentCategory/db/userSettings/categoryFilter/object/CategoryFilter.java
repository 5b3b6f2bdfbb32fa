/*
 * Reads and writes per-user category filter rows, each tying a category ID and checked flag to a
 * user settings row. Lookups go through findCategoryFilter, which the update, delete and isChecked
 * methods build on.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.entity.ICategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity.IUserCatSettings;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.object.UserCategorySettings;

public class CategoryFilter extends GeneralEntity<ICategoryFilter> {

	public static final String FLD_CATEGORY_ID = "CATEGORY_ID";
	public static final String FLD_IS_CHECKED = "IS_CHECKED";
	public static final String FLD_USER_CATEGORY_SETTINGS_ID = "USER_CATEGORY_SETTINGS_ID";
	
	public CategoryFilter(ActiveObjects activeObjects) {
		super(ICategoryFilter.class, activeObjects);
	}
	
	/**
	 * Only updates: if no filter matches, nothing is created and the call does nothing.
	 */
	public void updateCategoryCheckedValue(final IUserCatSettings iUserCatSettings, final int categoryId, final int isChecked) {
		ICategoryFilter iCategoryFilter = findCategoryFilter(iUserCatSettings, categoryId);
		if( iCategoryFilter != null )
		{
			iCategoryFilter.setIsChecked(isChecked);
			iCategoryFilter.save();
		}
	}
	
	/**
	 * Matches on settings ID and category ID with equality. With null settings only the category
	 * ID is used, so a filter from any settings row may match. When several rows match, the first
	 * one returned is used.
	 */
	public ICategoryFilter findCategoryFilter (final IUserCatSettings iUserCatSettings,final int categoryId) {
		ICategoryFilter iCategoryFilter = null;
		final Condition condition = new Condition();
		if( iUserCatSettings != null )
		{
			condition.addCondition(FLD_USER_CATEGORY_SETTINGS_ID, iUserCatSettings.getID());
		}
		condition.addCondition(FLD_CATEGORY_ID, categoryId);
		final ICategoryFilter[] iCategoryFilterArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
		
		if( iCategoryFilterArray != null && iCategoryFilterArray.length > 0 )
		{
			iCategoryFilter = iCategoryFilterArray[0];
		}
		
		return iCategoryFilter;
	}

	/**
	 * Always inserts a new row without checking for an existing filter with the same settings and
	 * category.
	 */
	public ICategoryFilter newCategoryFilter(final IUserCatSettings iUserCategorySettings, final int categoryId, int isChecked) {
		ICategoryFilter iCategoryFilter = newEntity();
		iCategoryFilter.setCategoryId(categoryId);
		iCategoryFilter.setIsChecked(isChecked);
		iCategoryFilter.setUserCategorySettings(iUserCategorySettings);
		iCategoryFilter.save();
		
		return iCategoryFilter;
	}
	
	/**
	 * The user's settings are found by user and project key, and created if none exist, so only
	 * that user's filter can match.
	 */
	public void deleteCategoryFilter(final String projectKey, final String userKey, final int categoryId) {
		UserCategorySettings userCategorySettings = new UserCategorySettings(getActiveObjects());
		IUserCatSettings iUserCatSettings = userCategorySettings.findIUserCategorySettings(userKey, projectKey);
		ICategoryFilter iCategoryFilter = findCategoryFilter(iUserCatSettings, categoryId);
		// The result of findCategoryFilter is passed straight to deleteFromDatabase, even when it
		// is null.
		deleteFromDatabase(iCategoryFilter);
		
		if( userCategorySettings != null )
		{
			userCategorySettings.dispose();
			userCategorySettings = null;
		}
	}
	
	/**
	 * Returns 0 when no filter matches, so a missing row reads as unchecked.
	 */
	public int isChecked(final IUserCatSettings iUserCatSettings, final int categoryId) {
		int isChecked = 0;
		ICategoryFilter iCategoryFilter = findCategoryFilter(iUserCatSettings, categoryId);
		if( iCategoryFilter != null )
		{
			isChecked = iCategoryFilter.getIsChecked();
		}
		
		return isChecked;
	}
}
