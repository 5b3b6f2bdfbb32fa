/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET, POST
}
