/* Stand-in for the Jira host (stubs/): issue types from HostData, as ConstantsManager and IssueTypeSchemeManager. */
package standin;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;

public class ConstantsManagerImpl implements ConstantsManager, IssueTypeSchemeManager {

    public Collection<IssueType> getAllIssueTypeObjects() {
        return new ArrayList<>(HostData.get().issueTypes());
    }

    public Collection<IssueType> getIssueTypesForProject(Project project) {
        return HostData.get().issueTypesOf(project);
    }
}
