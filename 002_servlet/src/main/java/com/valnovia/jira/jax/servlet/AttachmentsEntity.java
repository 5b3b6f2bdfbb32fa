/*
 * Keeps records of backup files on the server through ActiveObjects. Each record holds the file
 * name, its directory, the full path, the user who made the backup and the size in whole
 * megabytes. The create and update paths first add ".zip" to the name when asked and look up any
 * record with that name, then write every field and save. The filter path turns request parameters
 * into search conditions on this table and can then narrow the result through the project rows
 * that point at attachments. The delete paths remove the file or directory on disk and the child
 * project rows before the attachment record itself. Many methods log exceptions through ISLogger
 * instead of throwing them, so callers get null or partial results.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.java.ao.Query;

public class AttachmentsEntity extends GeneralEntity<IAttachmentsEntity> {
	
	/**
	 * Column names used in query conditions, in sort clauses and as property keys in
	 * getItemPropertyValue.
	 */
	public static final String FLD_ID = "ID";
	public static final String FLD_ZIP_FILE_NAME = "ZIP_FILE_NAME";
	public static final String FLD_BACKUP_USERNAME = "BACKUP_USERNAME";
	public static final String FLD_SIZE_IN_MB = "SIZE_IN_MB";
	public static final String FLD_DIRECTORY_PATH = "DIRECTORY_PATH";
	
	/** 
	 * Full path of the attachment 
	 * */
	public static final String FLD_ZIP_FILE_PATH_WITH_NAME = "ZIP_FILE_PATH_WITH_NAME";


	/**
	 * Binds the generic entity helpers to the IAttachmentsEntity table.
	 */
	public AttachmentsEntity(ActiveObjects activeObjects) {
		super(IAttachmentsEntity.class, activeObjects);
	}
	
	/**
	 * Returns the saved record only when no record already has the name. It returns null when a
	 * record with that name exists or ActiveObjects is missing, so callers can tell whether
	 * anything was created.
	 */
	public IAttachmentsEntity createIfNeeded(IAttachmentsEntity  iAttachmentsEntity, boolean asZipFile, String directoryPath, String zipFileName, String backupUsername, long fileSizeInBytes)
	{
		IAttachmentsEntity attachmentsEntity = null;
		if (getActiveObjects() != null)
		{
			// With asZipFile set, "backup" becomes "backup.zip" before the lookup, so the name
			// checked is the same as the name stored.
			if (asZipFile && zipFileName != null && !zipFileName.endsWith(".zip"))
				zipFileName = zipFileName.concat(".zip");
			
			int length = getActiveObjects().find(IAttachmentsEntity.class, Query.select().where(AttachmentsEntity.FLD_ZIP_FILE_NAME + " = ?", zipFileName)).length;
			if (length == 0)
			{
				// Fills the entity the caller passes in, if there is one; otherwise it fills a
				// fresh entity from the helper.
				attachmentsEntity = iAttachmentsEntity == null? newEntity() : iAttachmentsEntity;
				
				attachmentsEntity.setDirectoryPath(directoryPath);
				attachmentsEntity.setZipFileName(zipFileName);
				attachmentsEntity.setZipFilePathWithName(directoryPath + File.separator + zipFileName);
				attachmentsEntity.setBackupUsername(backupUsername);
				
				// The bytes are divided as whole numbers before the division in double. For
				// example, 1,572,864 bytes gives 1536 KB, then 1.5 MB, and the cast stores 1.
				double fileSizeInKB = fileSizeInBytes / 1024;
				double fileSizeInMB = (fileSizeInKB / 1024d);
				// A failing size setter is only logged, so the record is still saved without that
				// size.
				try
				{
					attachmentsEntity.setAttachmentSizeInMB((long) fileSizeInMB);
				}
				catch(Exception e)
				{
					ISLogger.getLogger().writeExceptionLog(e, null);
				}
				
				
				// Runs only on the branch that created or reused an entity, so nothing is written
				// when the name is already taken.
				attachmentsEntity.save();
			}
		}
		return attachmentsEntity;
	}
	
	
	public void renameAttachmentTo(IAttachmentsEntity  iAttachmentEntity, String newAttachmentName, String preAttachmentName)
	{
		try
		{
			// The new name must be a bare file name, so the renamed file stays in the directory
			// the record already holds.
			if (iAttachmentEntity != null && isPlainFileName(newAttachmentName))
			{
				File file = new File(iAttachmentEntity.getZipFilePathWithName());
				File newName = new File(iAttachmentEntity.getDirectoryPath() + File.separator + newAttachmentName);
				
				// The size goes back to bytes from whole megabytes, so precision is lost. For
				// example, 1.5 MB is stored as 1, becomes 1,048,576 bytes, and stays 1. The record
				// follows only a rename that took place, onto a name that no file holds yet.
				if (!newName.exists() && file.renameTo(newName))
					updateAttachment(iAttachmentEntity, iAttachmentEntity.getDirectoryPath(), newAttachmentName, (iAttachmentEntity.getDirectoryPath() + File.separator + newAttachmentName),  iAttachmentEntity.getBackupUsername(), fromMegaByteToBytes(iAttachmentEntity.getAttachmentSizeInMB()));
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Rejects null, an empty name, "." and "..", any name with a forward or back slash, and any
	 * name that File.getName would change. Only a single path segment gets through.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}
	
	/**
	 * Unlike createIfNeeded, this writes even when the name is taken. It updates the given entity
	 * only if a record with that name exists and the entity is not null. Otherwise it fills a new
	 * entity, even when one was passed in.
	 */
	public void update(IAttachmentsEntity  attachmentsEntity, boolean asZipFile, String directoryPath, String zipFileName, String backupUsername, long fileSizeInBytes)
	{
		try
		{
			if (getActiveObjects() != null)
			{
				if (asZipFile && zipFileName != null && !zipFileName.endsWith(".zip"))
					zipFileName = zipFileName.concat(".zip");
				
				int length = getActiveObjects().find(IAttachmentsEntity.class, Query.select().where(AttachmentsEntity.FLD_ZIP_FILE_NAME + " = ?", zipFileName)).length;
				if (length == 0 || attachmentsEntity == null)
				{
					attachmentsEntity = newEntity();
				}
				
				updateAttachment(attachmentsEntity, directoryPath, zipFileName, (directoryPath + File.separator + zipFileName), backupUsername, fileSizeInBytes);
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Shared writer for update and renameAttachmentTo. It overwrites all five stored fields and
	 * saves. A null entity is skipped without a message.
	 */
	private void updateAttachment(IAttachmentsEntity attachmentsEntity, String directoryPath, String zipFileName, String attachmentNameWithPath, String backupUsername, long fileSizeInBytes)
	{
		try
		{
			if (attachmentsEntity != null)
			{
				attachmentsEntity.setDirectoryPath(directoryPath);
				attachmentsEntity.setZipFileName(zipFileName);
				attachmentsEntity.setZipFilePathWithName(attachmentNameWithPath);
				attachmentsEntity.setBackupUsername(backupUsername);
				
				// Same whole-megabyte rounding as in createIfNeeded: anything under 1,048,576
				// bytes is stored as 0.
				double fileSizeInKB = fileSizeInBytes / 1024;
				double fileSizeInMB = (fileSizeInKB / 1024d);
				
				attachmentsEntity.setAttachmentSizeInMB((long) fileSizeInMB);
				
				attachmentsEntity.save();
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Reads four search parameters and mirrors each one into the context. A missing search term is
	 * written as "", so each key is always present. Location, file name and username become
	 * conditions matched with OP_CONTAIN, sorted by ID descending. The project term then narrows
	 * the result through addFilterOnJamProject.
	 */
	public AttachmentFilterDataWrapper getAttachmentsEntityArrayForFilter(HttpServletRequest request, Map<String, Object> context)
	{
		AttachmentFilterDataWrapper attachmentFilterDataWrapper = new AttachmentFilterDataWrapper();
		
		try
		{
			String fileLocationSearchContent = request.getParameter("fileLocationSearchContent");
			String extractionHistorySearchContent = request.getParameter("extractionHistorySearchContent");
			String projectSearchContent = request.getParameter("projectSearchContent");
			String usernameSearchContent = request.getParameter("usernameSearchContent");
			// Written early and then overwritten by the branch below with either the value or "".
			context.put("usernameSearchContent", usernameSearchContent);
			
			// Only non-empty terms become conditions. With all three empty, the map is empty.
			HashMap<String, Object> conditionsMap = new HashMap<String, Object>();
			
			if (fileLocationSearchContent != null && !fileLocationSearchContent.isEmpty())
			{
				context.put("fileLocationSearchContent", fileLocationSearchContent);
				conditionsMap.put(FLD_DIRECTORY_PATH, fileLocationSearchContent);
			}
			else
			{
				context.put("fileLocationSearchContent", "");
			}
			
			if (extractionHistorySearchContent != null && !extractionHistorySearchContent.isEmpty())
			{
				context.put("extractionHistorySearchContent", extractionHistorySearchContent);
				conditionsMap.put(FLD_ZIP_FILE_NAME, extractionHistorySearchContent);
			}
			else
			{
				context.put("extractionHistorySearchContent", "");
			}
			
			if (usernameSearchContent != null && !usernameSearchContent.isEmpty())
			{
				context.put("usernameSearchContent", usernameSearchContent);
				conditionsMap.put(FLD_BACKUP_USERNAME, usernameSearchContent);
			}
			else
			{
				context.put("usernameSearchContent", "");
			}
			
			
			
			List<Integer> iAttachmentsEntityIdsList = new ArrayList<Integer>();
			// A second helper built on the same ActiveObjects runs the query, so this instance's
			// state is left as it is.
			AttachmentsEntity attachmentsEntity = new AttachmentsEntity(this.getActiveObjects());
			IAttachmentsEntity[] iAttachmentsEntityArray = attachmentsEntity.getEntitiesArrayWithConditions(OP_CONTAIN, conditionsMap, AttachmentsEntity.FLD_ID + " DESC");
			if (iAttachmentsEntityArray != null && iAttachmentsEntityArray.length > 0)
			{
				// The ID list is the only input addFilterOnJamProject uses to find project rows,
				// so it must be filled before that call.
				for(int i=0; i<iAttachmentsEntityArray.length; i++)
				{
					int itemId = iAttachmentsEntityArray[i].getID();
					iAttachmentsEntityIdsList.add(itemId);
				}
			}
			
			// Receives the same list object that the wrapper then holds, so any filtering done
			// there shows up in the wrapper's ID list.
			iAttachmentsEntityArray = addFilterOnJamProject(context, iAttachmentsEntityArray, iAttachmentsEntityIdsList, projectSearchContent);
			
			attachmentFilterDataWrapper.setAttachmentsEntityIdsList(iAttachmentsEntityIdsList);
			attachmentFilterDataWrapper.setAttachmentsEntityArray(iAttachmentsEntityArray);
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return attachmentFilterDataWrapper;
	}



	/**
	 * Narrows the attachments to those whose linked project name contains the term, ignoring case.
	 * It changes the caller's ID list in place and returns a new array. With an empty ID list
	 * nothing is changed and no projectSearchContent entry is put in the context.
	 */
	private IAttachmentsEntity[] addFilterOnJamProject(
			Map<String, Object> context,
			IAttachmentsEntity[] iAttachmentsEntityArray,
			List<Integer> iAttachmentsEntityIdsList,
			String projectSearchContent) {
		
		try
		{
			if (iAttachmentsEntityIdsList.size() > 0)
			{
				if (projectSearchContent != null && !projectSearchContent.isEmpty())
				{
					HashMap<String, Object> queryConditionsMap = new HashMap<String, Object>();
					
					StringBuilder stringBuilder = new StringBuilder();
					// Joins the IDs with ", ". For example, IDs 7, 3 and 2 become "7, 3, 2", which
					// is passed under ATTACHMENT_ID with OP_IN.
					for (int i=0; i<iAttachmentsEntityIdsList.size(); i++)
					{
						int attachmentId = iAttachmentsEntityIdsList.get(i);
						if (i > 0)
						{
							stringBuilder.append(", ");
						}
						stringBuilder.append(attachmentId);
					}
					
					queryConditionsMap.put("ATTACHMENT_ID", stringBuilder.toString());
					
					JamProjectEntity jamProjectEntity = new JamProjectEntity(this.getActiveObjects());
					IJamProjectEntity[] jamProjectEntities = jamProjectEntity.getEntitiesArrayWithConditions(OP_IN, queryConditionsMap, null);

					ArrayList<IAttachmentsEntity> attachmentsEntities = new ArrayList<IAttachmentsEntity>();
					
					if (jamProjectEntities != null)
					{
						// The list is cleared only when the query returned an array. If it
						// returned null, the old IDs stay while the returned array ends up empty.
						iAttachmentsEntityIdsList.clear();
						
						for (int i=0; i<jamProjectEntities.length; i++)
						{
							IJamProjectEntity iJamProjectEntity = jamProjectEntities[i];
							
							// Each matching project row adds its attachment ID and its attachment,
							// so an attachment with two matching projects appears twice.
							if (iJamProjectEntity.getProjectName() != null && iJamProjectEntity.getProjectName().toLowerCase().contains(projectSearchContent.toLowerCase()))
							{
								iAttachmentsEntityIdsList.add(iJamProjectEntity.getAttachmentId());
								attachmentsEntities.add(iJamProjectEntity.getAttachmentsEntity());
							}
						}
					}
					
					// Replaces the array from the first query, so order now follows the project
					// rows and no longer the ID-descending sort.
					iAttachmentsEntityArray = attachmentsEntities.toArray( new IAttachmentsEntity[attachmentsEntities.size()] );
					
					context.put("projectSearchContent", projectSearchContent);
				}
				else
				{
					context.put("projectSearchContent", "");
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return iAttachmentsEntityArray;
	}

	
	/**
	 * Tries the exact name first, then the name with ".zip" added. A lookup for "backup" therefore
	 * also finds a record stored as "backup.zip".
	 */
	public IAttachmentsEntity findIAttachmentsEntityByAttachmentName(String attachmentName)
	{
		IAttachmentsEntity attachmentsEntity = findEntityByCondition(AttachmentsEntity.FLD_ZIP_FILE_NAME, attachmentName);
		
		try
		{
			if (attachmentsEntity == null)
			{
				if (attachmentName != null && !attachmentName.endsWith(".zip"))
				{
					attachmentName = attachmentName.concat(".zip");
				}
				
				attachmentsEntity = findEntityByCondition(AttachmentsEntity.FLD_ZIP_FILE_NAME, attachmentName);
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return attachmentsEntity;
	}
	
	
	/**
	 * Removes a directory tree from the bottom up. Plain files are deleted directly and
	 * subdirectories through recursion, because a directory can be deleted only once it is empty.
	 */
	private boolean delete(File path)
	{
		try
		{
			if (path.exists())
			{
			    File[] files = path.listFiles();
			    
			    for(int i=0; i<files.length; i++) {
			        if(files[i].isDirectory()) {
			            delete(files[i]);
			        }
			        else {
			            files[i].delete();
			        }
			    }
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
	    // Runs even after a logged exception. The result is false when something inside the
	    // directory could not be removed.
	    return( path.delete() );
	}
	
	
	/**
	 * Removes the disk copy first, then disposes the progress bar instance, then the database
	 * rows. It returns the record found at the start, which no longer exists in the database once
	 * this succeeds.
	 */
	public IAttachmentsEntity deleteFromDatabaseAndServer(String zipFileName)
	{
		IAttachmentsEntity iAttachmentsEntity = findIAttachmentsEntityByAttachmentName(zipFileName);
		
		try
		{
			if (iAttachmentsEntity != null && iAttachmentsEntity.getZipFilePathWithName() != null && !iAttachmentsEntity.getZipFilePathWithName().isEmpty())
			{
				File zipFileToDelete = new File(iAttachmentsEntity.getZipFilePathWithName());

				if (zipFileToDelete.exists())
				{
					// Backups stored as directories need the recursive delete; File.delete alone
					// fails on a directory that is not empty.
					if (zipFileToDelete.isDirectory())
					{
						delete(zipFileToDelete);
					}
					zipFileToDelete.delete();
				}
			}
			
			
			ProgressBarIndicator progressBarIndicator = ProgressBarIndicator.getProgressBarIndicatorInstance();
			progressBarIndicator.dispose();
			progressBarIndicator = null;
		
			
			// Looks the record up again by the same name, including the ".zip" fallback. An
			// exception above skips this call, so the record stays.
			deleteFromDatabase(zipFileName);
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return iAttachmentsEntity;
	}
	
	/**
	 * Deletes the project rows linked to an attachment one by one, so none is left referring to
	 * the attachment record that is deleted next.
	 */
	private void deleteChildren(IAttachmentsEntity attachmentsEntity)
	{
		try
		{
			if (attachmentsEntity != null && attachmentsEntity.getJamProjects() != null && getActiveObjects() != null)
			{
				IJamProjectEntity[] jamProjectEntitiesArray = attachmentsEntity.getJamProjects();
				
				JamProjectEntity jamProjectEntity = new JamProjectEntity(getActiveObjects());
				
				for(int i=0; i<jamProjectEntitiesArray.length; i++)
				{
					IJamProjectEntity iJamProjectEntity = jamProjectEntitiesArray[i];
					
					jamProjectEntity.deleteFromDatabase(iJamProjectEntity);
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Removes the child rows before the attachment record. The disk files are left in place.
	 */
	public void deleteFromDatabase(String attachmentName)
	{
		IAttachmentsEntity attachmentsEntity = findIAttachmentsEntityByAttachmentName(attachmentName);
		
		deleteChildren(attachmentsEntity);
		
		deleteFromDatabase(attachmentsEntity);
	}
	
	/**
	 * Clears every attachment record and its project rows. Files on disk are not touched.
	 */
	public void deleteAllAttachmentsFromDatabase()
	{
		try
		{
			IAttachmentsEntity[] attachmentsEntitiesArray = getAttachmentEntityList();
			
			if (attachmentsEntitiesArray != null)
			{
				for(int i=0; i<attachmentsEntitiesArray.length; i++)
				{
					IAttachmentsEntity iAttachmentsEntity = attachmentsEntitiesArray[i];
				
					deleteChildren(iAttachmentsEntity);
					
					deleteFromDatabase(iAttachmentsEntity);
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	
	/**
	 * Builds File objects from the stored full paths, newest ID first. It skips null records and
	 * invalid paths but does not check that the files exist.
	 */
	public File[] newZipFilesArray()
	{
		List<File> foundZipFilesList = new ArrayList<File>();
		try
		{
			IAttachmentsEntity[] attachmentEntityArray = getAttachmentEntityList();
			
			if (attachmentEntityArray != null)
			{
				for(int i=0; i<attachmentEntityArray.length; i++)
				{
					IAttachmentsEntity iAttachmentEntity = attachmentEntityArray[i];
					if (iAttachmentEntity != null && Utilities.isStringValid(iAttachmentEntity.getZipFilePathWithName()))
					{
						File file = new File(iAttachmentEntity.getZipFilePathWithName());
						foundZipFilesList.add(file);
					}
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return foundZipFilesList.toArray(new File[foundZipFilesList.size()]);
	}
	
	
	
	
	/**
	 * All records, sorted by ID descending, so the newest records come first.
	 */
	public IAttachmentsEntity[] getAttachmentEntityList()
	{
		return super.getEntitiesArray(AttachmentsEntity.FLD_ID + " DESC");
	}



	public IAttachmentsEntity findAttachmentsEntityById(long attachmentId)
	{
		Condition condition = new Condition();
		condition.addCondition(AttachmentsEntity.FLD_ID, attachmentId);
		
		IAttachmentsEntity[] matchingEntities = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
		
		// Returns a record only for exactly one match; zero matches or more than one give null.
		return (matchingEntities != null && matchingEntities.length == 1) ? matchingEntities[0] : null;
	}
	
	
	/**
	 * Maps a column-name constant to its getter. FLD_ID, unknown keys or a null record give null.
	 */
	public Object getItemPropertyValue(IAttachmentsEntity iAttachmentsEntity, String propertyId)
	{
		Object value = null;
		try
		{
			if (iAttachmentsEntity != null)
			{
				if (FLD_BACKUP_USERNAME.equals(propertyId))
				{
					value = iAttachmentsEntity.getBackupUsername();
				}
				else if (FLD_DIRECTORY_PATH.equals(propertyId))
				{
					value = iAttachmentsEntity.getDirectoryPath();
				}
				else if (FLD_SIZE_IN_MB.equals(propertyId))
				{
					value = iAttachmentsEntity.getAttachmentSizeInMB();
				}
				else if (FLD_ZIP_FILE_NAME.equals(propertyId))
				{
					value = iAttachmentsEntity.getZipFileName();
				}
				else if (FLD_ZIP_FILE_PATH_WITH_NAME.equals(propertyId))
				{
					value = iAttachmentsEntity.getZipFilePathWithName();
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return value;
	}
	
	/**
	 * Rounds down to whole megabytes, dividing as whole numbers first. For example, 1,048,575
	 * bytes gives 1023 KB, then 0.999, and the result is 0.
	 */
	public static long fromBytesToMegaBytes(long byteValue)
	{
		double fileSizeInKB = byteValue / 1024;
		double fileSizeInMB = (fileSizeInKB / 1024d);
		return (long) fileSizeInMB;
	}
	
	/**
	 * For example, 3 gives 3,145,728. The long constants keep the multiplication in long
	 * arithmetic.
	 */
	public static long fromMegaByteToBytes(long megaByteValue)
	{
		return megaByteValue * 1024L * 1024L;
	}

	
	/**
	 * Checks the disk, not the database. The record only supplies the directory.
	 */
	public boolean isAttachmentExists(String filePath, String fileName)
	{
		IAttachmentsEntity iAttachmentsEntity = findIAttachmentsEntityByAttachmentName(fileName);
		
		if (iAttachmentsEntity != null)
		{
			// A stored directory replaces the caller's path whenever a record matches.
			filePath = iAttachmentsEntity.getDirectoryPath();
		}
		
		// Uses fileName as given, even when the record was found through the ".zip" fallback. For
		// "b", that checks dir/b and not dir/b.zip.
		File zippedFile = new File(filePath + File.separator + fileName);
		return zippedFile.exists();
	}
	
}
