/* Stand-in for the Jira host (stubs/): users, groups, project roles and permissions from HostData. */
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserManagerImpl implements UserManager, GroupManager, ProjectRoleManager, PermissionManager {

    static final String ADMINISTRATORS = "jira-administrators";

    public ApplicationUser getUserByKey(String key) {
        return HostData.get().userByKey(key);
    }

    public ApplicationUser getUserByName(String name) {
        return name == null ? null : HostData.get().userByName(name);
    }

    public Collection<ApplicationUser> getAllApplicationUsers() {
        return new ArrayList<>(HostData.get().users());
    }

    public Group getGroup(String name) {
        return HostData.get().group(name);
    }

    public Collection<Group> getAllGroups() {
        return HostData.get().groups();
    }

    public Collection<Group> getGroupsForUser(String userName) {
        List<Group> groups = new ArrayList<>();
        for (String name : HostData.get().groupNamesOf(userName)) {
            Group group = HostData.get().group(name);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        return user == null ? new ArrayList<>() : HostData.get().groupNamesOf(user.getUsername());
    }

    public Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(HostData.get().roles());
    }

    public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        return HostData.get().rolesOf(user, project);
    }

    /**
     * Jira decides this from the project's permission scheme, but this stub uses fixed rules for
     * active users only. Browse is allowed for members of jira-administrators, or for users with a
     * role in the issue's project. Delete-all is allowed for administrators only. Delete-own is
     * allowed for every active user, whoever owns the attachment. Any other permission is refused.
     */
    public boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
        HostData.UserRec rec = user == null ? null : HostData.get().userByKey(user.getKey());
        if (rec == null || !rec.active) {
            return false;
        }
        if (ProjectPermissions.BROWSE_PROJECTS.equals(permission)) {
            // administrators, and users holding a role in the issue's project
            return rec.groups.contains(ADMINISTRATORS) || (issue != null && !HostData.get().rolesOf(user, issue.getProjectObject()).isEmpty());
        }
        if (ProjectPermissions.DELETE_ALL_ATTACHMENTS.equals(permission)) {
            return rec.groups.contains(ADMINISTRATORS);
        }
        return ProjectPermissions.DELETE_OWN_ATTACHMENTS.equals(permission);
    }
}
