/*
 * Handles POST requests that start an attachment extraction, reached only after JamHttpServlet has
 * found the license valid, with a null logger passed in. Each request builds a fresh
 * JamAttachmentExtraction from the request, response, project service, global plugin settings and
 * Active Objects, sets it to write a file output stream in extract mode, then runs extract. GET
 * requests pass the same license check but write nothing.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is only responsible for the extraction of attachments
 * started by a post request.
 */
public class JamExtractServlet extends JamHttpServlet {

	private final ProjectService projectService;
	private final PluginSettings pluginSettings;
	private final ActiveObjects activeObjects;

	public JamExtractServlet(TemplateRenderer templateRenderer,
			ProjectService projectService, ActiveObjects activeObjects,
			PluginSettingsFactory pluginSettingsFactory,
			PluginLicenseManager pluginLicenseManager) {
		super(pluginLicenseManager, templateRenderer);
		// Global settings are created once here and shared by every request this servlet handles.
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
		this.projectService = projectService;
		this.activeObjects = activeObjects;
	}

	/**
	 * This servlet will do the extraction of attachments and write the
	 * result as a file output stream
	 */
	@Override
	protected void doPost(ISLogger isLogger, final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		// A new extraction object per request keeps extraction state out of the shared servlet
		// instance.
		JamAttachmentExtraction jamAttachmentExtraction = new JamAttachmentExtraction(
				req, resp, projectService, pluginSettings, activeObjects);
		jamAttachmentExtraction.setAsFileOutputStream(true);
		jamAttachmentExtraction.setExtractProcess(true);
		jamAttachmentExtraction.extract(null, false, true);
	}

	/**
	 * A GET that passes the license check returns an empty response.
	 */
	@Override
	protected void doGet(ISLogger isLogger, final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
	}

}
