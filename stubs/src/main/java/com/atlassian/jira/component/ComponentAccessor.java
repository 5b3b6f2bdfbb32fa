/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.component;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeSchemeManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's service registry; the runner registers each service under its interface. */
public class ComponentAccessor {

    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    /**
     * Jira's ComponentAccessor has no such method; in this stub, the test runner fills the
     * services in here.
     */
    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }

    public static <T> T getComponent(Class<T> type) {
        Object component = COMPONENTS.get(type);
        if (component == null) {
            for (Object candidate : COMPONENTS.values()) {
                if (type.isInstance(candidate)) {
                    return type.cast(candidate);
                }
            }
        }
        // With nothing registered, this stub gives null, unlike Jira, whose ComponentAccessor
        // throws IllegalStateException when it has not been initialised.
        return type.cast(component);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return getComponent(type);
    }

    public static ApplicationProperties getApplicationProperties() { return getComponent(ApplicationProperties.class); }
    public static AttachmentManager getAttachmentManager() { return getComponent(AttachmentManager.class); }
    public static ConstantsManager getConstantsManager() { return getComponent(ConstantsManager.class); }
    public static GroupManager getGroupManager() { return getComponent(GroupManager.class); }
    public static IssueFactory getIssueFactory() { return getComponent(IssueFactory.class); }
    public static IssueManager getIssueManager() { return getComponent(IssueManager.class); }
    public static IssueTypeSchemeManager getIssueTypeSchemeManager() { return getComponent(IssueTypeSchemeManager.class); }
    public static JiraAuthenticationContext getJiraAuthenticationContext() { return getComponent(JiraAuthenticationContext.class); }
    public static NotificationSchemeManager getNotificationSchemeManager() { return getComponent(NotificationSchemeManager.class); }
    public static PermissionManager getPermissionManager() { return getComponent(PermissionManager.class); }
    public static PluginAccessor getPluginAccessor() { return getComponent(PluginAccessor.class); }
    public static ProjectManager getProjectManager() { return getComponent(ProjectManager.class); }
    public static UserManager getUserManager() { return getComponent(UserManager.class); }
}
