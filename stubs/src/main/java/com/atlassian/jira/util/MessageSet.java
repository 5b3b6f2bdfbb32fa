/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Set;

/** Error and warning messages of a validation. */
public interface MessageSet {
    void addErrorMessage(String message);

    Set<String> getErrorMessages();

    Set<String> getWarningMessages();
}
