/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.plugin.searchrequestview;

import java.util.Map;

public interface SearchRequestViewModuleDescriptor {
    /** Renders the descriptor's resource of that name with the given context. */
    String getHtml(String resourceName, Map<String, ?> params);
}
