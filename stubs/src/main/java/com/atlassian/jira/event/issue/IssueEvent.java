/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import org.ofbiz.core.entity.GenericValue;

import java.util.Map;

/** An issue was created, updated or deleted; an update's change log holds its change items. */
public class IssueEvent {
    private final Issue issue;
    private final Map<String, Object> params;
    private final GenericValue changeLog;
    private final Long eventTypeId;

    public IssueEvent(Issue issue, Map<String, Object> params, GenericValue changeLog, Long eventTypeId) {
        this.issue = issue;
        this.params = params;
        this.changeLog = changeLog;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue() { return issue; }
    public Project getProject() { return issue == null ? null : issue.getProjectObject(); }
    public GenericValue getChangeLog() { return changeLog; }
    public Long getEventTypeId() { return eventTypeId; }
    public Map<String, Object> getParams() { return params; }
}
