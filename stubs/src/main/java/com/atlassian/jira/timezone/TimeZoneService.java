/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.timezone;

import com.atlassian.jira.bc.JiraServiceContext;

public interface TimeZoneService {
    TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext context);
}
