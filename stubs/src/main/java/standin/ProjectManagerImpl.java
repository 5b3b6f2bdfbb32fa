/* Stand-in for the Jira host (stubs/): projects from HostData, as ProjectManager and ProjectService. */
package standin;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ProjectManagerImpl implements ProjectManager, ProjectService {

    public Project getProjectObj(Long id) {
        return HostData.get().projectById(id);
    }

    public Project getProjectObjByKey(String key) {
        return HostData.get().projectByKey(key);
    }

    public Project getProjectByCurrentKey(String key) {
        return HostData.get().projectByKey(key);
    }

    public List<Project> getProjects() {
        List<Project> projects = new ArrayList<>(HostData.get().projects());
        projects.sort(Comparator.comparing(Project::getName, String.CASE_INSENSITIVE_ORDER));
        return projects;
    }

    /**
     * The user is ignored, so no browse-permission check is made, unlike Jira's ProjectService.
     */
    public GetProjectResult getProjectById(ApplicationUser user, Long id) {
        return new GetProjectResult(getProjectObj(id));
    }
}
