/*
 * Runs Jira searches and reads the issue list out of SearchResults by reflection, using getIssues
 * or getResults, whichever the loaded class has. searchForIssues runs a fresh search and does not
 * keep its results. getIssuesList instead reads the results handed to the constructor, so it needs
 * the one-argument constructor with a non-null value. Failures are logged through ISLogger and
 * give null.
 */
package com.valnovia.jira.jax.servlet.wrapper;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.lang.reflect.Method;
import java.util.List;

public class SearchServiceWrapper {
	/**
	 * Only getIssuesList reads this field, and searchForIssues never writes it.
	 */
	private SearchResults searchResults = null;

	public SearchServiceWrapper() {
		this(null);
	}

	public SearchServiceWrapper(SearchResults searchResults) {
		this.searchResults = searchResults;
	}

	public List<Issue> searchForIssues(ApplicationUser user, Query query, PagerFilter pagerFilter) {
		List<Issue> issuesList = null;
		SearchResults results = null;
		Method issuesMethod = null;
		try {
			if (user == null || query == null || pagerFilter == null) {
				return null;
			}
			SearchService searchService = getSearchService();
			if (searchService == null) {
				return null;
			}
			results = searchService.search(user, query, pagerFilter);
			// The result accessor is looked up by name: getIssues, or getResults if that is missing
			try {
				// The lookup uses the runtime class of the results, so public methods it inherits
				// are found as well.
				issuesMethod = results.getClass().getMethod("getIssues");
			} catch (NoSuchMethodException exception) {
				issuesMethod = results.getClass().getMethod("getResults");
			}
			// The cast is unchecked, so the elements are not checked to be issues until they are
			// used.
			issuesList = (List<Issue>) issuesMethod.invoke(results);
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception);
		}
		return issuesList;
	}

	public List<Issue> getIssuesList() {
		List<Issue> issuesList = null;
		Method issuesMethod = null;
		try {
			try {
				// Here the lookup is on the declared SearchResults type, not on the stored
				// object's own class.
				issuesMethod = SearchResults.class.getMethod("getIssues");
			} catch (NoSuchMethodException e) {
				try {
					issuesMethod = SearchResults.class.getMethod("getResults");
				} catch (NoSuchMethodException e1) {
				}
			}
			issuesList = (List<Issue>) issuesMethod.invoke(getSearchResults());
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception, null);
		}
		return issuesList;
	}

	private SearchResults getSearchResults() {
		return this.searchResults;
	}

	private SearchService getSearchService() {
		return ComponentAccessor.getComponent(SearchService.class);
	}
}
