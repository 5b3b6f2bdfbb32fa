/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    File getDataDirectory();
    File getExportDirectory();
    File getLogDirectory();
}
