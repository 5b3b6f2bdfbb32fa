/*
 * Stores one category configuration per project key and deletes attachments together with their
 * category links. createOrUpdateAttachmentCategoryConfig upserts by project key.
 * newAttachmentCategoryConfigJsonObject turns a config into the JSON the client gets, adding lists
 * of groups, roles and users. deleteAttachment checks the caller's delete permission, then removes
 * the category link, the Jira attachment and the counter entry in that order. Every public method
 * here catches and logs its own exceptions rather than throwing, and returns what it had built so
 * far.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.AttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.AttachmentProjectConfigEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.IAttachProConfig;
import com.valnovia.jira.jax.servlet.utilities.JiraToJson;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class AttachmentCategoryConfig 
extends GeneralEntity<IAttachCatConfig> {
	
	/**
	 * Column names used in database lookups; the KEY_ constants are JSON property names.
	 */
	public static final String FLD_ID = "ID";
	public static final String FLD_PROJECT_KEY = "PROJECT_KEY";
	public static final String KEY_CONFIG_ID = "configId";
	public static final String KEY_PROJECT = "projectKey";
	public static final String KEY_IS_ENABLED = "isEnabled";
	
	public AttachmentCategoryConfig(ActiveObjects activeObjects)
	{
		super(IAttachCatConfig.class, activeObjects);
	}
	
	/**
	 * Upserts by project key, so each project keeps at most one row through this path. If an
	 * exception occurs, it is logged and the method returns what it had so far: null if the lookup
	 * failed, or a possibly unsaved entity.
	 */
	public IAttachCatConfig createOrUpdateAttachmentCategoryConfig(final boolean isEnabled, final String projectKey)
	{
		IAttachCatConfig attachmentCategoryConfig = null;
		try
		{
			attachmentCategoryConfig = findEntityByCondition(
					AttachmentCategoryConfig.FLD_PROJECT_KEY, 
					projectKey);
			
			if( attachmentCategoryConfig == null )
			{
				attachmentCategoryConfig = newEntity();
			}
			
			// stored as an int flag: 1 enabled, 0 disabled
			attachmentCategoryConfig.setIsEnabled(isEnabled ? 1 : 0);
			// Re-setting the key on an existing row is harmless because the row was found by this
			// same key.
			attachmentCategoryConfig.setProjectKey(projectKey);
			attachmentCategoryConfig.save();
			
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return attachmentCategoryConfig;
	}
	
	public IAttachCatConfig findAttachmentCategoryConfigById(final long id)
	{
		return findEntityByCondition(FLD_ID, id);
	}
	
	public IAttachCatConfig findAttachmentCategoryConfigByProjectKey(final String projectKey)
	{
		return findEntityByCondition(FLD_PROJECT_KEY, projectKey);
	}
	
	/**
	 * A null config yields an empty JSON object. Numeric fields are written as strings, e.g. ID 7
	 * becomes "7". An exception part-way returns the partly filled object.
	 */
	public static JSONObject newAttachmentCategoryConfigJsonObject(final IAttachCatConfig iAttachCatConfig)
	{
		JSONObject configJsonObject = new JSONObject();
		try
		{
			if( iAttachCatConfig != null )
			{
				configJsonObject.put(KEY_CONFIG_ID, String.valueOf(iAttachCatConfig.getID()));
				configJsonObject.put(KEY_PROJECT, iAttachCatConfig.getProjectKey());
				configJsonObject.put(KEY_IS_ENABLED, String.valueOf(iAttachCatConfig.getIsEnabled()));
				configJsonObject.put("groups", 
						JiraToJson.newGroupsJsonArray());
				configJsonObject.put("projectRoles", 
						JiraToJson.newProjectsRoleJsonArray());
				configJsonObject.put("applicationUsers", 
						JiraToJson.newApplicationUsersJsonArray(true));
				
				
				// "selectedRestrictedFor" is a JSON array serialized to a string, and it is added
				// only when at least one access restriction exists.
				if( iAttachCatConfig != null && iAttachCatConfig.getIAttachCatAccessRestriction() != null && iAttachCatConfig.getIAttachCatAccessRestriction().length > 0 )
				{
					JSONArray attachCatRestrictsJsonArray = AttachCatAccessRestriction.newSelectedRestrictionJsonArray(iAttachCatConfig.getIAttachCatAccessRestriction());
					configJsonObject.put("selectedRestrictedFor", attachCatRestrictsJsonArray.toString());
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return configJsonObject;
	}
	
	/**
	 * Deletes rows one by one through deleteFromDatabase instead of as a bulk delete.
	 */
	public void deleteAllFromDatabase()
	{
		IAttachCatConfig[] iAttachmentCategoryConfigsArray = getEntitiesArray();
		if( iAttachmentCategoryConfigsArray != null )
		{
			for( IAttachCatConfig iAttachmentCategoryConfig : iAttachmentCategoryConfigsArray )
			{
				deleteFromDatabase(iAttachmentCategoryConfig);
			}
		}
	}
	
	/**
	 * Returns null when the attachment was deleted, was not found, the arguments were missing, or
	 * an exception was logged. Returns an escaped HTML row only when the attachment exists but the
	 * logged-in user may not delete it. A non-numeric attachmentId or categoryId throws
	 * NumberFormatException, which is caught, so the result is null.
	 */
	public String deleteAttachment(final String attachmentId, final String attachmentName, final String categoryId, final String projectKey, final String issueKey) {
		String undeletedAttachmentName = null;
		try
		{
			if( attachmentId != null && !attachmentId.isEmpty() && attachmentName != null && categoryId != null )
			{
				CategorizedAttachments categorizedAttachments = new CategorizedAttachments(this.getActiveObjects());
				final Project project = JamUtils.findProjectByKey(projectKey);
				final Issue issue = JamUtils.findIssueByKey(issueKey);
				final Attachment attachment = JamUtils.findAttachmentById(Long.valueOf(attachmentId));
				
				// The permission check guards every deletion below.
				if( attachment != null && JamUtils.canDeleteAttachmentPermission(UserUtils.getLoggedInUser(), attachment.getId()) )
				{
					// The category link is looked up by category, project, issue and attachment
					// IDs together. If none matches, the Jira attachment is still deleted.
					ICategorizedAttach iCategorizedAttach = categorizedAttachments.findCategorizedAttachmentBy(
							Long.valueOf(categoryId).longValue(), 
							project.getId().longValue(), 
							issue.getId().longValue(), 
							Long.valueOf(attachmentId).longValue());
					
					if( iCategorizedAttach != null )
					{
						categorizedAttachments.deleteFromDatabase(iCategorizedAttach);
						iCategorizedAttach = null;
					}
					
					AttachmentProjectConfigEntity attachmentProjectConfigEntity = new AttachmentProjectConfigEntity(this.getActiveObjects());
					// The project config is read before the attachment is deleted, and passed to
					// the counter so it can adjust that project's totals.
					final IAttachProConfig iAttachProConfig = attachmentProjectConfigEntity.findAttachProConfig(projectKey);
					JamUtils.deleteAttachmentById(Long.valueOf(attachmentId));
					
					AttachmentCounter attachmentCounter = new AttachmentCounter(getActiveObjects());
					// The issue's list no longer holds the deleted attachment, so its size is the
					// remaining count.
					attachmentCounter.decrementAttachmentCounter(issueKey, iAttachProConfig, issue.getAttachments().size(), attachment.getFilesize());
	
					// Helper entities are disposed after use.
					if( attachmentCounter != null )
					{
						attachmentCounter.dispose();
						attachmentCounter = null;
					}
					
					if( attachmentProjectConfigEntity != null )
					{
						attachmentProjectConfigEntity.dispose();
						attachmentProjectConfigEntity = null;
					}
				}
				else if( attachment != null )
				{
					// no delete permission: report the file name as an HTML table row
					undeletedAttachmentName = "<tr><td><li>".concat(escapeHtml(attachment.getFilename())).concat("</li></td></tr>");
				}

				// Runs whether or not deletion happened, but is skipped if an exception was thrown
				// earlier.
				if( categorizedAttachments != null )
				{
					categorizedAttachments.dispose();
					categorizedAttachments = null;
				}
			}
			
		}
		catch(final Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return undeletedAttachmentName;
	}
	
	/**
	 * Escapes the five HTML-significant characters so a file name cannot break the row markup,
	 * e.g. a<b becomes a&lt;b. Null yields "".
	 */
	private static String escapeHtml(final String text)
	{
		if( text == null )
		{
			return "";
		}
		final StringBuilder sb = new StringBuilder(text.length());
		for( int i = 0; i < text.length(); i++ )
		{
			final char c = text.charAt(i);
			switch( c )
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
