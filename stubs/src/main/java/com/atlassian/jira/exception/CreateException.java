/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.exception;

public class CreateException extends Exception {
    public CreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
