/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.mail;

/** The stand-in has no mail server: sending is always disabled. */
public class MailFactory {
    public static boolean isSendingDisabled() {
        return true;
    }
}
