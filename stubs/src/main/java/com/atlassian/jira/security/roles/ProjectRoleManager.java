/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface ProjectRoleManager {
    Collection<ProjectRole> getProjectRoles();
    Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project);
}
