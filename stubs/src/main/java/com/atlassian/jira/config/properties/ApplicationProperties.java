/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
}
