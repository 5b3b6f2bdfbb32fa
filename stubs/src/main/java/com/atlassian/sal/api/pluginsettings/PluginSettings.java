/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);
    Object put(String key, Object value);
}
