/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.plugin;

public interface Plugin {
    PluginInformation getPluginInformation();
}
