/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.query.operand;

/** One number value, e.g. an issue id. */
public class SingleValueOperand implements Operand {
    private final Long longValue;

    public SingleValueOperand(Long longValue) {
        this.longValue = longValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getDisplayString() {
        return String.valueOf(longValue);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
