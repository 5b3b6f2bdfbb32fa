/*
 * Builds the attachments grid page. reFillAttachmentsGrid loads attachment records through
 * AttachmentsEntity and narrows them to the filter's IDs when the request's filter parameter is
 * "1". It then cuts a page of eight rows and flattens each row into lists in the template context,
 * optionally rendering templates/jam.vm. Pagination and filtering each return a new array, and
 * both write into the same context map the caller passed in. restoreZipFilesIndexing separately
 * keeps the caller's file name and size lists and the semicolon-separated backupUsers plugin
 * setting in step when one file is removed. Except for restoreZipFilesLengthsIndexing, the methods
 * log exceptions instead of throwing them.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttachmentsGridSettings
{
	/**
	 * Every AttachmentsEntity this class builds is given this instance; dispose sets both fields
	 * to null.
	 */
	private ActiveObjects activeObjects = null;
	private TemplateRenderer templateRenderer = null;

	public AttachmentsGridSettings(TemplateRenderer templateRenderer, ActiveObjects activeObjects)
	{	
		this.activeObjects = activeObjects;
		this.templateRenderer = templateRenderer;
	}
	
	public void dispose()
	{	
		templateRenderer = null;
		activeObjects = null;
	}
	
	/**
	 * Returns one page of at most eight rows and writes the paging values to context. The input
	 * array gives only the total count and, when filtering, the set of allowed IDs, because the
	 * rows are read again from the database. A non-numeric page parameter makes parseInt throw.
	 * That is logged, and the input array comes back unpaged with no paging keys set. A null input
	 * returns null and sets nothing.
	 */
	private IAttachmentsEntity[] addTablePagination(HttpServletRequest request, IAttachmentsEntity[] attachmentsEntitiesArray, Map<String, Object> context, boolean isFromFilterScanner)
	{
		try
		{
			int maxRowPerPage = 8;
			if (attachmentsEntitiesArray != null)
			{	
				IAttachmentsEntity[] previousAttachmentsEntitiesArray = attachmentsEntitiesArray;
				
				int dbItemsTotal = attachmentsEntitiesArray.length ;
				String activePageIndexString = request.getParameter("page");
				boolean isLastPage = false;
				int firstPageIndex = 1;
				int activePageIndex = 1;
				int offset = 0;
				
				// Example: 20 rows give ceil(20 / 8) = 3 pages, and no rows give 0 pages.
				int nbPages = (int) Math.ceil(Double.valueOf(String.valueOf(dbItemsTotal)) / Double.valueOf(String.valueOf(maxRowPerPage)));
	
				int lastPageIndex = nbPages;
				
				if (activePageIndexString==null || activePageIndexString.isEmpty())
					activePageIndexString = "1";
				
				if(activePageIndexString != null)
				{
					activePageIndex = Integer.parseInt(activePageIndexString);
					// A page past the last one leaves offset at 0. The first page's rows are then
					// fetched and IsFirstPage is set, while ActivePage still reports the requested
					// number. Example: page 3 of 3 gives offset (3 - 1) * 8 = 16.
					if (activePageIndex <= nbPages)
					{
						offset = (activePageIndex-1) * maxRowPerPage;
						if(activePageIndex > nbPages)
						{
							firstPageIndex = activePageIndex - (nbPages - 1);
					        lastPageIndex = firstPageIndex + (nbPages - 1);
						}
					}
					// With an empty list nbPages is 0, so page 1 matches neither test and
					// IsLastPage stays false.
					if(activePageIndex == nbPages || activePageIndex == dbItemsTotal)
					{
						isLastPage = true;
					}
				}
				
				boolean isFirstPage = false;
				if(offset == 0)
					isFirstPage = true;
				
				// An empty input skips the reload, so an empty array is returned.
				if(attachmentsEntitiesArray != null && attachmentsEntitiesArray.length > 0)
				{	
					AttachmentsEntity attachmentsEntity = new AttachmentsEntity(activeObjects);
					// Rows come by descending ID: only this page's outside filtering, all of them when
					// filtering, so that the page is cut below from the filtered rows.
					attachmentsEntitiesArray = isFromFilterScanner ? attachmentsEntity.getAttachmentEntityList() : attachmentsEntity.getEntitiesArrayWithLimitAndOffset(maxRowPerPage, offset, "ID DESC");
					
					// When filtering, keep only the entries that were part of the filtered set, then this page of them
					if(attachmentsEntitiesArray != null && previousAttachmentsEntitiesArray != null && isFromFilterScanner)
					{
						List<IAttachmentsEntity> tempAttachmentsEntitiesList = new ArrayList<IAttachmentsEntity>();
						for(int currentAttachmentIndex = 0; currentAttachmentIndex < attachmentsEntitiesArray.length; currentAttachmentIndex++)
						{	
							IAttachmentsEntity currentAttachmentEntity = attachmentsEntitiesArray[currentAttachmentIndex];
							boolean isIncluded = false;
							
							// The nested scan costs rows times filtered rows; the inner loop stops
							// at the first ID match and skips null entries.
							for(int previousAttachmentsIndex = 0 ; previousAttachmentsIndex < previousAttachmentsEntitiesArray.length && !isIncluded ; previousAttachmentsIndex++)
							{
								IAttachmentsEntity previousAttachmentEntity = previousAttachmentsEntitiesArray[previousAttachmentsIndex];
								if (previousAttachmentEntity != null)
									if(previousAttachmentEntity.getID() == currentAttachmentEntity.getID())
										isIncluded = true;
							}
							
							if(isIncluded)
								tempAttachmentsEntitiesList.add(currentAttachmentEntity);	
						}
						
						// Example: 20 matching rows on page 3 give offset 16 and pageEnd 20, so
						// entries 16 to 19 are kept. Capping the start at pageEnd keeps subList in
						// range when fewer rows match than the offset expects.
						int pageEnd = Math.min(offset + maxRowPerPage, tempAttachmentsEntitiesList.size());
						attachmentsEntitiesArray = tempAttachmentsEntitiesList.subList(Math.min(offset, pageEnd), pageEnd).toArray(new IAttachmentsEntity[0]);
					}
				}
				
				// TotalRows is the number of rows on this page, not the count of all rows.
				if(attachmentsEntitiesArray != null)
					context.put("TotalRows", attachmentsEntitiesArray.length);
				
				context.put("ActivePage", activePageIndex);
				context.put("IsFirstPage", isFirstPage);
				context.put("IsLastPage", isLastPage);
				context.put("FirstPage", firstPageIndex);
				context.put("lastPage", lastPageIndex);
				context.put("nbPages", nbPages);
			}
		}
        catch (Exception e) 
        {
            ISLogger.getLogger().writeExceptionLog(e, "");
        }
		
		return attachmentsEntitiesArray;
	}
	/**
	 * Keeps, in input order, the entities whose ID appears in attachmentsVisibleIds. An empty ID
	 * list gives an empty array. A null ID list throws, which is logged, and the input array is
	 * returned unchanged.
	 */
	private IAttachmentsEntity[] applyFilterIfNeeded(HttpServletRequest request, IAttachmentsEntity[] iAttachmentsEntitiesArray, List<Integer> attachmentsVisibleIds)
	{
		try
		{
	        ArrayList<IAttachmentsEntity> newAttachmentsEntityList = new ArrayList<IAttachmentsEntity>();
	        if(attachmentsVisibleIds.size() > 0)
	        {	
		        for(int attachmentIndex = 0 ; attachmentIndex < iAttachmentsEntitiesArray.length; attachmentIndex++)
		        {
		        	IAttachmentsEntity iAttachmentsEntity = iAttachmentsEntitiesArray[attachmentIndex];
		        	boolean isIncluded = false;
		        	for(int i = 0 ; i < attachmentsVisibleIds.size() ; i++)
		        	{
		        		int attachmentId = attachmentsVisibleIds.get(i);
		        		if(iAttachmentsEntity.getID() == attachmentId)
		        			isIncluded = true;
		        	}
		        	
		        	if(isIncluded)
		        		newAttachmentsEntityList.add(iAttachmentsEntity);
		        }
	        }
			
	        iAttachmentsEntitiesArray = newAttachmentsEntityList.toArray(new IAttachmentsEntity[newAttachmentsEntityList.size()]);
		}
        catch (Exception e) 
        {
            ISLogger.getLogger().writeExceptionLog(e, "");
        }
		
		return iAttachmentsEntitiesArray;
	}
	
	public void reFillAttachmentsGrid(HttpServletRequest request, HttpServletResponse response, Map<String, Object> context)
	{
		reFillAttachmentsGrid(request, response, context, true);
	}
	/**
	 * This overload passes false and null, and the full overload replaces both values anyway.
	 */
	public void reFillAttachmentsGrid(HttpServletRequest request, HttpServletResponse response, Map<String, Object> context, boolean drawContent)
	{
		reFillAttachmentsGrid(request, response, context, drawContent, false, null);
	}
	/**
	 * Reads all records, optionally narrows and pages them, then fills context lists for the
	 * template; with drawContent false the context is filled but nothing is written to the
	 * response. The isFromFilterScanner and attachmentsVisibleIdsList arguments are overwritten
	 * below, so only the request's filter parameter decides whether filtering happens.
	 */
	public void reFillAttachmentsGrid(HttpServletRequest request, HttpServletResponse response, Map<String, Object> context, boolean drawContent, boolean isFromFilterScanner, List<Integer> attachmentsVisibleIdsList)
	{
	    try 
	    {
	    	// With false, this only builds an AttachmentsEntity, calls newZipFilesArray and
	    	// disposes it; no records are deleted.
	    	clearAllExtraction(false);
	    	
	    	attachmentsVisibleIdsList = null;
	    	isFromFilterScanner = false;
	    	
	    	AttachmentsEntity attachmentsEntity = new AttachmentsEntity(activeObjects);
	    	IAttachmentsEntity[] attachmentEntityArray = attachmentsEntity.getAttachmentEntityList();
	    	
    		String filter = request.getParameter("filter");
    		
    		// Only the exact value "1" turns filtering on, and the wrapper then supplies both the
    		// matching entities and their IDs.
    		if(filter != null && !filter.isEmpty() && filter.equals("1"))
	    	{
    			AttachmentFilterDataWrapper attachmentFilterDataWrapper = attachmentsEntity.getAttachmentsEntityArrayForFilter(request, context);
	    		attachmentsVisibleIdsList = attachmentFilterDataWrapper.getAttachmentsEntityIdsList();
	    		attachmentEntityArray = attachmentFilterDataWrapper.getAttachmentsEntityArray();
	    		isFromFilterScanner = true;
	    	}
	    	else
	    	{
	    		// Outside filtering, the four search fields are reset to empty in the context.
	    		context.put("fileLocationSearchContent", "");
	    		context.put("extractionHistorySearchContent", "");
	    		context.put("projectSearchContent", "");
	    		context.put("usernameSearchContent", "");
	    	}
    		
	    	if(isFromFilterScanner)
				attachmentEntityArray = applyFilterIfNeeded(request, attachmentEntityArray, attachmentsVisibleIdsList);
	    		
			attachmentEntityArray = addTablePagination(request, attachmentEntityArray, context, isFromFilterScanner);
			
	    	ArrayList<String> foundZipFilesNames = new ArrayList<String>();
	        ArrayList<String> foundZipFilesLengths = new ArrayList<String>();
	        ArrayList<String> backupUsersNames = new ArrayList<String>();
	        ArrayList<String> projectsNames = new ArrayList<String>();
	        ArrayList<String> attachmentIdsList = new ArrayList<String>();
	        ArrayList<String> zipFileLocationList = new ArrayList<String>();
	        
	        ArrayList<File> foundZipFilesList = new ArrayList<File>();
	        
	        if(attachmentEntityArray != null)
	        {
		        // Sizes are added for every row, and project names for rows that have projects.
		        // Names, users, locations, IDs and files are added only for rows whose zip path
		        // passes Utilities.isStringValid, so these lists can differ in length.
		        for (int i = 0; i < attachmentEntityArray.length; i++)  
		        {
		        	IAttachmentsEntity iAttachmentEntity = attachmentEntityArray[i];
		        	
		        	StringBuilder projectsNameBuilder = new StringBuilder();
		        	if(iAttachmentEntity.getJamProjects() != null)
		        	{	
		        		IJamProjectEntity[] iJamProjectsArray = iAttachmentEntity.getJamProjects();
		        		
		        		if(iJamProjectsArray != null) 
		        			for (int jamProjectIndex = 0 ; jamProjectIndex < iJamProjectsArray.length; jamProjectIndex++) 
		        			{
		        				if(jamProjectIndex > 0)
		        					projectsNameBuilder.append(",");
		        				
		        				projectsNameBuilder.append(iJamProjectsArray[jamProjectIndex].getProjectName());
		        			}
		        	}
		        	
		        	long attachmentSize = iAttachmentEntity.getAttachmentSizeInMB();
		        	// Sizes are whole MB as returned by getAttachmentSizeInMB, and anything below
		        	// 1 is shown as the text "< 1".
		        	if(attachmentSize < 1)
		        		foundZipFilesLengths.add("< 1");
		        	else	
		        		foundZipFilesLengths.add(Long.toString(iAttachmentEntity.getAttachmentSizeInMB()));
		        	
		        	if (iAttachmentEntity != null && iAttachmentEntity.getJamProjects() != null)
		    		{
		    			// Example: projects A and B give "[A], [B]".
		    			StringBuilder projectsStringBuilder = new StringBuilder();
		    			for (int j = 0; j < iAttachmentEntity.getJamProjects().length; j++)
		    			{
		    				IJamProjectEntity jamProjectEntity = iAttachmentEntity.getJamProjects()[j];
		    				if(j > 0)
		    					projectsStringBuilder.append(", ");
		    				projectsStringBuilder.append("[" + jamProjectEntity.getProjectName() + "]");
		    			}		
		    			projectsNames.add(projectsStringBuilder.toString());
		    		}
		        	
		        	if(iAttachmentEntity != null && Utilities.isStringValid(iAttachmentEntity.getZipFilePathWithName()))
		        	{	
		        		attachmentIdsList.add(iAttachmentEntity.getID()+"");
		        		foundZipFilesNames.add(iAttachmentEntity.getZipFileName());
			        	backupUsersNames.add(iAttachmentEntity.getBackupUsername());
			        	zipFileLocationList.add(iAttachmentEntity.getDirectoryPath());
			        	
			        	foundZipFilesList.add(new File(iAttachmentEntity.getZipFilePathWithName()));
		        	}
		        }
	        
		        File[] foundZipFiles = foundZipFilesList.toArray(new File[foundZipFilesList.size()]);
	        	
	        	// With a null context nothing is stored and nothing is rendered.
	        	if(context != null)
	        	{ 
	        		context.put("foundZipFilesNames", foundZipFilesNames);
	        		// foundZipFilesLength counts only the rows with a zip path, not every row on
	        		// the page.
	        		if(foundZipFiles != null)
	        			context.put("foundZipFilesLength", foundZipFilesNames.size());
	        		context.put("foundZipFilesLengths", foundZipFilesLengths);
	        		
	        		context.put("stoppedBackup", "none");
	        		context.put("backupUsersNames", backupUsersNames); 
	        		context.put("zipFileLocationList", zipFileLocationList);
	        		context.put("projectsNames", projectsNames);
	        		context.put("attachmentIds", attachmentIdsList);
	        		
	        		 // The foundFiles keys repeat the zip-file values for the template, and
	        		 // rendering writes UTF-8 HTML to the response writer.
	        		 if(drawContent)
	                 {	
	                 	context.put("stoppedBackup", "none");
	                 	context.put("foundFilesNames", foundZipFilesNames);
	                 	context.put("foundFilesNames2", foundZipFilesNames);
	                 	context.put("foundFilesLength", foundZipFiles.length);
	                 	
	                 	response.setContentType("text/html;charset=utf-8");
	                     templateRenderer.render("templates/jam.vm", context, response.getWriter());
	                 }
	        	}
	        }
	    } 
	    catch (Exception e)
	    {
	    	ISLogger.getLogger().writeExceptionLog(e, "Error While Filling Grid Data.");
	    }
	}
	
	/**
	 * Always builds an AttachmentsEntity and calls newZipFilesArray. With deleteAllAttachments
	 * true and a non-null result, it also calls deleteAllAttachmentsFromDatabase. If any call
	 * throws, the entity is not disposed and the error is logged.
	 */
	public void clearAllExtraction(boolean deleteAllAttachments) 
	{
		try 
		{
			AttachmentsEntity attachmentsEntity = new AttachmentsEntity(activeObjects);
			File[] foundZipFilesCleared = attachmentsEntity.newZipFilesArray();
			
			 if (deleteAllAttachments && foundZipFilesCleared != null)
				attachmentsEntity.deleteAllAttachmentsFromDatabase();
			 
			 attachmentsEntity.dispose();
			 attachmentsEntity = null;
		} 
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, "Error While Filling Grid Data.");
		}
	}
	
	/**
	 * Mutates the caller's lists. foundZipFilesNames is reversed in place, and fileToBeDeleted is
	 * looked up in that reversed order. When found, the name and the size at the same reversed
	 * index are removed, the matching backupUsers entry is dropped and the setting is saved;
	 * otherwise the sizes are only reversed. Both returned lists are in reversed order, and
	 * backupUsersNames goes into the context in that same order. On an exception, whatever result
	 * was built so far is returned.
	 */
	public List<ArrayList<String>> restoreZipFilesIndexing(PluginSettings pluginSettings, Map<String, Object> context,
			ArrayList<String> foundZipFilesNames, ArrayList<String> foundZipFilesLengths, String fileToBeDeleted) 
	{
		List<ArrayList<String>> returnArray = new ArrayList<ArrayList<String>>();
		
		try
		{	
			Collections.reverse(foundZipFilesNames);
			int indexFileNameToBeDeleted = -1;
			indexFileNameToBeDeleted = foundZipFilesNames.indexOf(fileToBeDeleted);
			
			// Entries in the setting are separated by ";". Each entry is split on "=" below, and
			// only its first part is used.
			String backupUsers = (String) pluginSettings.get("com.valnovia.jira.jax.servlet.JAM.backupUsers");
			// A missing setting reads as the empty marker.
			if (backupUsers == null)
				backupUsers = "_EMPTY_";
			
			ArrayList<String> backupUsersNames = new ArrayList<String>();
			
			if(indexFileNameToBeDeleted != -1) 
			{
				foundZipFilesNames.remove(indexFileNameToBeDeleted);
				foundZipFilesLengths = restoreZipFilesLengthsIndexing(foundZipFilesLengths, indexFileNameToBeDeleted);

				backupUsers = backupUsers.replace("_EMPTY_", "");

				String[] backupUsersArray = backupUsers.split(";");
				List<String> backupUsersList = Arrays.asList(backupUsersArray);
				// Arrays.asList is backed by the array, so reversing the list reverses the array
				// and lines it up with the reversed file names.
				Collections.reverse(backupUsersList);
				backupUsersArray = backupUsersList.toArray(new String[0]);

				// Marked null so the rebuild below skips it; a setting with fewer entries has none to
				// mark. The rebuilt string ends with ";" and keeps the setting's unreversed order.
				if (indexFileNameToBeDeleted < backupUsersArray.length)
					backupUsersArray[indexFileNameToBeDeleted] = null;

				// Example: "a=1;b=2;c=3;" reversed is c, b, a; index 1 nulls b, and prepending the
				// rest gives "a=1;c=3;".
				String amendedBackupUsers = "";
				for (String temp : backupUsersArray)
					if (temp != null)
						amendedBackupUsers = temp + ";" + amendedBackupUsers;

				pluginSettings.put("com.valnovia.jira.jax.servlet.JAM.backupUsers", amendedBackupUsers);
				backupUsers = amendedBackupUsers;
			} 
			else
				Collections.reverse(foundZipFilesLengths);
			
			// After a removal the amended string is used, which no longer holds the marker; an
			// empty one splits into a single empty name.
			if (!"_EMPTY_".equals(backupUsers)) 
			{
				String[] backupUsersArray = backupUsers.split(";");
				List<String> backupUsersList = Arrays.asList(backupUsersArray);
				Collections.reverse(backupUsersList);
				backupUsersArray = backupUsersList.toArray(new String[0]);

				for (String temp : backupUsersArray) 
				{
					if (temp != null) 
					{
						String[] tempArray = temp.split("=");
						backupUsersNames.add(tempArray[0]);
					}
				}
			}
			context.put("backupUsersNames", backupUsersNames);
			returnArray.add(foundZipFilesNames);
			returnArray.add(foundZipFilesLengths);

		} 
		catch (Exception e) 
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return returnArray;
	}
	
	/**
	 * Reverses the given list in place and then removes the entry at that index. An index outside
	 * the list throws IndexOutOfBoundsException, which this method does not catch. Example: sizes
	 * [1, 2, 3] with index 0 become [2, 1].
	 */
	public ArrayList<String> restoreZipFilesLengthsIndexing(ArrayList<String> foundZipFilesLengths, int indexFileNameToBeDeleted) 
	{
		Collections.reverse(foundZipFilesLengths);
		foundZipFilesLengths.remove(indexFileNameToBeDeleted);
		return foundZipFilesLengths;
	}
}
