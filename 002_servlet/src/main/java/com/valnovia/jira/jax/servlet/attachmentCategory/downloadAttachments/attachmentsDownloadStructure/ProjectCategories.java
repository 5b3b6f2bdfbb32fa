/*
 * Top of the download tree: a project key plus an insertion-ordered list of CategoryIssues,
 * created lazily. dispose clears the list and also nulls the key, so afterward getProjectKey
 * returns null and iteration yields an empty list.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments.attachmentsDownloadStructure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProjectCategories {

    private String projectKey = null;
    private List<CategoryIssues> categoryIssuesList = null;

    public ProjectCategories(String projectKey) {
        this.projectKey = projectKey;
    }

    public void dispose() {
        if (categoryIssuesList != null) {
            categoryIssuesList.clear();
            categoryIssuesList = null;
        }

        projectKey = null;
    }

    public void addCategoryIssue(CategoryIssues categoryIssues) {
        getCategoryIssuesList().add(categoryIssues);
    }

    /**
     * Iterates the live list, so categories are read in the order they were added.
     */
    public Iterator<CategoryIssues> getCategoryIssuesIterator() {
        return getCategoryIssuesList().iterator();
    }

    private List<CategoryIssues> getCategoryIssuesList() {
        if (categoryIssuesList == null) {
            categoryIssuesList = new ArrayList<CategoryIssues>();
        }
        return categoryIssuesList;
    }

    public String getProjectKey() {
        return projectKey;
    }
}
