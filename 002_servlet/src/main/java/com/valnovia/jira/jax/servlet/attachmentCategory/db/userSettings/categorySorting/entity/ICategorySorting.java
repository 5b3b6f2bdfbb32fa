/*
 * Active Objects entity for one row that puts a category at a sorting index within one
 * user-settings record, which lists these rows through its one-to-many getter.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.entity;

import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity.IUserCatSettings;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ICategorySorting extends Entity {
	int getCategoryId();
	void setCategoryId(int value);
	
	int getSortingIndex();
	void setSortingIndex(int value);
	
	IUserCatSettings getUserCategorySettings();
	void setUserCategorySettings(IUserCatSettings value);
}
