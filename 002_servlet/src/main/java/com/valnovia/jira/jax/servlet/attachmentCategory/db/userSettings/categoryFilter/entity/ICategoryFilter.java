/*
 * Active Objects entity for one category's checked flag, linked to a user's category settings row.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.entity;

import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity.IUserCatSettings;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ICategoryFilter extends Entity {
	int getCategoryId();
	void setCategoryId(int categoryId);
	
	int getIsChecked();
	void setIsChecked(int isChecked);
	
	IUserCatSettings getUserCategorySettings();
	void setUserCategorySettings(IUserCatSettings userCategorySettings);
}
