/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

public interface JqlQueryParser {
    Query parseQuery(String jql) throws JqlParseException;
}
