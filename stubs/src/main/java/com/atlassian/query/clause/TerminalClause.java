/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.query.clause;

/** One "field operator operand" condition of a query. */
public interface TerminalClause {
}
