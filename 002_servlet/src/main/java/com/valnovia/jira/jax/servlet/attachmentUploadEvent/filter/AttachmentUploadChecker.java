/*
 * Decides whether one attachment upload, described by request parameters, may go ahead, and
 * returns an AttachmentCheckerResult holding a valid flag and an error message.
 * validToUploadAttachment checks upload permission first and then loads the project's attachment
 * config. When that config is missing or disabled, only the file-extension rule applies. Otherwise
 * the count, size and extension checks run in turn against stored counters, keyed by issue key for
 * an existing issue or by formToken for an issue still being created, and a fully valid upload is
 * then added to that counter. Each step catches and logs its own exceptions, so failures surface
 * as null or default values rather than thrown errors.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.AttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.IAttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.AttachmentProjectConfigEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.IAttachProConfig;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission.UploadPermissionEntity;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the request, ActiveObjects and user for one validation. Every lookup re-reads request
 * parameters, so the request must stay set until the checks finish.
 */
public class AttachmentUploadChecker 
{
	private static final String KEY_SIZE = "size";
	private static final String KEY_FILE_NAME = "filename";
	private HttpServletRequest httpServletRequest = null;
	private ApplicationUser loggedInApplicationUser = null;
	private ActiveObjects activeObjects = null;
	/**
	 * Placeholder replaced inside ERROR_MESSAGE_MAX_SIZE; MAX_NUM_VAL plays the same role for
	 * ERROR_MESSAGE_MAX_NUMBER.
	 */
	private static final String MAX_SIZE_VAL = "MAX_SIZE_VAL";
	private static final String MAX_NUM_VAL = "MAX_NUM_VAL";
	private static final String ERROR_MESSAGE_MAX_SIZE = "You exceeded the maximum of size attachments (MAX_SIZE_VAL MB) configured for this project.";
	private static final String ERROR_MESSAGE_MAX_NUMBER = "You exceeded the maximum number of attachments (MAX_NUM_VAL Attachments) configured for this project.";
	private static final String ERROR_MESSAGE_UPLOAD_ATTACHMENT_PERMISSION_DENIED = "You are not granted the permission to upload attachments on this issue.";
	
	/**
	 * With a null config the placeholder is replaced by an empty string, so the message reads "(
	 * Attachments)" instead of throwing.
	 */
	private static String generateMaxAttachmentNumberErrorMessage(IAttachProConfig iAttachmentProjectConfig)
	{
		return (iAttachmentProjectConfig != null) ? ERROR_MESSAGE_MAX_NUMBER.replace(MAX_NUM_VAL, iAttachmentProjectConfig.getMaxNumberOfAttachment() + "") : ERROR_MESSAGE_MAX_NUMBER.replace(MAX_NUM_VAL, "");
	}
	
	/**
	 * The configured maximum is divided by 1,000,000 before it is inserted, so a stored 5000000 is
	 * shown as 5 MB.
	 */
	private static String generateMaxAttachmentSizeErrorMessage(IAttachProConfig iAttachmentProjectConfig)
	{
		return (iAttachmentProjectConfig != null) ? ERROR_MESSAGE_MAX_SIZE.replace(MAX_SIZE_VAL, (iAttachmentProjectConfig.getMaxAttachmentSize() / (1000 * 1000)) + "") : ERROR_MESSAGE_MAX_SIZE.replace(MAX_SIZE_VAL, "");
	}
	
	public AttachmentUploadChecker(HttpServletRequest httpServletRequest, ActiveObjects activeObjects, ApplicationUser loggedInApplicationUser)
	{
		this.loggedInApplicationUser = loggedInApplicationUser;
		this.httpServletRequest = httpServletRequest;
		this.activeObjects = activeObjects;
	}
	
	/**
	 * Drops all references. After this, any private lookup that needs the request fails, and the
	 * failure is only logged.
	 */
	public void dispose() 
	{
		loggedInApplicationUser = null;
		httpServletRequest = null;
		activeObjects = null;
	}
	
	/**
	 * Can return null: when an exception escapes the branches, or when getIsEnabled() is neither 1
	 * nor 0, because then no branch assigns a result.
	 */
	public AttachmentCheckerResult validToUploadAttachment()
	{
		AttachmentCheckerResult attachmentCheckerResult = null;
		
		try
		{
			boolean hasPermissionToUploadAttachments = hasPermissionToUploadAttachments();
			
			if (hasPermissionToUploadAttachments == true)
			{
				IAttachProConfig iAttachmentProjectConfig = getAttachmentProjectConfig();
				
				// Limits apply only when the project has a config flagged as enabled with the
				// value 1.
				if (iAttachmentProjectConfig != null && iAttachmentProjectConfig.getIsEnabled() == 1)
				{
					// A usable formToken means the issue does not exist yet, so counts are tracked
					// under the token instead of an issue key.
					if (isIssueJustCreated() == true)
						attachmentCheckerResult = checkAttachmentsForJustCreatedIssueAndSendResponseIfNecessary(iAttachmentProjectConfig);
					else
						attachmentCheckerResult = checkAttachmentsForCurrentIssueAndSendResponseIfNecessary(iAttachmentProjectConfig);
				}
				else if (iAttachmentProjectConfig == null || iAttachmentProjectConfig.getIsEnabled() == 0)
				{
					ProjectExtRoleResult projectExtRoleResult = new ProjectExtRoleResult(getActiveObjects(), getProjectKey(), getHttpServletRequest().getParameter(KEY_FILE_NAME));
					attachmentCheckerResult = projectExtRoleResult.checkForAttachmentExtensionValidity();
				}
			}
			else
			{
				// Permission denial short-circuits all other checks and never touches the
				// counters.
				attachmentCheckerResult = new AttachmentCheckerResult();
				attachmentCheckerResult.setAttachmentValid(false);
				attachmentCheckerResult.setErrorMessage(ERROR_MESSAGE_UPLOAD_ATTACHMENT_PERMISSION_DENIED);
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return attachmentCheckerResult;
	}
	
	/**
	 * Returns null when the project has no config, when the project key cannot be resolved, or
	 * when the lookup throws.
	 */
	private IAttachProConfig getAttachmentProjectConfig()
	{
		IAttachProConfig iAttachProConfig = null;
		
		try
		{
			AttachmentProjectConfigEntity attachmentProjectConfigEntity = new AttachmentProjectConfigEntity(activeObjects);
			iAttachProConfig = attachmentProjectConfigEntity.findAttachProConfig(getProjectKey());
			attachmentProjectConfigEntity.dispose();
			attachmentProjectConfigEntity = null;
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
			
		return iAttachProConfig;
	}
	
	/**
	 * Upload is allowed if the user holds the permission or the project does not enable upload
	 * permissions. The defaults matter on failure: if the first call throws, the method returns
	 * false || !true = false, and access is denied. If the first call returns false and the second
	 * throws, the method returns true.
	 */
	private boolean hasPermissionToUploadAttachments()
	{
		boolean hasPermissionToUploadAttachments = false;
		boolean isUploadPermissionEnabled = true;
		
		try 
		{
			UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(getActiveObjects());
			isUploadPermissionEnabled = uploadPermissionEntity.isUploadPermissionEnabled(getProjectKey(), getLoggedInApplicationUser());
			hasPermissionToUploadAttachments = uploadPermissionEntity.hasPermissionToUploadAttachments(getProjectKey(), getLoggedInApplicationUser());
			uploadPermissionEntity.dispose();
			uploadPermissionEntity = null;
		} 
		catch (Exception e) 
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		
		return (hasPermissionToUploadAttachments || !isUploadPermissionEnabled) ? true : false;
	}
	
	private ActiveObjects getActiveObjects()
	{
		return activeObjects;
	}

	private ApplicationUser getLoggedInApplicationUser()
	{
		return loggedInApplicationUser;
	}
	
	private HttpServletRequest getHttpServletRequest() 
	{
		return httpServletRequest;
	}
	
	/**
	 * True only for a formToken that is non-null, non-empty and not the text "undefined" in any
	 * letter case.
	 */
	private boolean isIssueJustCreated()
	{
		boolean isIssueJustCreated = false;
		
		try
		{
			if (getHttpServletRequest() != null)
			{
				String attachmentTemporaryFormToken = getHttpServletRequest().getParameter("formToken");
				
				if (attachmentTemporaryFormToken != null && !attachmentTemporaryFormToken.isEmpty() && !attachmentTemporaryFormToken.equalsIgnoreCase("undefined"))
					isIssueJustCreated = true;
			}	
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return isIssueJustCreated;
	}
	
	/**
	 * Finds the counter row for a form token or creates and saves one, storing the token in the
	 * issue-key field. Returns null if anything fails, which makes the caller's next call throw
	 * and leaves its result null.
	 */
	private IAttachmentCounter newIAttachmentCounter(String formToken)
	{
		IAttachmentCounter iAttachmentCounter = null;
		
		try
		{
			AttachmentCounter attachmentCounter = new AttachmentCounter(getActiveObjects());
			iAttachmentCounter = attachmentCounter.findAttachmentCounter(formToken);
			
			if (iAttachmentCounter == null)
			{
				iAttachmentCounter = attachmentCounter.newEntity();
				iAttachmentCounter.setIssueKey(formToken);
				iAttachmentCounter.save();
			}
			
			attachmentCounter.dispose();
			attachmentCounter = null;
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return iAttachmentCounter;
	}
	
	/**
	 * Valid only when the count is strictly below the maximum. For example, with a maximum of 3,
	 * counts 0 to 2 pass and a count of 3 is rejected. For a null config the default-constructed
	 * result is returned unchanged.
	 */
	private AttachmentCheckerResult checkForAttachmentMaxNumber(long currentAttachmentsCount, IAttachProConfig iAttachmentProjectConfig)
	{
		AttachmentCheckerResult attachmentCheckerResult = new AttachmentCheckerResult();
		
		try
		{
			if (iAttachmentProjectConfig != null)
			{
				if (currentAttachmentsCount < iAttachmentProjectConfig.getMaxNumberOfAttachment())
					attachmentCheckerResult.setAttachmentValid(true);
				else
				{
					attachmentCheckerResult.setAttachmentValid(false);
					attachmentCheckerResult.setErrorMessage(generateMaxAttachmentNumberErrorMessage(iAttachmentProjectConfig));
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return attachmentCheckerResult;
	}
	
	/**
	 * A maximum of 0 disables the size limit. Otherwise reaching the limit exactly is already a
	 * rejection: with a maximum of 10000000, a total of 10000000 fails.
	 */
	private AttachmentCheckerResult checkForAttachmentMaxSize(long currentAttachmentSize, IAttachProConfig iAttachmentProjectConfig)
	{
		AttachmentCheckerResult attachmentCheckerResult = new AttachmentCheckerResult();
		
		try
		{
			if (currentAttachmentSize >= iAttachmentProjectConfig.getMaxAttachmentSize() && iAttachmentProjectConfig.getMaxAttachmentSize() != 0)
			{
				attachmentCheckerResult.setAttachmentValid(false);
				attachmentCheckerResult.setErrorMessage(generateMaxAttachmentSizeErrorMessage(iAttachmentProjectConfig));
			}
			else
				attachmentCheckerResult.setAttachmentValid(true);
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return attachmentCheckerResult;
	}
	
	/**
	 * Path for an existing issue, found through the issueId parameter. The number, size and
	 * extension checks run in order, and each runs only while the previous result is still valid.
	 */
	private AttachmentCheckerResult checkAttachmentsForCurrentIssueAndSendResponseIfNecessary(IAttachProConfig iAttachmentProjectConfig)
	{
		AttachmentCheckerResult attachmentCheckerResult = null;
		
		try
		{
			long currentSize = Utilities.toLong(getHttpServletRequest().getParameter(KEY_SIZE), 0);
			String fileName = getHttpServletRequest().getParameter(KEY_FILE_NAME);
			AttachmentCounter attachmentCounter = new AttachmentCounter(activeObjects);
			Issue currentIssue =  getIssueFromRequest();
			// Jira's live attachment count for the issue, or 0 when no issue is found. It is
			// handed to the counter along with the issue key.
			int attachmentsCount =  getNumberOfAttachments(currentIssue);
			String issueKey = (currentIssue != null) ? currentIssue.getKey() : null;
			attachmentCheckerResult = new AttachmentCheckerResult();
			
			// If no issue is found, the number check is skipped, and whether the size check runs
			// depends on the fresh result's default valid flag.
			if (currentIssue != null)
			{
				attachmentCounter.needUpdate(issueKey, attachmentsCount);
				attachmentCheckerResult = checkForAttachmentMaxNumber(attachmentCounter.getAttachmentsCount(issueKey, attachmentsCount), iAttachmentProjectConfig);
			}
			if (attachmentCheckerResult.isAttachmentValid())
				attachmentCheckerResult = checkForAttachmentMaxSize(attachmentCounter.getAttachmentsSize(issueKey) + currentSize, iAttachmentProjectConfig);
			if (attachmentCheckerResult.isAttachmentValid())
			{ 
				ProjectExtRoleResult projectExtRoleResult = new ProjectExtRoleResult(activeObjects, getProjectKey(), fileName);
				attachmentCheckerResult = projectExtRoleResult.checkForAttachmentExtensionValidity();
			}
			
			// The -1 count is not used for an existing issue, because beforeSendResponseCheck
			// re-reads the count from the issue itself.
			attachmentCheckerResult = beforeSendResponseCheck(currentIssue, issueKey, -1, currentSize, iAttachmentProjectConfig, attachmentCheckerResult);
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return attachmentCheckerResult;
	}
	
	/**
	 * Path for an issue under creation. Counts and sizes live in the counter row keyed by the
	 * formToken, because no issue key exists yet.
	 */
	private AttachmentCheckerResult checkAttachmentsForJustCreatedIssueAndSendResponseIfNecessary(IAttachProConfig iAttachmentProjectConfig) 
	{
		AttachmentCheckerResult attachmentCheckerResult = null;
		
		try 
		{
			String fileName = getHttpServletRequest().getParameter("filename");
			String formToken = getHttpServletRequest().getParameter("formToken");
			long currentAttachmentSize = Utilities.toLong(getHttpServletRequest().getParameter(KEY_SIZE), 0);
			IAttachmentCounter iAttachmentCounter = newIAttachmentCounter(formToken);
			// The number check uses the token's stored count, not any live Jira count.
			attachmentCheckerResult = checkForAttachmentMaxNumber(iAttachmentCounter.getAttachmentsCount(), iAttachmentProjectConfig);
			
			if (attachmentCheckerResult.isAttachmentValid())
				attachmentCheckerResult = checkForAttachmentMaxSize(currentAttachmentSize + iAttachmentCounter.getAttachmentsSize(), iAttachmentProjectConfig);
			if (attachmentCheckerResult.isAttachmentValid())
			{
				ProjectExtRoleResult projectExtRoleResult = new ProjectExtRoleResult(getActiveObjects(), getProjectKey(), fileName);
				attachmentCheckerResult = projectExtRoleResult.checkForAttachmentExtensionValidity();
			}
			
			// Passing a null issue makes the counter update go to the token key, using the stored
			// count read here.
			attachmentCheckerResult = beforeSendResponseCheck(null, formToken, iAttachmentCounter.getAttachmentsCount(), currentAttachmentSize, iAttachmentProjectConfig, attachmentCheckerResult);
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		} 

		return attachmentCheckerResult;
	}
	
	/**
	 * Final gate, which runs only on a valid result. If canDoFilter refuses, the result becomes a
	 * max-number rejection. Otherwise the upload is added to the counter, so only accepted uploads
	 * count toward later limits.
	 */
	private AttachmentCheckerResult beforeSendResponseCheck(Issue currentIssue, String issueKey, int numberOfAttachments, long attachmentSize, IAttachProConfig iAttachProConfig, AttachmentCheckerResult attachmentCheckerResult)
	{
		try
		{
			if (attachmentCheckerResult != null && attachmentCheckerResult.isAttachmentValid())
			{
				AttachmentCounter attachmentCounter = new AttachmentCounter(getActiveObjects());
				
				// attachmentCounter is never null right after construction, so this comes down to
				// the canDoFilter test alone.
				if (attachmentCounter != null && !attachmentCounter.canDoFilter(currentIssue, iAttachProConfig))
				{
					attachmentCheckerResult.setAttachmentValid(false);
					attachmentCheckerResult.setErrorMessage(generateMaxAttachmentNumberErrorMessage(iAttachProConfig));
				}
				else if (currentIssue != null)
					attachmentCounter.incrementAttachmentCounter(currentIssue.getKey(), getNumberOfAttachments(currentIssue), attachmentSize);
				else
					attachmentCounter.incrementAttachmentCounter(issueKey, numberOfAttachments, attachmentSize);
			
				if (attachmentCounter != null)
				{
					attachmentCounter.dispose();
					attachmentCounter = null;
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return attachmentCheckerResult;
	}
	
	/**
	 * Returns 0 for a null issue, for an issue whose attachment collection is null, and when
	 * reading the attachments throws.
	 */
	private int getNumberOfAttachments(Issue currentIssue)
	{
		int numberOfAttachments = 0;
		
		try
		{
			Collection<Attachment> attachmentsCollection = (currentIssue != null) ? currentIssue.getAttachments() : null;
			
			if (attachmentsCollection != null)
				numberOfAttachments = attachmentsCollection.size();
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return numberOfAttachments;
	}
	
	/**
	 * Resolves the project from the request's issue when there is one, and otherwise from the
	 * projectId parameter. When an issue is found but has no project object, the key stays null.
	 */
	private String getProjectKey()
	{
		String projectKey = null;
		
		try
		{
			if (getHttpServletRequest() != null)
			{
				Issue issue = getIssueFromRequest();
				
				if (issue != null && issue.getProjectObject() != null)
					projectKey = issue.getProjectObject().getKey();
				else if (issue == null)
				{
					long projectId = Utilities.toLong(getHttpServletRequest().getParameter("projectId"), 0);
					Project project = JamUtils.findProjectById(projectId);
					
					if (project != null)
						projectKey = project.getKey();
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return projectKey;
	}
	
	/**
	 * Reads the issueId parameter, with 0 as the value passed when it cannot be read, and returns
	 * null if the lookup throws.
	 */
	private Issue getIssueFromRequest()
	{
		Issue issue = null;
		
		try
		{
			issue = JamUtils.findIssueById(Utilities.toLong(getHttpServletRequest().getParameter("issueId"), 0));
		}
		catch(Exception e) 
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return issue;
	}
}
