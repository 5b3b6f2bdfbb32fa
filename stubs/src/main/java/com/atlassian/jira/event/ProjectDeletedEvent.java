/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.event;

import com.atlassian.jira.project.Project;

/** Fired after a project was deleted. */
public class ProjectDeletedEvent {
    private final Project project;

    public ProjectDeletedEvent(Project project) {
        this.project = project;
    }

    public Project getProject() { return project; }
}
