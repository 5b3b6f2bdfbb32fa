/*
 * Turns a list of Jira issues into an issue-ID query result and passes it to
 * JamAttachmentExtraction, which packages the attachments as a zip for the current request and
 * response. downloadAttachments is the public entry point: it skips a null or empty list and
 * otherwise calls downloadAttachment. downloadAttachment builds an extractor and configures it
 * with the filter container, the issue-ID container and the withFilter flag, then calls extract
 * with the caller's completion callback. Each step logs its exceptions instead of rethrowing them,
 * so the caller never sees a failure. The constructor supplies the filter container, the license
 * manager and ActiveObjects, and dispose clears the last two.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamAttachmentExtraction;
import com.valnovia.jira.jax.servlet.LicenseChecker;
import com.valnovia.jira.jax.servlet.jqlFunctions.JamJQLDataContainer;
import com.valnovia.jira.jax.servlet.jqlFunctions.JamJQlFunctionData;
import com.valnovia.jira.jax.servlet.jqlFunctions.JamOperandListDelegate;
import com.valnovia.jira.jax.servlet.servlet.attachmentExport.IAttachmentDownloadFinished;
import com.valnovia.jira.jax.servlet.servlet.attachmentFilter.AttachmentDownloadFilterContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadFilteredAttachments {
	/**
	 * Handed to every extractor unchanged; this class never reads or changes it.
	 */
	private AttachmentDownloadFilterContainer attachmentDownloadFilterContainer = null;
	private PluginLicenseManager pluginLicenseManager = null;
	private ActiveObjects activeObjects = null;
	/**
	 * Defaults to true and is read once per download in downloadAttachment, so a change affects
	 * only later downloads.
	 */
	private boolean isWithFilter = true;
	
	public DownloadFilteredAttachments(AttachmentDownloadFilterContainer attachmentDownloadFilterContainer,
			PluginLicenseManager pluginLicenseManager, ActiveObjects activeObjects) {
		this.attachmentDownloadFilterContainer = attachmentDownloadFilterContainer;
		this.pluginLicenseManager = pluginLicenseManager;
		this.activeObjects = activeObjects;
	}
			
	/**
	 * After this call getActiveObjects returns null, and any later download passes null to the
	 * extractor; the filter container is kept.
	 */
	public void dispose() {
		pluginLicenseManager = null;
		this.activeObjects = null;
	}

	/**
	 * Maps the license check to the text "1" or "0". Any exception from the checker is logged and
	 * yields "0".
	 */
	private String isLicenseValid() {
		try {
			LicenseChecker licenseChecker = new LicenseChecker(getPluginLicenseManager());
			String isLicenseValid = (licenseChecker.isLicenseValid() == true ? "1" : "0");

			// The checker is disposed only after its result has been copied into the local string.
			licenseChecker.dispose();
			licenseChecker = null;
			
			return isLicenseValid;
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}		
		
		return "0";
	}
	
	
	public void downloadAttachments(HttpServletRequest req, HttpServletResponse resp, List<Issue> issues, 
			IAttachmentDownloadFinished iAttachmentDownloadFinished) {
		
		try {			
			// A null or empty list returns here without touching the request or the response.
			if (issues != null && issues.size() > 0) {
				downloadAttachment(req, resp, issues, iAttachmentDownloadFinished);
			}

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
	}
	
	private void downloadAttachment(HttpServletRequest req, HttpServletResponse resp, List<Issue> issues,
			IAttachmentDownloadFinished iAttachmentDownloadFinished) {
		try {
			// Joins the HOMEDRIVE and HOMEPATH environment variables and "Downloads" with the
			// platform separator; the result becomes the extractor's backup directory.
			String path = System.getenv("HOMEDRIVE") + File.separator + System.getenv().get("HOMEPATH") 
						  + File.separator + "Downloads";

			ProjectService projectService = ComponentAccessor.getComponent(ProjectService.class);
			
			// A new extractor is made for each call, so no extraction state is shared between
			// downloads.
			JamAttachmentExtraction jamAttachmentExtraction =  new JamAttachmentExtraction(req, resp, 
					projectService, null, getActiveObjects());
			
			jamAttachmentExtraction.setAttachmentDownloadFilterContainer(getAttachmentDownloadFilterContainer());
			jamAttachmentExtraction.setJQLQueryResults(getJamJQLDataContainer(issues));
			// These flags ask for zip packaging, no database record and no file output stream.
			jamAttachmentExtraction.setSaveInDataBase(false);
			jamAttachmentExtraction.setAsZipFile(true);
			jamAttachmentExtraction.setBackupDirectory(path);
			jamAttachmentExtraction.setAsFileOutputStream(false);
			jamAttachmentExtraction.setWithFilter(this.isWithFilter());
			
			jamAttachmentExtraction.extract(iAttachmentDownloadFinished, true, false);
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	

	/**
	 * Wraps each issue ID as a SingleValueOperand, keeping list order. For example, issues 10001
	 * and 10002 become a two-operand list inside one single-value delegate. Returns null for a
	 * null or empty list, or when building fails.
	 */
	private JamJQLDataContainer getJamJQLDataContainer(List<Issue> issues) {
		JamJQlFunctionData jQlFunctionData = null;

		try {
			if (issues != null && issues.size() > 0) {

				List<SingleValueOperand> issuesIdsList = new ArrayList<SingleValueOperand>();

				Issue issue = null;

				Iterator<Issue> issuesItr = issues.iterator();
				SingleValueOperand issueIDSingleValueOperand = null;

				while (issuesItr.hasNext()) {
					issue = issuesItr.next();

					// getId returns a Long. A null ID throws while unboxing; the catch below logs
					// it, jQlFunctionData is still null, and the method returns null.
					issueIDSingleValueOperand = new SingleValueOperand(Long.valueOf(issue.getId()));
					issuesIdsList.add(issueIDSingleValueOperand);
				}
				
				jQlFunctionData = JamJQlFunctionData.newJamJQlFunctionData();
				
				// The delegate type marks which list the delegate carries, matching the
				// setSingleValueOperandList call that follows.
				JamOperandListDelegate jamOperandListDelegate = new JamOperandListDelegate(JamOperandListDelegate.TYPE_SINGLE_VALUE_OPERAND);
				jamOperandListDelegate.setSingleValueOperandList(issuesIdsList);
				
				jQlFunctionData.setJamOperandListDelegate(jamOperandListDelegate);
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		// null tells the extractor there were no query results.
		return (jQlFunctionData != null ? jQlFunctionData.getJamJQLDataContainer() : null);
	}
	
	private PluginLicenseManager getPluginLicenseManager() {
		return this.pluginLicenseManager;
	}
	
	private ActiveObjects getActiveObjects() {
		return this.activeObjects;
	}

	private AttachmentDownloadFilterContainer getAttachmentDownloadFilterContainer() {
		return attachmentDownloadFilterContainer;
	}
	
	public boolean isWithFilter() {
		return isWithFilter;
	}

	public void setWithFilter(boolean isWithFilter) {
		this.isWithFilter = isWithFilter;
	}
}
