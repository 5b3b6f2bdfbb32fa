/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

/** A search as handed to search-request views. */
public class SearchRequest {
    private final Query query;

    public SearchRequest(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }
}
