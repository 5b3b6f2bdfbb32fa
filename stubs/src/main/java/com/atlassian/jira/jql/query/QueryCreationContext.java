/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.jql.query;

/** Context of a search handed to JQL functions; the stand-in's is standin.JqlQueryCreationContext. */
public interface QueryCreationContext {
}
