/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.query.operand;

/** The right-hand side of a clause. */
public interface Operand {
}
