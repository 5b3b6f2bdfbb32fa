/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface ProjectService {
    GetProjectResult getProjectById(ApplicationUser user, Long id);

    class GetProjectResult {
        private final Project project;

        public GetProjectResult(Project project) {
            this.project = project;
        }

        public Project getProject() { return project; }
    }
}
