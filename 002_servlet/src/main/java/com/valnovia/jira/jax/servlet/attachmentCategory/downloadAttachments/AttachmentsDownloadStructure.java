/*
 * Groups category keys by project name, keeping each key once per project in the order it was
 * first added. The map is created on first use.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentsDownloadStructure {

	private Map<String, List<String>> projectName_CategoryKeyList_Map = null;
	
	public void addCategoryKey(String projectName, String categoryKey){
		List<String> categoryKeyList = getProjectName_CategoryKeyList_Map().get(projectName);
		if(categoryKeyList == null){
			categoryKeyList = new ArrayList<String>();
			getProjectName_CategoryKeyList_Map().put(projectName, categoryKeyList);
		}
		// contains is a linear scan of the list, which keeps the list free of repeats without
		// needing a set.
		if(!categoryKeyList.contains(categoryKey))
			categoryKeyList.add(categoryKey);
	}

	private Map<String, List<String>> getProjectName_CategoryKeyList_Map() {
		if(projectName_CategoryKeyList_Map == null)
			projectName_CategoryKeyList_Map = new HashMap<String, List<String>>();
		return projectName_CategoryKeyList_Map;
	}
	
	
}
