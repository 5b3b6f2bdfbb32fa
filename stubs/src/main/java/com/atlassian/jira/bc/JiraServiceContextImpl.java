/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public class JiraServiceContextImpl implements JiraServiceContext {
    private final ApplicationUser user;

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }

    /** Stand-in only: the user the services act for. */
    public ApplicationUser getLoggedInApplicationUser() { return user; }
}
