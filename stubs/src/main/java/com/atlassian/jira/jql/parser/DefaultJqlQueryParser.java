/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;
import standin.JqlParser;

/** Parses JQL text into a query that standin.SearchServiceImpl runs. */
public class DefaultJqlQueryParser implements JqlQueryParser {
    public DefaultJqlQueryParser() {
    }

    public Query parseQuery(String jql) throws JqlParseException {
        return JqlParser.parse(jql);
    }
}
