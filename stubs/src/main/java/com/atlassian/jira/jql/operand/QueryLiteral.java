/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

/** A value a JQL function produced (here: an issue id), with the operand it came from. */
public class QueryLiteral {
    private final Operand sourceOperand;
    private final Long longValue;

    public QueryLiteral(Operand sourceOperand, Long longValue) {
        this.sourceOperand = sourceOperand;
        this.longValue = longValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    @Override
    public String toString() {
        return String.valueOf(longValue);
    }
}
