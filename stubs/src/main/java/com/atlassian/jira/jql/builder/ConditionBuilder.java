/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.operand.Operand;

/** The condition on a field chosen in a JqlClauseBuilder; each method adds the clause and returns the builder. */
public interface ConditionBuilder {
    JqlClauseBuilder isNotEmpty();

    JqlClauseBuilder in(Operand... operands);
}
