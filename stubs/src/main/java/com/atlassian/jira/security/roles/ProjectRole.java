/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

public interface ProjectRole {
    Long getId();
    String getName();
}
