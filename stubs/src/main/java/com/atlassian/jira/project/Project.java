/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.project;

public interface Project {
    Long getId();
    String getKey();
    String getName();
}
