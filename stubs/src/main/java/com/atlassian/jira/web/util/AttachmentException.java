/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.web.util;

public class AttachmentException extends Exception {
    public AttachmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
