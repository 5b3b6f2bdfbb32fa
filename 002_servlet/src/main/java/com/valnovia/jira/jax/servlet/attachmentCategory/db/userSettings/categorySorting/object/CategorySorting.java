/*
 * Keeps each user's category order as ICategorySorting rows, each tying a category ID and a
 * sorting index to one IUserCatSettings record. A row is found by settings ID plus category ID,
 * and the first match is used. New rows are saved as soon as they are built. Ordered reads copy
 * the settings' rows into a list and sort it by ascending index. Deleting a row first moves every
 * later row of the same settings one place down, closing the gap it leaves, and only then removes
 * the row.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.entity.ICategorySorting;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity.IUserCatSettings;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.object.UserCategorySettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategorySorting extends GeneralEntity<ICategorySorting>{
	public static final String FLD_CATEGORY_ID = "CATEGORY_ID";
	public static final String FLD_CATEGORY_INDEX = "CATEGORY_INDEX";
	public static final String FLD_USER_CATEGORY_SETTINGS_ID = "USER_CATEGORY_SETTINGS_ID";
	
	/**
	 * Returned by getSortingIndex when the category has no row.
	 */
	public static final int UN_SORTING_INDEX = -1;
	
	public CategorySorting(ActiveObjects activeObjects){
		super(ICategorySorting.class, activeObjects);
	}
	
	/**
	 * Only an existing row is changed. With no row this does nothing, and the indexes of other
	 * rows are never shifted.
	 */
	public void updateCategoryIndex(IUserCatSettings iUserCatSettings, int categoryId, int sortingIndex){
		ICategorySorting iCategorySorting = findCategorySorting(iUserCatSettings, categoryId);
		if(iCategorySorting != null){
			iCategorySorting.setSortingIndex(sortingIndex);
			iCategorySorting.save();
		}
	}
	
	public synchronized ICategorySorting findCategorySorting(IUserCatSettings iUserCatSettings, int categoryId){
		ICategorySorting iCategorySorting = null;
		
		Condition condition = new Condition();
		// With null settings only the category ID is matched, so the first row of any settings
		// holding that category is returned.
		if(iUserCatSettings != null)
			condition.addCondition(FLD_USER_CATEGORY_SETTINGS_ID, iUserCatSettings.getID());
		condition.addCondition(FLD_CATEGORY_ID, categoryId);
		
		ICategorySorting[] iCategorySortingArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
		if(iCategorySortingArray != null && iCategorySortingArray.length > 0)
			iCategorySorting = iCategorySortingArray[0];
		
		return iCategorySorting;
	}
	
	public synchronized ICategorySorting newCategorySorting(IUserCatSettings iUserCategorySettings, int categoryId, int sortingIndex){
		ICategorySorting iCategorySorting = newEntity();
		
		iCategorySorting.setCategoryId(categoryId);
		iCategorySorting.setSortingIndex(sortingIndex);
		iCategorySorting.setUserCategorySettings(iUserCategorySettings);
		iCategorySorting.save();
		
		return iCategorySorting;
	}
	
	public void deleteCategorySorting(String projectKey, String userKey, int categoryId){
		UserCategorySettings userCategorySettings = new UserCategorySettings(getActiveObjects());
		// This lookup creates and saves a settings record when the user has none for the project.
		// In that case the find below yields null, and the delete does nothing.
		IUserCatSettings iUserCatSettings = userCategorySettings.findIUserCategorySettings(userKey, projectKey);
		ICategorySorting iCategorySorting = findCategorySorting(iUserCatSettings, categoryId);
		deleteFromDatabase(iCategorySorting);
    	
    	if(userCategorySettings!=null){
    		// The helper instance is built only for this lookup and is disposed once the delete is
    		// done.
    		userCategorySettings.dispose();
    		userCategorySettings = null;
    	}
	}
	
	public synchronized int getSortingIndex(IUserCatSettings iUserCatSettings, int categoryId){
		int sortingIndex = UN_SORTING_INDEX;
		ICategorySorting iCategorySorting = findCategorySorting(iUserCatSettings, categoryId);
		
		if(iCategorySorting != null)
			sortingIndex = iCategorySorting.getSortingIndex();
		return sortingIndex;
	}
	
	/**
	 * Returns null when the settings are null. Otherwise it returns the settings' rows in
	 * ascending index order, so indexes 2, 0, 1 come back as 0, 1, 2.
	 */
	public List<ICategorySorting> getCategorySortingListSortedByIndex(IUserCatSettings iUserCategorySettings){
		List<ICategorySorting> iCategorySortingsList = null;
		
		if(iUserCategorySettings != null){
			iCategorySortingsList = Arrays.asList(iUserCategorySettings.getCategorySortingArray());
			sortCategorySortingList(iCategorySortingsList);
		}
		
		return iCategorySortingsList;
	}
	
	/**
	 * Gives the highest stored index of the settings, or -1 when the settings are null or have no
	 * rows. For indexes 0, 3, 1 the sorted list ends with 3.
	 */
	public synchronized int getLatestSortingIndex(IUserCatSettings iUserCategorySettings, int categoryId){
		int latestSortingIndex = -1;
		
		if(iUserCategorySettings != null){
			ICategorySorting[] iCategorySortingsArray = iUserCategorySettings.getCategorySortingArray();
			
			if(iCategorySortingsArray != null && iCategorySortingsArray.length > 0){
				List<ICategorySorting> iCategorySortingsList = Arrays.asList(iCategorySortingsArray);
				sortCategorySortingList(iCategorySortingsList);
				
				latestSortingIndex = (iCategorySortingsList.get(iCategorySortingsList.size() - 1) != null) ? 
						iCategorySortingsList.get(iCategorySortingsList.size() - 1).getSortingIndex() : -1;
			}
		}
		
		return latestSortingIndex;
	}
	
	/**
	 * Sorts in place. Lists from Arrays.asList are fixed-size but support set, so Collections.sort
	 * can reorder them. A null element compares as equal to every element.
	 */
	private void sortCategorySortingList(List<ICategorySorting> iCategorySortingsList){
		if(iCategorySortingsList != null){
			Collections.sort(iCategorySortingsList, new Comparator<ICategorySorting>() {
				
				@Override
				public int compare(ICategorySorting iCategorySorting1, ICategorySorting iCategorySorting2){
					int compareIndex = 0;
					if(iCategorySorting1 != null && iCategorySorting2 != null)
						compareIndex = (iCategorySorting1.getSortingIndex() > iCategorySorting2.getSortingIndex()) ? 1 : (iCategorySorting1.getSortingIndex() < iCategorySorting2.getSortingIndex()) ? -1 : 0;
					return compareIndex;
				}
			});
		}
	}
	
	@Override
	public void deleteFromDatabase(ICategorySorting iCategorySorting){
		if(iCategorySorting != null){
			/*
			 * Update indexes of all other categories of the same user settings
			 * that are after 'iCategorySorting'
			 */
			ICategorySorting[] iCategorySortingsArray = (iCategorySorting.getUserCategorySettings() != null) ? 
					iCategorySorting.getUserCategorySettings().getCategorySortingArray() :
						null;
					
			// Example: with rows at 0, 1, 2, 3 and the row at 1 deleted, rows 2 and 3 become 1 and
			// 2 and are each saved. The deleted row is not greater than its own index, so it is
			// left unchanged.
			if(iCategorySortingsArray != null)
				for(ICategorySorting currentCategorySorting : iCategorySortingsArray)
					if(currentCategorySorting.getSortingIndex() > iCategorySorting.getSortingIndex()){
						currentCategorySorting.setSortingIndex(currentCategorySorting.getSortingIndex() - 1);
						currentCategorySorting.save();
					}
			
			// The row is removed only after the shift, because its index is still needed for the
			// comparison above.
			super.deleteFromDatabase(iCategorySorting);
		}
	}
}
