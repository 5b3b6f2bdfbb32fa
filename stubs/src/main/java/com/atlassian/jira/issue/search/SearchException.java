/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

/** A search could not be run. */
public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}
