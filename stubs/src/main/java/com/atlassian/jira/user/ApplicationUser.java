/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();
    String getUsername();
    String getDisplayName();
    String getEmailAddress();
    boolean isActive();
    Long getId();
}
