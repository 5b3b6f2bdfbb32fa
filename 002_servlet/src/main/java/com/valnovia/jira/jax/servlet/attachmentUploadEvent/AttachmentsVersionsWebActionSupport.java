/*
 * Backs a license-gated Jira web action page for a project. doDefault maps the license check to
 * "success" or "error". execute returns "error" before the base action runs when the license is
 * invalid. A new LicenseChecker is built per call, so nothing about the license is cached.
 * getProject looks up the project named by the "projectKey" request parameter.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.LicenseChecker;

@SupportedMethods({ RequestMethod.GET })
public class AttachmentsVersionsWebActionSupport extends JiraWebActionSupport {
	private static final String ERROR = "error";
	private static final String SUCCESS = "success";
	private final PluginLicenseManager pluginLicenseManager;

	public AttachmentsVersionsWebActionSupport(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	} 
	
	@SupportedMethods({ RequestMethod.POST, RequestMethod.GET })
	public String doDefault() throws Exception {
		LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager);
		String licenseStatus;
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
		// Checked before super.execute, so the base action never runs without a valid license.
		if( !licenseChecker.isLicenseValid() ) {
			return ERROR;
		}
	    return super.execute();
	}
	
	public Project getProject() {
		return this.getProjectManager().getProjectObjByKey(getProjectKey());
	}
	
	public String getProjectKey() {
		// Read from the request each time, and null when the parameter is absent.
		return getHttpRequest().getParameter("projectKey");
	}
}
