/* Stand-in for the Jira host (stubs/): starts the host services over <home> and registers them in ComponentAccessor. */
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeSchemeManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentConfigManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.jql.parser.DefaultJqlQueryParser;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class Host {

    /** Loads the host data of the home and registers every host service (ActiveObjects is opened by the runner). */
    public static void start(File home) {
        try {
            HostData.load(home);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + new File(home, "jira-data.json"), e);
        }
        File dir = HostData.get().home();

        ProjectManagerImpl projects = new ProjectManagerImpl();
        ComponentAccessor.register(ProjectManager.class, projects);
        ComponentAccessor.register(ProjectService.class, projects);

        IssueManagerImpl issues = new IssueManagerImpl();
        ComponentAccessor.register(IssueManager.class, issues);
        ComponentAccessor.register(IssueFactory.class, issues);

        AttachmentManagerImpl attachments = new AttachmentManagerImpl();
        ComponentAccessor.register(AttachmentManager.class, attachments);
        ComponentAccessor.register(AttachmentService.class, attachments);
        ComponentAccessor.register(ThumbnailManager.class, attachments);

        UserManagerImpl users = new UserManagerImpl();
        ComponentAccessor.register(UserManager.class, users);
        ComponentAccessor.register(GroupManager.class, users);
        ComponentAccessor.register(ProjectRoleManager.class, users);
        ComponentAccessor.register(PermissionManager.class, users);

        ConstantsManagerImpl constants = new ConstantsManagerImpl();
        ComponentAccessor.register(ConstantsManager.class, constants);
        ComponentAccessor.register(IssueTypeSchemeManager.class, constants);

        TimeZoneServiceImpl timeZones = new TimeZoneServiceImpl();
        ComponentAccessor.register(TimeZoneService.class, timeZones);
        ComponentAccessor.register(TimeZoneManager.class, timeZones);

        HostConfig config = new HostConfig(dir);
        ComponentAccessor.register(ApplicationProperties.class, config);
        ComponentAccessor.register(JiraHome.class, config);
        ComponentAccessor.register(AttachmentConfigManager.class, config);
        ComponentAccessor.register(DatabaseAccessor.class, config);
        ComponentAccessor.register(PluginAccessor.class, config);
        ComponentAccessor.register(NotificationSchemeManager.class, config);

        ComponentAccessor.register(JiraAuthenticationContext.class, new AuthContext());
        ComponentAccessor.register(PluginSettingsFactory.class, new PluginSettingsImpl(dir));
        ComponentAccessor.register(TemplateRenderer.class, new VelocityRenderer());
        ComponentAccessor.register(EventPublisher.class, new EventPublisherImpl());
        ComponentAccessor.register(PluginLicenseManager.class, new NoLicenseManager());

        ComponentAccessor.register(SearchService.class, new SearchServiceImpl());
        ComponentAccessor.register(JqlQueryParser.class, new DefaultJqlQueryParser());
    }
}
