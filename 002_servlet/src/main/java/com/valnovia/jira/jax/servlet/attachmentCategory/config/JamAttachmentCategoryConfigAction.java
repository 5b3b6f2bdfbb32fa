/*
 * Serves the attachment-category configuration page as a Jira web action and gates both entry
 * points on the plugin license. Each call builds a fresh LicenseChecker from the injected license
 * manager. An invalid license yields the permission-error result. A valid one yields success from
 * doDefault, or whatever the base execute returns. The page finds its project through getProject,
 * which reads the projectKey request parameter.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.config;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.LicenseChecker;

@SupportedMethods({RequestMethod.GET})
public class JamAttachmentCategoryConfigAction extends JiraWebActionSupport
{
	// Result names handed back to the action framework, which maps each one to a view.
	private static final String PERMISSION_ERROR = "permission-error";
	
	private static final String SUCCESS = "success";
	
	private final PluginLicenseManager pluginLicenseManager;
	
	public JamAttachmentCategoryConfigAction(PluginLicenseManager pluginLicenseManager)
	{
		this.pluginLicenseManager = pluginLicenseManager;
	}
	
	@SupportedMethods({RequestMethod.POST, RequestMethod.GET})
	public String doDefault() throws Exception
	{
		LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager);
		String licenseStatus = null;
		
		if (licenseChecker.isLicenseValid())
		{
			licenseStatus = SUCCESS;
		}
		else
		{
			licenseStatus = PERMISSION_ERROR;
		}
		
		return licenseStatus;
	}
	
	@Override
	@SupportedMethods({RequestMethod.POST, RequestMethod.GET})
	public String execute() throws Exception
	{
		LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager);
		
		if (!licenseChecker.isLicenseValid())
		{
			return PERMISSION_ERROR;
		}
		
		return super.execute();
	}
	
	// Looks the project up by the raw projectKey request parameter; nothing here checks that the
	// parameter is present.
	public Project getProject()
	{
		return getProjectManager().getProjectObjByKey(getProjectKey());
	}
	
	public String getProjectKey()
	{
		return getHttpRequest().getParameter("projectKey");
	}
}
