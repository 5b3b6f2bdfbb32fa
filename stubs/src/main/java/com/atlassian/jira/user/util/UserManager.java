/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface UserManager {
    ApplicationUser getUserByKey(String key);
    ApplicationUser getUserByName(String name);
    Collection<ApplicationUser> getAllApplicationUsers();
}
