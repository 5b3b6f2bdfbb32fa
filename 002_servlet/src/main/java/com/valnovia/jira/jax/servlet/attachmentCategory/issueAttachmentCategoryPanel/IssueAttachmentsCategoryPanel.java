/*
 * Feeds a Jira web panel the values its template needs for the issue being viewed: project key,
 * issue key, a license flag and whether attachment categorization is on for the project. The issue
 * comes from the helper's context parameters. The license flag is written as "1" or "0", and the
 * categorization flag as the stored config value turned into a string. Reading the categorization
 * flag also creates an enabled per-project config the first time a project without one is shown.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.LicenseChecker;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategoryConfig;

import java.util.HashMap;
import java.util.Map;

public class IssueAttachmentsCategoryPanel extends AbstractJiraContextProvider {

    private final PluginLicenseManager pluginLicenseManager;
    private final ActiveObjects activeObjects;

    public static final String KEY_PROJECT_KEY = "projectKey";
    public static final String KEY_ISSUE_KEY = "issueKey";
    public static final String KEY_IS_LICENSE_VALID = "isLicenseValid";
    public static final String KEY_IS_ATT_CONFIG_ENABLED = "isAttConfigEnabled";

    public IssueAttachmentsCategoryPanel(PluginLicenseManager pluginLicenseManager, ActiveObjects activeObjects) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.activeObjects = activeObjects;
    }

    @Override
    public Map<String, String> getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // If anything throws, the map is returned with whatever entries were put before the
        // failure, so the template must cope with missing keys. With no issue or no project in
        // context, the map is empty.
        Map<String, String> contextMap = new HashMap<String, String>();
        try {
            Issue currentIssue = (Issue) jiraHelper.getContextParams().get("issue");

            if (currentIssue != null) {
                Project project = currentIssue.getProjectObject();
                if (project != null) {
                    contextMap.put(KEY_PROJECT_KEY, project.getKey());
                    contextMap.put(KEY_ISSUE_KEY, currentIssue.getKey());
                    // A new LicenseChecker is built for each call and disposed once the flag has
                    // been read.
                    LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager);
                    int isLicenseValid = licenseChecker.isLicenseValid() ? 1 : 0;
                    contextMap.put(KEY_IS_LICENSE_VALID, isLicenseValid + "");
                    contextMap.put(KEY_IS_ATT_CONFIG_ENABLED, isAttachmentCategorizationEnabled(project) + "");

                    licenseChecker.dispose();
                    licenseChecker = null;
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return contextMap;
    }

    /**
     * Starts at 1, so with no Active Objects or no project the feature counts as enabled. A
     * project with no stored config gets one created as enabled, and that value is returned.
     */
    private int isAttachmentCategorizationEnabled(Project project) {
        int isAttachmentCategorizationEnabled = 1;
        if (activeObjects != null && project != null) {
            AttachmentCategoryConfig attachmentCategoryConfig = new AttachmentCategoryConfig(activeObjects);

            IAttachCatConfig iAttachCatConfig = attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(project.getKey());
            if (iAttachCatConfig == null) {
                iAttachCatConfig = attachmentCategoryConfig.createOrUpdateAttachmentCategoryConfig(true, project.getKey());
            }

            isAttachmentCategorizationEnabled = iAttachCatConfig.getIsEnabled();

            if (attachmentCategoryConfig != null) {
                attachmentCategoryConfig.dispose();
                attachmentCategoryConfig = null;
            }
        }

        return isAttachmentCategorizationEnabled;
    }

}
