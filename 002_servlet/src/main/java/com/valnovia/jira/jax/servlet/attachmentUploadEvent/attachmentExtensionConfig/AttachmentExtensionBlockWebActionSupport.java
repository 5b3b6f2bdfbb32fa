/*
 * License gate for a Jira web action page with no project context. doDefault turns the license
 * check into "success" or "error". execute returns "error" when the license is invalid and
 * otherwise runs the base action's execute. Each call builds its own LicenseChecker, so a license
 * change takes effect on the next request.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.LicenseChecker;

@SupportedMethods({ RequestMethod.GET })
public class AttachmentExtensionBlockWebActionSupport extends JiraWebActionSupport {
	
	private static final String ERROR = "error";
	private static final String SUCCESS = "success";
	private final PluginLicenseManager pluginLicenseManager;

	public AttachmentExtensionBlockWebActionSupport(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	} 
	
	@SupportedMethods({ RequestMethod.POST, RequestMethod.GET })
	public String doDefault() throws Exception {
		LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager);
		String licenseStatus = null;
		if(licenseChecker.isLicenseValid()) {
			licenseStatus = SUCCESS;
		} else {
			licenseStatus = ERROR;
		}
		return licenseStatus;
	}
	
	@Override
	@SupportedMethods({ RequestMethod.POST, RequestMethod.GET })
	public String execute() throws Exception {
		LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager);
		if( !licenseChecker.isLicenseValid() ) {
			return ERROR;
		}
	    // Reached only with a valid license; the base action decides the result.
	    return super.execute();
	}
}
