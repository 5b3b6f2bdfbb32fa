/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    Group getGroup(String name);
    Collection<Group> getAllGroups();
    Collection<Group> getGroupsForUser(String userName);
    Collection<String> getGroupNamesForUser(ApplicationUser user);
}
