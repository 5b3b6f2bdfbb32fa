/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import standin.JqlClauseBuilderImpl;

public class JqlQueryBuilder {
    private JqlQueryBuilder() {
    }

    public static JqlClauseBuilder newClauseBuilder() {
        return new JqlClauseBuilderImpl();
    }
}
