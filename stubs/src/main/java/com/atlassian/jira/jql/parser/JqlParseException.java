/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.jql.parser;

/** The JQL text is not valid in the stand-in's JQL (see standin.JqlParser). */
public class JqlParseException extends Exception {
    public JqlParseException(String message) {
        super(message);
    }
}
