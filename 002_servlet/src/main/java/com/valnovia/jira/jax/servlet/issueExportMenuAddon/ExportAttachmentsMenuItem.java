/*
 * Implements Jira's SearchRequestView contract for a search export view, but the init, header and
 * result callbacks all have empty bodies, so the view sends no headers and writes nothing to the
 * response writer.
 */
package com.valnovia.jira.jax.servlet.issueExportMenuAddon;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.searchrequestview.RequestHeaders;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestView;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestViewModuleDescriptor;

import java.io.Writer;

public class ExportAttachmentsMenuItem implements SearchRequestView
{

    @Override
    public void init(SearchRequestViewModuleDescriptor searchRequestViewModuleDescriptor)
    {

    }

    @Override
    public void writeHeaders(SearchRequest searchRequest, RequestHeaders requestHeaders, SearchRequestParams searchRequestParams)
    {

    }

    /**
     * Returns without touching the writer, so a search exported through this view gets an empty
     * body.
     */
    @Override
    public void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer writer) throws SearchException
    {

    }

}
