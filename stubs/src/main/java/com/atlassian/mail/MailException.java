/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }
}
