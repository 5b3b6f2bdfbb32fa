/*
 * GET handler that returns a JSON array with one row per stored attachments backup: zip file name,
 * backup user name and size. Rows come from AttachmentsEntity records. They are built only when
 * the backupDirectory global plugin setting is non-empty; otherwise the reply is an empty array
 * []. Any exception is written to ISLogger rather than reported to the client. POST does nothing.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JamAjaxExtractions extends JamHttpServlet {

    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * Prefix for the global plugin settings keys read here, such as <prefix>.backupDirectory and
     * <prefix>.backupUsers.
     */
    private static final String PLUGIN_STORAGE_KEY = "com.valnovia.jira.jax.servlet.JAM";
    private final ActiveObjects ao;

    public JamAjaxExtractions(TemplateRenderer templateRenderer,
                               PluginSettingsFactory pluginSettingsFactory,
                               PluginLicenseManager pluginLicenseManager,
                               ActiveObjects ao) {
        super(pluginLicenseManager, templateRenderer);
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.ao = ao;
    }

    @Override
    public void doGet(ISLogger isLogger, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try {

            PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            // A null or empty backup directory skips the whole lookup, leaving every list empty.
            String backupDirectory = (String) pluginSettings.get(PLUGIN_STORAGE_KEY + ".backupDirectory");

            // These three lists are kept index-aligned, so position i of each makes up one output
            // row.
            ArrayList<String> foundZipFilesNames = new ArrayList<>();
            ArrayList<String> backupUsersNames = new ArrayList<>();
            ArrayList<String> foundZipFilesLengths = new ArrayList<>();

            if (backupDirectory != null && !backupDirectory.isEmpty()) {
                // deleted backup files sets
                // Nothing writes this setting: a missing value is the empty value.
                String clearedBackups = (String) pluginSettings.get(PLUGIN_STORAGE_KEY + ".clearedBackups");
                String clearedBackupsArray[] = (clearedBackups == null ? "" : clearedBackups).split(";");
                Arrays.asList(clearedBackupsArray);

                // find all backup files and add them to the lists
                AttachmentsEntity attachmentEntity = new AttachmentsEntity(this.ao);
                IAttachmentsEntity[] attachmentEntityArray = attachmentEntity.getAttachmentEntityList();

                if (attachmentEntityArray != null) {
                    for (int i = 0; i < attachmentEntityArray.length; i++) {
                        IAttachmentsEntity iAttachmentEntity = attachmentEntityArray[i];

                        foundZipFilesNames.add(iAttachmentEntity.getZipFileName());
                        backupUsersNames.add(iAttachmentEntity.getBackupUsername());

                        File file = new File(iAttachmentEntity.getZipFilePathWithName());
                        // A path that resolves to a directory gets "-" as its size. Otherwise the
                        // stored size in MB is shown, with values below 1 written as "< 1": a size
                        // of 0 gives "< 1", and 12 gives "12".
                        if (file.isDirectory()) {
                            foundZipFilesLengths.add("-");
                        } else {
                            if (iAttachmentEntity.getAttachmentSizeInMB() < 1) {
                                foundZipFilesLengths.add("< 1");
                            } else {
                                foundZipFilesLengths.add(Long.toString(iAttachmentEntity.getAttachmentSizeInMB()));
                            }
                        }
                    }
                }

                // add backup usernames from settings
                String backupUsers = (String) pluginSettings.get(PLUGIN_STORAGE_KEY + ".backupUsers");
                // The setting holds name=value pairs separated by ';'. A missing setting splits
                // into a single empty string.
                String[] backupUsersArray = (backupUsers == null ? "" : backupUsers).split(";");
                List<String> backupUsersList = Arrays.asList(backupUsersArray);

                // The entity lists are reversed together, so they stay aligned and the last entity
                // read comes first.
                Collections.reverse(foundZipFilesNames);
                Collections.reverse(foundZipFilesLengths);
                Collections.reverse(backupUsersNames);
                Collections.reverse(backupUsersList);

                backupUsersArray = backupUsersList.toArray(new String[0]);

                // Only the part before '=' is kept. These names are appended after the per-entity
                // names, beyond the indexes the row loop reads. Example: two entities with users
                // u1 and u2 and a setting of "a=1;b=2" give [u2, u1, b, a], and the rows use u2
                // and u1.
                for (String temp : backupUsersArray) {
                    if (temp != null) {
                        String[] tempArray = temp.split("=");
                        backupUsersNames.add(tempArray[0]);
                    }
                }
            }

            ArrayList<ArrayList<String>> outer = new ArrayList<>();

            // The row count follows the zip-name list, which has one entry per entity.
            for (int i = 0; i < foundZipFilesNames.size(); i++) {
                ArrayList<String> inner = new ArrayList<>();
                inner.add(foundZipFilesNames.get(i));
                inner.add(backupUsersNames.get(i));
                inner.add(foundZipFilesLengths.get(i));
                outer.add(inner);
            }

            // Gson writes the nested lists as an array of three-string arrays, for example
            // [["x.zip","user","< 1"]].
            String json = new Gson().toJson(outer);
            response.getWriter().write(json);
        } catch(Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    @Override
    protected void doPost(ISLogger isLogger, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

    }
}
