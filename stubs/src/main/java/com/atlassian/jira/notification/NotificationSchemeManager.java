/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.notification;

import com.atlassian.mail.MailException;

public interface NotificationSchemeManager {
    boolean isHasMailServer() throws MailException;
}
