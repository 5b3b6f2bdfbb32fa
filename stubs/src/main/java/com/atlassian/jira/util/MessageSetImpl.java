/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {
    private final Set<String> errors = new LinkedHashSet<>();
    private final Set<String> warnings = new LinkedHashSet<>();

    public MessageSetImpl() {
    }

    public void addErrorMessage(String message) {
        errors.add(message);
    }

    public Set<String> getErrorMessages() {
        return Collections.unmodifiableSet(errors);
    }

    public Set<String> getWarningMessages() {
        return Collections.unmodifiableSet(warnings);
    }

    @Override
    public String toString() {
        return "errors=" + errors + ", warnings=" + warnings;
    }
}
