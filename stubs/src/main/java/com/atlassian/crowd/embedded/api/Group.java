/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
