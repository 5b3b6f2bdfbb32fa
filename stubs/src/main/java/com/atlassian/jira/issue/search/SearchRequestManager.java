/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

/** Saved filters; the plug-in only looks the component up. */
public interface SearchRequestManager {
}
