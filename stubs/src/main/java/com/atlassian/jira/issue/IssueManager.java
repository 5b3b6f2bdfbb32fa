/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericEntityException;

import java.util.Collection;
import java.util.List;

public interface IssueManager {
    MutableIssue getIssueObject(Long id);
    MutableIssue getIssueByCurrentKey(String key);
    MutableIssue getIssueByKeyIgnoreCase(String key);
    Collection<Long> getIssueIdsForProject(Long projectId) throws GenericEntityException;
    List<Issue> getIssueObjects(Collection<Long> ids);
    Issue createIssueObject(ApplicationUser user, Issue issue) throws CreateException;
}
