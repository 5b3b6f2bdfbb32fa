/*
 * Holds a project's id, key, name and a stored issue count, and keeps its issues in a map keyed by
 * issue key that is built on first access. The stored count is set on its own and is not tied to
 * the map, whose size getXMLIssuesSize reports. newXmlIssueList copies the map's values into a new
 * list, in the map's unspecified order.
 */
package com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XMLProject {

    private long id = 0;
    private String key = null;
    private String name = null;

    private int numberOfIssues = 0;
    private HashMap<String, XMLIssue> issuesMap = null;

    public void dispose() {
        if (issuesMap != null) {
            issuesMap.clear();
            issuesMap = null;
        }

        key = null;
        name = null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumberOfIssues() {
        return numberOfIssues;
    }

    public void setNumberOfIssues(int numberOfIssues) {
        this.numberOfIssues = numberOfIssues;
    }

    public int getXMLIssuesSize() {
        return getIssuesMap().size();
    }

    /**
     * A second issue under the same key replaces the first, so the map size counts distinct keys.
     */
    public void addIssue(String issueKey, XMLIssue xmlIssue) {
        getIssuesMap().put(issueKey, xmlIssue);
    }

    public List<XMLIssue> newXmlIssueList() {
        return new ArrayList<XMLIssue>(getIssuesMap().values());
    }

    public XMLIssue getXmlIssueByKey(String issueKey) {
        return getIssuesMap().get(issueKey);
    }

    private HashMap<String, XMLIssue> getIssuesMap() {
        if (this.issuesMap == null) {
            this.issuesMap = new HashMap<String, XMLIssue>();
        }

        return this.issuesMap;
    }

}
