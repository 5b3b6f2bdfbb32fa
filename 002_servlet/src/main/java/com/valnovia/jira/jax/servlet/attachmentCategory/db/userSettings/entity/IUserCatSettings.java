/*
 * Active Objects entity holding one user's category settings for one project, identified by user
 * key and project key. Its one-to-many getters return the sorting and filter rows that point back
 * to it.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity;

import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.entity.ICategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.entity.ICategorySorting;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;

@Preload
public interface IUserCatSettings extends Entity {
	String getUserKey();
	void setUserKey(String value);
	
	String getProjectKey();
	void setProjectKey(String value);
	
	@OneToMany
	ICategorySorting[] getCategorySortingArray();
	
	@OneToMany
	ICategoryFilter[] getCategoryFilterArray();
}
