/*
 * Adds no behavior of its own: it builds the same context map as IssueAttachmentsCategoryPanel,
 * passing the license manager and Active Objects through unchanged.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.upm.api.license.PluginLicenseManager;

public class IssueAttachmentsCategoryModificationPanel extends IssueAttachmentsCategoryPanel {

    public IssueAttachmentsCategoryModificationPanel(PluginLicenseManager pluginLicenseManager, ActiveObjects activeObjects) {
        super(pluginLicenseManager, activeObjects);
    }
}
