/*
 * Read-only view over a JamJQLDataContainer that returns its project list and the issues stored
 * under a project key. With no container, getProjectsList returns null.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import java.util.HashMap;
import java.util.List;

public class JQLQueryResults {
    private JamJQLDataContainer jamJQLDataContainer = null;

    public JQLQueryResults(JamJQLDataContainer jamJQLDataContainer) {
        this.jamJQLDataContainer = jamJQLDataContainer;
    }

    public List<Project> getProjectsList() {
        return jamJQLDataContainer != null ? jamJQLDataContainer.getProjectList() : null;
    }

    private HashMap<String, List<Issue>> getProjectsIssuesHashMap() {
        return jamJQLDataContainer != null ? jamJQLDataContainer.getProjectIssuesHashMap() : null;
    }

    /**
     * The key must match those used when the container's map was filled; an unknown key gives null
     * from the HashMap.
     */
    public List<Issue> getIssuesByProjectKey(String projectKey) {
        return getProjectsIssuesHashMap().get(projectKey);
    }
}
