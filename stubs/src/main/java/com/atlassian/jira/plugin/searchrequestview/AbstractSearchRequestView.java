/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.plugin.searchrequestview;

import com.atlassian.jira.issue.search.SearchRequest;

/** A search-request view that keeps its descriptor and sets no headers. */
public abstract class AbstractSearchRequestView implements SearchRequestView {
    protected SearchRequestViewModuleDescriptor descriptor;

    public void init(SearchRequestViewModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void writeHeaders(SearchRequest searchRequest, RequestHeaders requestHeaders, SearchRequestParams params) {
    }
}
