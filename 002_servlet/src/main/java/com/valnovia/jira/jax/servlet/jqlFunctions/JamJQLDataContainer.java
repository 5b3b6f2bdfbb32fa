/*
 * Mutable holder for a project list and a map from a String key to issue lists, which
 * JQLQueryResults reads by project key. The setters keep the given references as they are. dispose
 * nulls both fields, so the getters then return null, as they do before any set.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import java.util.HashMap;
import java.util.List;

public class JamJQLDataContainer {
    private HashMap<String, List<Issue>> projectIssuesHashMap = null;
    private List<Project> projectList = null;

    public void dispose() {
        this.projectIssuesHashMap = null;
        this.projectList = null;
    }

    public HashMap<String, List<Issue>> getProjectIssuesHashMap() {
        return projectIssuesHashMap;
    }

    public void setProjectIssuesHashMap(HashMap<String, List<Issue>> projectIssuesHashMap) {
        this.projectIssuesHashMap = projectIssuesHashMap;
    }

    public List<Project> getProjectList() {
        return projectList;
    }

    public void setProjectList(List<Project> projectList) {
        this.projectList = projectList;
    }
}
