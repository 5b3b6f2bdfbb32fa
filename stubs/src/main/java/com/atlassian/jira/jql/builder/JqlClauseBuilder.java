/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

/** Builds a query clause by clause; clauses are joined with AND. */
public interface JqlClauseBuilder {
    JqlClauseBuilder attachmentsExists(boolean hasAttachments);

    JqlClauseBuilder and();

    ConditionBuilder issue();

    Query buildQuery();
}
