/*
 * Base class for the plugin's JQL functions that supplies license-gated validation, value storage
 * and a shared issue search. Jira's three-argument validate first asks LicenseChecker and calls
 * the subclass validate only when no license message comes back. getValues takes the subclass
 * literal list and also records it in a JamOperandListDelegate kept through JamJQlFunctionData.
 * For subclasses, newIssuesInHistoryIterator runs two searches as the current user with unlimited
 * paging. The first collects the ids of issues with attachments; then one or more "attachments
 * exist and issue in (ids)" searches run, and their issues are concatenated.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.ConditionBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.LicenseChecker;
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utils.UserUtils;
import com.valnovia.jira.jax.servlet.wrapper.SearchServiceWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class JamJQLFunctionsDelegate extends AbstractJqlFunction {
    /** Largest number of issue ids put into a single IN clause. */
    private static final int MAX_ALLOWED_IN_VALUES = 60000;
    /**
     * Handed to a new LicenseChecker on each validate call.
     */
    private PluginLicenseManager pluginLicenseManager;

    public abstract ArrayList<QueryLiteral> getQueryLiteralValuesList(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause);
    /**
     * Subclass validation. It is called from here only after the license check, so isLicenseValid
     * is always true on that path.
     */
    public abstract MessageSet validate(final boolean isLicenseValid, final ApplicationUser user, final FunctionOperand functionOperand, final TerminalClause terminalClause);

    public JamJQLFunctionsDelegate(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public void dispose() {
        dispose_Content();
    }

    /**
     * Protected so a subclass can reset the shared function data at the start of its own
     * validation, as HasAttachmentsOfTypesFunction does.
     */
    protected void dispose_Content() {
        JamJQlFunctionData.newJamJQlFunctionData().dispose();
    }

    @Override
    public MessageSet validate(final ApplicationUser applicationUser, final FunctionOperand functionOperand, final TerminalClause terminalClause) {
        LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager);
        MessageSet messageSet = licenseChecker.getLicenseValidityMessageSet();
        // A null set from LicenseChecker means the license is acceptable. Any returned set is
        // passed back as is, and the subclass checks are skipped.
        if (messageSet == null) {
            messageSet = validate(true, applicationUser, functionOperand, terminalClause);
        }
        // The checker is disposed on both paths before returning.
        licenseChecker.dispose();
        licenseChecker = null;
        return messageSet;
    }

    @Override
    public ArrayList<QueryLiteral> getValues(final QueryCreationContext queryCreationContext, final FunctionOperand functionOperand, final TerminalClause terminalClause) {
        ArrayList<QueryLiteral> queryLiteralList = null;
        try {
            // If the subclass throws, nothing is stored and null is returned. Otherwise the same
            // list object is both returned and kept in the shared data.
            queryLiteralList = getQueryLiteralValuesList(queryCreationContext, functionOperand, terminalClause);
            JamOperandListDelegate jamOperandListDelegate = new JamOperandListDelegate(JamOperandListDelegate.TYPE_QUERY_LITERAL);
            jamOperandListDelegate.setQueryLiteralList(queryLiteralList);
            JamJQlFunctionData.newJamJQlFunctionData().setJamOperandListDelegate(jamOperandListDelegate);
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return queryLiteralList;
    }

    /**
     * Returns null, not an empty iterator, when no id was found, no query was built or every
     * search came back empty, so callers must null-check. Issues come back in the order of the
     * queries that found them.
     */
    protected Iterator<Issue> newIssuesInHistoryIterator(final FunctionOperand functionOperand) {
        Iterator<Issue> issuesItr = null;
        try {
            List<JqlClauseBuilder> jqlIssueClauseBuilder = newIssueHistoryClauseBuilder(functionOperand);
            if (jqlIssueClauseBuilder != null) {
                Iterator<JqlClauseBuilder> jqlIssueClauseBuilderItr = jqlIssueClauseBuilder.iterator();
                JqlClauseBuilder jqlClauseBuilder = null;
                List<Query> queriesList = new ArrayList<Query>();
                while (jqlIssueClauseBuilderItr.hasNext()) {
                    jqlClauseBuilder = jqlIssueClauseBuilderItr.next();
                    // Null builders are skipped, and each remaining one becomes its own Query.
                    if (jqlClauseBuilder != null) {
                        queriesList.add(jqlClauseBuilder.buildQuery());
                    }
                }
                if (queriesList != null && queriesList.size() > 0) {
                    // Yields one SearchResults per query, in the same order, for the logged-in
                    // user.
                    List<SearchResults> searchResultsList = buildSearchResults(getCurrentUser(), queriesList);
                    if (searchResultsList != null) {
                        Iterator<SearchResults> searchResultsItr = searchResultsList.iterator();
                        SearchServiceWrapper searchServiceWrapper = null;
                        List<Issue> issuesList = new ArrayList<Issue>();
                        while (searchResultsItr.hasNext()) {
                            searchServiceWrapper = new SearchServiceWrapper(searchResultsItr.next());
                            List<Issue> currentIssuesList = searchServiceWrapper.getIssuesList();
                            issuesList.addAll(currentIssuesList);
                        }
                        // An empty merged list is turned into null to match the other no-result
                        // cases.
                        issuesItr = issuesList != null && !issuesList.isEmpty() ? issuesList.iterator() : null;
                    }
                }
            }
        } catch(Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return issuesItr;
    }

    /**
     * Builds "attachments exist AND issue in (ids)" clauses over the ids from the first search;
     * with no ids the list comes back empty. For example, 130000 ids exceed MAX_ALLOWED_IN_VALUES,
     * so the split branch produces several clauses, while 500 ids give exactly one.
     */
    private List<JqlClauseBuilder> newIssueHistoryClauseBuilder(final FunctionOperand functionOperand) {
        List<JqlClauseBuilder> jqlIssueClauseBuilder = new ArrayList<JqlClauseBuilder>();
        try {
            if (functionOperand != null) {
                ArrayList<SingleValueOperand> issuesIdsArray = newIssuesIdsListInHistoryAsOperand(functionOperand);
                if (issuesIdsArray != null && !issuesIdsArray.isEmpty()) {
                    // Used only in the single-clause branch. Each chunk gets a fresh builder,
                    // because a JqlClauseBuilder keeps the conditions already added to it.
                    JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
                    // Id lists above MAX_ALLOWED_IN_VALUES are split by
                    // Utilities.splitIntoChunks, and each sub-list becomes its own clause and is
                    // searched separately.
                    if (issuesIdsArray.size() > MAX_ALLOWED_IN_VALUES) {
                        List<List<SingleValueOperand>> singleValueOperandSubList = Utilities.splitIntoChunks(issuesIdsArray, MAX_ALLOWED_IN_VALUES);
                        if (singleValueOperandSubList != null) {
                            List<SingleValueOperand> singleValueOperandList = null;
                            for (int i = 0; i < singleValueOperandSubList.size(); i++) {
                                singleValueOperandList = singleValueOperandSubList.get(i);
                                jqlIssueClauseBuilder.add(JqlQueryBuilder.newClauseBuilder().attachmentsExists(true).and().issue().in(singleValueOperandList.toArray(new SingleValueOperand[singleValueOperandList.size()])));
                            }
                        }
                    } else {
                        jqlIssueClauseBuilder.add(jqlClauseBuilder.attachmentsExists(true).and().issue().in(issuesIdsArray.toArray(new SingleValueOperand[issuesIdsArray.size()])));
                    }
                }
                // Cleared after the clauses are built. toArray has already copied the operands
                // into new arrays, so the clauses keep their ids.
                if (issuesIdsArray != null) {
                    issuesIdsArray.clear();
                    issuesIdsArray = null;
                }
            }
        } catch(Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return jqlIssueClauseBuilder;
    }

    /**
     * First search: issues with attachments whose issue field is not empty, run for the current
     * user with no page limit. Each issue id becomes a SingleValueOperand. On a failure it logs
     * and returns the ids gathered so far.
     */
    private ArrayList<SingleValueOperand> newIssuesIdsListInHistoryAsOperand(final FunctionOperand functionOperand) {
        ArrayList<SingleValueOperand> issuesIdsOperandArray = new ArrayList<SingleValueOperand>();
        try {
            JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
            jqlClauseBuilder = jqlClauseBuilder.attachmentsExists(true).and();
            ConditionBuilder conditionBuilder = jqlClauseBuilder.issue();
            JqlClauseBuilder jqlClauseBuilderInHistory = conditionBuilder.isNotEmpty();
            Query issuesInHistoryQuery = jqlClauseBuilderInHistory != null ? jqlClauseBuilderInHistory.buildQuery() : null;
            SearchServiceWrapper searchServiceWrapper = new SearchServiceWrapper();
            List<Issue> allIssuesInHistory = searchServiceWrapper.searchForIssues(getCurrentUser(), issuesInHistoryQuery, PagerFilter.getUnlimitedFilter());
            Iterator<Issue> allIssuesInHistoryItr = allIssuesInHistory != null ? allIssuesInHistory.iterator() : null;
            if (allIssuesInHistoryItr != null) {
                while (allIssuesInHistoryItr.hasNext()) {
                    issuesIdsOperandArray.add(new SingleValueOperand(allIssuesInHistoryItr.next().getId()));
                }
            }
        } catch(Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return issuesIdsOperandArray;
    }

    /**
     * Single-query form. It casts currentUser to ApplicationUser, so any other type throws
     * ClassCastException, and it wraps the result even when the search failed and produced null.
     */
    public static SearchServiceWrapper buildSearchResults(final Object currentUser, final Query query) throws Exception {
        SearchService searchProvider = ComponentAccessor.getComponent(SearchService.class);
        SearchResults searchResults = buildSearchResults((ApplicationUser) currentUser, searchProvider, query);
        return new SearchServiceWrapper(searchResults);
    }

    /**
     * Runs each query in order and keeps a null entry where a search failed, so positions line up
     * with queriesList. A null or empty list gives an empty result.
     */
    public static List<SearchResults> buildSearchResults(final Object currentUser, final List<Query> queriesList) throws Exception {
        List<SearchResults> searchResultsList = new ArrayList<SearchResults>();
        try {
            SearchService searchProvider = ComponentAccessor.getComponent(SearchService.class);
            if (queriesList != null && queriesList.size() > 0) {
                Iterator<Query> queriesItr = queriesList.iterator();
                while (queriesItr.hasNext()) {
                    SearchResults searchResults = buildSearchResults((ApplicationUser) currentUser, searchProvider, queriesItr.next());
                    searchResultsList.add(searchResults);
                }
            }
        } catch(Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return searchResultsList;
    }

    private static SearchResults buildSearchResults(final ApplicationUser currentUser, final SearchService searchProvider, final Query query) throws Exception {
        SearchResults searchResults = null;
        try {
            // A null provider or query gives null, and any search exception is logged and also
            // gives null.
            searchResults = searchProvider != null && query != null ? searchProvider.search(currentUser, query, PagerFilter.getUnlimitedFilter()) : null;
        } catch(Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return searchResults;
    }

    /**
     * Every search in this class runs as the user returned here.
     */
    protected ApplicationUser getCurrentUser() {
        return UserUtils.getLoggedInUser();
    }

    protected String getCurrentUsername() {
        // Null when there is no logged-in user.
        return getCurrentUser() != null ? getCurrentUser().getUsername() : null;
    }
}
