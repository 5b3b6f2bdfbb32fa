/* Stand-in for the Jira host (stubs/): issues from HostData, as IssueManager and IssueFactory. */
package standin;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IssueManagerImpl implements IssueManager, IssueFactory {

    public MutableIssue getIssueObject(Long id) {
        return HostData.get().issueById(id);
    }

    public MutableIssue getIssueByCurrentKey(String key) {
        return HostData.get().issueByKey(key, false);
    }

    public MutableIssue getIssueByKeyIgnoreCase(String key) {
        return HostData.get().issueByKey(key, true);
    }

    public Collection<Long> getIssueIdsForProject(Long projectId) {
        List<Long> ids = new ArrayList<>();
        for (HostData.IssueRec issue : HostData.get().issuesOf(projectId)) {
            ids.add(issue.id);
        }
        return ids;
    }

    public List<Issue> getIssueObjects(Collection<Long> ids) {
        List<Issue> issues = new ArrayList<>();
        for (Long id : ids) {
            HostData.IssueRec issue = HostData.get().issueById(id);
            if (issue != null) {
                issues.add(issue);
            }
        }
        return issues;
    }

    /**
     * Unlike Jira, which runs the create workflow and fires the issue-created event, this stub
     * only stores the record, and it accepts only records made by getIssue().
     */
    public Issue createIssueObject(ApplicationUser user, Issue issue) throws CreateException {
        if (!(issue instanceof HostData.IssueRec)) {
            throw new CreateException("Not an issue of IssueFactory.getIssue(): " + issue, null);
        }
        HostData.IssueRec rec = (HostData.IssueRec) issue;
        if (HostData.get().projectById(rec.projectId) == null) {
            throw new CreateException("No project with id " + rec.projectId, null);
        }
        if (rec.reporter == null && user != null) {
            rec.reporter = user.getKey();
        }
        return HostData.get().createIssue(rec);
    }

    public MutableIssue getIssue() {
        return new HostData.IssueRec();
    }
}
