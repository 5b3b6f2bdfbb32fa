/*
 * Renders a Jira search request view that prepares attachment extraction for the issues a search
 * matches. writeSearchResults checks the plugin license, runs the request's query for the
 * logged-in user with no paging limit, and collects each matching issue id. JamJQlFunctionData
 * groups those ids by project, and the resulting container is handed to the
 * JamJQLDataContainerCache singleton. It then writes the "AttachmentExtractionDownload" template
 * with a license flag and a servlet URL. init must run before writeSearchResults, because the
 * template comes from the stored descriptor.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.searchrequestview.RequestHeaders;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestView;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestViewModuleDescriptor;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JiraUtils;
import com.valnovia.jira.jax.servlet.LicenseChecker;
import com.valnovia.jira.jax.servlet.utils.UserUtils;
import com.valnovia.jira.jax.servlet.wrapper.SearchServiceWrapper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JamJQLIssuesSearchView implements SearchRequestView {

	private final PluginLicenseManager pluginLicenseManager;
	
	/**
	 * Stays null until init runs; writeSearchResults dereferences it without a check.
	 */
	private SearchRequestViewModuleDescriptor searchRequestViewModuleDescriptor = null;

	public JamJQLIssuesSearchView(PluginLicenseManager pluginLicenseManager){
		this.pluginLicenseManager = pluginLicenseManager;
	}

	@Override
	public void init(SearchRequestViewModuleDescriptor searchRequestViewModuleDescriptor) {
		this.searchRequestViewModuleDescriptor = searchRequestViewModuleDescriptor;
	}

	/**
	 * Writes no headers, so the response keeps whatever headers Jira sets by default.
	 */
	@Override
	public void writeHeaders(SearchRequest searchRequest,
			RequestHeaders requestHeaders, SearchRequestParams params) {
	}

	@Override
	public void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer writer) throws SearchException {
		try{
			LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager);
			// The template receives the license state as the string "1" or "0"; the checker is
			// disposed as soon as the flag is read.
			String isLicenseValid = (licenseChecker.isLicenseValid()) ? "1" : "0";
			licenseChecker.dispose();
			licenseChecker = null;

			HashMap<String, Object> headerParams = new HashMap<String, Object>();
			headerParams.put("isLicenseValid", isLicenseValid);
			// Appends the servlet path to the Jira context path, e.g. a context path of "/jira"
			// yields "/jira/plugins/servlet/jam/jamExtractIssueAttachments".
			headerParams.put("contextPath", JiraUtils.getContextPath().concat("/plugins/servlet/jam/jamExtractIssueAttachments"));
			Query query = searchRequest.getQuery();
			JamJQLDataContainer jamJQLDataContainer = getJamJQLDataContainer(query, searchRequest);
			// The container stored here is null when building it failed; the template is still
			// written in that case.
			JamJQLDataContainerCache.getInstance().setJamJQLDataContainer(jamJQLDataContainer);
			writer.write(searchRequestViewModuleDescriptor.getHtml("AttachmentExtractionDownload", headerParams));
		}catch(IOException e){
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * Runs the query again to get every matching issue, wraps the ids as SingleValueOperands in a
	 * single-value delegate, and lets JamJQlFunctionData group them by project. Any exception is
	 * logged and gives null.
	 */
	private JamJQLDataContainer getJamJQLDataContainer(Query query, SearchRequest searchRequest){
		JamJQlFunctionData jQlFunctionData = null;
		try{
			ArrayList<SingleValueOperand> issuesIdsList = new ArrayList<SingleValueOperand>();
			SearchServiceWrapper searchServiceWrapper = new SearchServiceWrapper();
			// The unlimited pager filter returns every match in one list, not just one page.
			Iterator<Issue> issuesItr = searchServiceWrapper.searchForIssues(UserUtils.getLoggedInUser(), query, PagerFilter.getUnlimitedFilter()).iterator();
			Issue issue;
			while(issuesItr.hasNext()){
				issue = issuesItr.next();
				// Only the id is kept; JamJQlFunctionData loads each issue again through the
				// IssueManager.
				issuesIdsList.add(new SingleValueOperand(issue.getId()));
			}
			jQlFunctionData = JamJQlFunctionData.newJamJQlFunctionData();
			JamOperandListDelegate jamOperandListDelegate = new JamOperandListDelegate(JamOperandListDelegate.TYPE_SINGLE_VALUE_OPERAND);
			jamOperandListDelegate.setSingleValueOperandList(issuesIdsList);
			jQlFunctionData.setJamOperandListDelegate(jamOperandListDelegate);
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return jQlFunctionData != null ? jQlFunctionData.getJamJQLDataContainer() : null;
	}

}
