package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>This servlet call the delete class which will delete all the downloaded attachments on the users request from the server's location.</p>
 *
 */
public class JamDeleteAttachmentServlet extends JamHttpServlet {

	/**
	 * This is used as a key on the Atlassian's storage location
	 */
	public static final String PLUGIN_STORAGE_KEY = "com.valnovia.jira.jax.servlet.JAM";
	/**
	 * {@link TemplateRenderer} class is used for the velocity template rendering and redirection
	 */
	private final TemplateRenderer templateRenderer;
	/**
	 * {@link PluginSettings} interface is used to create the Atlassian's plugin persistance settings object  
	 */
    private final PluginSettings pluginSettings;
    /**
     * {@link ActiveObjects} top level interface. It makes all the database operations on the table very easy
     */
    private final ActiveObjects ao;

    /**
     * 
     * <p>This constructor initialise the various useful objects of the Jira API's.</p>
     *
     * @param templateRenderer - {@link TemplateRenderer}
     * @param pluginSettingsFactory - {@link PluginSettingsFactory}
     * @param pluginLicenseManager - {@link PluginLicenseManager}
     * @param ao - {@link ActiveObjects}
     */
	public JamDeleteAttachmentServlet(TemplateRenderer templateRenderer,
			PluginSettingsFactory pluginSettingsFactory,
			PluginLicenseManager pluginLicenseManager,
			ActiveObjects ao) {
		super(pluginLicenseManager, templateRenderer);
		this.templateRenderer = templateRenderer;
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
		//Initialise with active objects
		this.ao = ao;
	}

	/**
	 * <p>This methods call the {@link DeleteAttachment} class for deleting the downloaded attachments from the server</p>
	 */
	@Override
	protected void doGet(ISLogger ISLogger, final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException, IOException {
		// Each request has its own map of the key value pairs passed on to the velocity template pages
		Map<String, Object> context = new HashMap<String, Object>();
		DeleteAttachment deleteAttachment = new DeleteAttachment(req, resp, ao,
				pluginSettings, templateRenderer, context);
		//delete the attachments from the server 
		deleteAttachment.deleteExtraction();
		deleteAttachment.dispose();
		deleteAttachment = null;
	}

	@Override
	protected void doPost(ISLogger ISLogger, final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException, IOException {
	}

}
