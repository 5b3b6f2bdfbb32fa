/*
 * Handles a delete request from the attachments grid, driven by the clear,
 * deleteAttachmentFileName and permanently request parameters. A single delete removes one record,
 * then redraws the grid through AttachmentsGridSettings. When permanently is "true", it first
 * removes that record's zip file plus a same-named folder and zip under the backupDirectory
 * setting. The clear path removes all records when no name is given, or else each "@"-separated
 * name, optionally with its file, and it does not redraw. Request, response, context and services
 * are captured at construction, so one instance serves one request.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteAttachment
{
	private TemplateRenderer templateRenderer = null;
	private PluginSettings pluginSettings = null;
	private Map<String, Object> context = null;
	private HttpServletResponse resp =  null;
	private HttpServletRequest req = null;
	private ActiveObjects ao = null;

	public DeleteAttachment(HttpServletRequest req, HttpServletResponse resp, ActiveObjects ao,
			PluginSettings pluginSettings, TemplateRenderer templateRenderer, Map<String, Object> context) 
	{
		this.templateRenderer = templateRenderer;
		this.pluginSettings = pluginSettings;
		
		this.context = context;
		this.resp = resp;
		this.req = req;
		this.ao = ao;
	}

	public void dispose() 
	{
		pluginSettings = null;
		ao = null;
	}

	public void deleteExtraction()
	{
		try 
		{
			// Each flag is true only for "true" in any letter case, with surrounding spaces
			// ignored; anything else, including a missing parameter, is false.
			String isClear = req.getParameter("clear");
			String attachmentFileName = req.getParameter("deleteAttachmentFileName");
			String permanently = req.getParameter("permanently");
			
			boolean isClearAttachmentClickListener = false;
			if(isClear != null && !isClear.isEmpty() && isClear.trim().equalsIgnoreCase("true"))
				isClearAttachmentClickListener  = true;
			
			boolean isPermanently = false;
			if(permanently != null && !permanently.isEmpty() && permanently.trim().equalsIgnoreCase("true"))
				isPermanently  = true;
			
			if (!isClearAttachmentClickListener) 
			{	
				AttachmentsEntity attachmentsEntity = new AttachmentsEntity(ao);
				
				if(isPermanently)
				{
					deleteAttachment(attachmentsEntity, attachmentFileName);
					
					// A missing name throws here, so the record delete and grid redraw below are
					// skipped and only a log entry remains. replace removes every ".zip" in the
					// name, not only a trailing one.
					attachmentFileName = attachmentFileName.replace(".zip","");
					String backupDirectory = (String) pluginSettings.get("com.valnovia.jira.jax.servlet.JAM.backupDirectory");
					// With no backup directory set, only the recorded file is deleted.
					if (backupDirectory != null)
					{
						// The "_EMPTY_" marker is removed from the directory, and both the folder
						// and zip paths are built from the name without ".zip".
						File backupBaseDirectory = new File(backupDirectory.replace("_EMPTY_","") + File.separator);
						File file = new File(backupDirectory.replace("_EMPTY_","") + File.separator + attachmentFileName);
						File zipFile = new File(backupDirectory.replace("_EMPTY_","") + File.separator + attachmentFileName + ".zip");
						// Each delete requires the target to exist and to resolve inside the
						// backup directory, so a name containing ".." cannot reach outside it.
						if (file.exists() && isInsideDirectory(backupBaseDirectory, file))
						{
							try 
							{
								JamAttachmentExtraction.delete(file);
							} 
							catch (IOException e) 
							{
								ISLogger.getLogger().writeExceptionLog(e, "Error in deleting " + attachmentFileName);
							}
						}
	
						ProgressBarIndicator progressBarIndicator = ProgressBarIndicator.getProgressBarIndicatorInstance();
						progressBarIndicator.dispose();
						progressBarIndicator = null;
						if (zipFile.exists() && isInsideDirectory(backupBaseDirectory, zipFile))
						{
							try 
							{
								JamAttachmentExtraction.delete(zipFile);
							} 
							catch (IOException e)
							{
								ISLogger.getLogger().writeExceptionLog(e, "Error in deleting " + attachmentFileName + ".zip");
							}
						}
					}
				}
				
				// The record goes under the name asked for, not the folder name made from it above.
				attachmentsEntity.deleteFromDatabase(req.getParameter("deleteAttachmentFileName"));
				
				// The three-argument overload renders templates/jam.vm into the response.
				AttachmentsGridSettings attachmentsGridSettings = new AttachmentsGridSettings(templateRenderer, ao);
				attachmentsGridSettings.reFillAttachmentsGrid(req, resp, context);
				attachmentsGridSettings.dispose();		
				attachmentsGridSettings = null;
				
				attachmentsEntity.dispose();
				attachmentsEntity = null;
			}
			else
			{				
				// In clear mode, a missing or empty name removes all records and no files, even
				// when permanently is set.
				boolean deleteAll = (attachmentFileName == null || attachmentFileName.isEmpty()) ? true : false;
				AttachmentsEntity attachmentsEntity = new AttachmentsEntity(ao);
				
				if (deleteAll) 
					attachmentsEntity.deleteAllAttachmentsFromDatabase();
				else
				{
					String[] selectedAttachmentsFileNameArray = attachmentFileName.split("@");
					for(int i = 0; i<selectedAttachmentsFileNameArray.length; i++)
					{	
						String currentAttachmentFileName = selectedAttachmentsFileNameArray[i];
						if(isPermanently)
							deleteAttachment(attachmentsEntity, currentAttachmentFileName);
						
						attachmentsEntity.deleteFromDatabase(currentAttachmentFileName);
					}
				}
				
				attachmentsEntity.dispose();
				attachmentsEntity = null;
			}
		} 
		catch (Exception e) 
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * separator added to the base stops a sibling such as /backup2 from matching /backup, and the
	 * base itself does not count as inside. An IOException from building a canonical path reaches
	 * deleteExtraction's outer catch.
	 */
	public static boolean isInsideDirectory(File baseDirectory, File file) throws IOException
	{
		String basePath = baseDirectory.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Deletes the file at the record's zip path if it exists. Any exception here is logged, and
	 * the caller carries on.
	 */
	private void deleteAttachment(AttachmentsEntity attachmentsEntity, String attachmentFileName) 
	{
		try 
		{
			IAttachmentsEntity iAttachmentsEntity = attachmentsEntity.findIAttachmentsEntityByAttachmentName(attachmentFileName);
			File attachmentFile = new File(iAttachmentsEntity.getZipFilePathWithName());
			
			if (attachmentFile.exists())
				attachmentFile.delete();
		}
		catch (Exception e) 
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
}
