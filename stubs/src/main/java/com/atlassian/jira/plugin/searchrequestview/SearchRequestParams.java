/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.plugin.searchrequestview;

/** The parameters of a search-request view request; the plug-in reads none. */
public class SearchRequestParams {
}
