/*
 * Search request view whose writeSearchResults override writes nothing to the given writer and
 * throws nothing, so a search shown through this view yields empty output.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.searchrequestview.AbstractSearchRequestView;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;

import java.io.Writer;

public class AttachmentFilterSearchRequestView extends AbstractSearchRequestView {

    @Override
    public void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer writer) throws SearchException {

    }

}
