/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.issue.history;

/** One change of a field, as recorded in an issue's change history. */
public class ChangeItemBean {
    private final String field;
    private final String from, fromString, to, toString;

    public ChangeItemBean(String field, String from, String fromString, String to, String toString) {
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
    }

    @Override
    public String toString() {
        return field + ": " + from + " (" + fromString + ") -> " + to + " (" + toString + ")";
    }
}
