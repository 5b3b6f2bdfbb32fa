/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.query;

/** A JQL query; the stand-in's queries are standin.JqlQuery, run by standin.SearchServiceImpl. */
public interface Query {
}
