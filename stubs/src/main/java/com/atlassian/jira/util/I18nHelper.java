/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.util;

/** Message translation; the plug-in only passes it on, so it has no members here. */
public interface I18nHelper {
}
