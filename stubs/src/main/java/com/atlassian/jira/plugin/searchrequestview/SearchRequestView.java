/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.plugin.searchrequestview;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;

import java.io.Writer;

public interface SearchRequestView {
    void init(SearchRequestViewModuleDescriptor descriptor);

    void writeHeaders(SearchRequest searchRequest, RequestHeaders requestHeaders, SearchRequestParams params);

    void writeSearchResults(SearchRequest searchRequest, SearchRequestParams params, Writer writer) throws SearchException;
}
