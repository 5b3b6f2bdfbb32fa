/* Stand-in for the Jira host (stubs/): the host's home directories, application properties, database, plug-in list and mail settings. */
package standin;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentConfigManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.jira.database.DatabaseVendor;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

import java.io.File;

public class HostConfig implements JiraHome, AttachmentConfigManager, ApplicationProperties, DatabaseAccessor,
        PluginAccessor, NotificationSchemeManager {

    static final String PLUGIN_KEY = "com.valnovia.jira.JAM";
    static final String PLUGIN_VERSION = "3.0.0.0";

    private final File home;

    public HostConfig(File home) {
        this.home = home.getAbsoluteFile();
        getDataDirectory();
        getExportDirectory();
        getLogDirectory();
        getTemporaryAttachmentDirectory();
    }

    private File dir(String path) {
        File dir = new File(home, path);
        dir.mkdirs();
        return dir;
    }

    public File getDataDirectory() { return dir("data"); }
    public File getExportDirectory() { return dir("export"); }
    public File getLogDirectory() { return dir("log"); }
    public File getTemporaryAttachmentDirectory() { return dir("data/attachments/tmp-upload"); }

    public String getString(String key) {
        if ("jira.baseurl".equals(key)) {
            return "http://127.0.0.1:" + System.getProperty("standin.port", "2990") + "/jira";
        }
        if ("jira.title".equals(key)) {
            return "Jira";
        }
        if ("jira.version".equals(key)) {
            return "8.20.0";
        }
        return null;
    }

    public DatabaseVendor getDatabaseVendor() {
        // This is a fixed value; Jira reports the vendor of the database it is configured with.
        return DatabaseVendor.HSQL;
    }

    public Plugin getPlugin(String key) {
        // Only PLUGIN_KEY answers with a plug-in; Jira returns whichever installed plug-in has the
        // key.
        if (!PLUGIN_KEY.equals(key)) {
            return null;
        }
        PluginInformation information = new PluginInformation(PLUGIN_VERSION);
        return () -> information;
    }

    public boolean isHasMailServer() {
        return false;
    }
}
