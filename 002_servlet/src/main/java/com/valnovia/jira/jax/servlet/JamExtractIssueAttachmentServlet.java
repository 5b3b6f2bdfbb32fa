package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.jqlFunctions.JamJQLDataContainerCache;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * This servlet downloads the attachments of the cached JQL query results.
 * It always generates in the zip format
 * </p>
 * 
 */
public class JamExtractIssueAttachmentServlet extends JamHttpServlet {

	/**
	 * {@link ProjectService} class provides access to a consistent interface
	 * for accessing project data
	 */
	private final ProjectService projectService;
	/**
	 * {@link ActiveObjects} top level interface. It makes all the database
	 * operations on the table very easy
	 */
	private final ActiveObjects activeObjects;

	/**
	 * 
	 * <p>
	 * This constructor initialise the various useful objects of the Jira API's.
	 * </p>
	 * 
	 * @param pluginLicenseManager
	 *            - {@link PluginLicenseManager}
	 * @param templateRenderer
	 *            - {@link TemplateRenderer}
	 * @param projectService
	 *            - {@link ProjectService}
	 * @param activeObjects
	 *            - {@link ActiveObjects}
	 */
	public JamExtractIssueAttachmentServlet(
			PluginLicenseManager pluginLicenseManager,
			TemplateRenderer templateRenderer, ProjectService projectService,
			ActiveObjects activeObjects) {
		super(pluginLicenseManager, templateRenderer);
		this.activeObjects = activeObjects;
		this.projectService = projectService;
	}

	/**
	 * <p>
	 * This method only downloads the attachments to the user local storage
	 * </p>
	 * 
	 * @param isLogger - {@link ISLogger}
	 * @param req
	 *            - {@link HttpServletRequest}
	 * @param resp
	 *            - {@link HttpServletResponse}
	 */
	@Override
	protected void doGet(ISLogger isLogger, final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		downloadAttachment(req, resp);
	}

	/* This servlet is not using post so no need of doPost to be implemented. */
	@Override
	protected void doPost(ISLogger ISLogger, final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException, IOException {

	}

	/**
	 * <p>
	 * This method downloads the attachments as a zip file.
	 * </p>
	 * 
	 * @param req
	 *            - {@link HttpServletRequest}
	 * @param resp
	 *            - {@link HttpServletResponse}
	 */
	private void downloadAttachment(final HttpServletRequest req,
			final HttpServletResponse resp) {

		try {

			String path = System.getenv("HOMEDRIVE") + File.separator
					+ System.getenv().get("HOMEPATH") + File.separator
					+ "Downloads";
			JamAttachmentExtraction jamAttachmentExtraction = new JamAttachmentExtraction(
					req, resp, projectService, null, activeObjects);
			jamAttachmentExtraction.setJQLQueryResults(JamJQLDataContainerCache
					.getInstance().getJamJQLDataContainer());
			jamAttachmentExtraction.setSaveInDataBase(false);
			jamAttachmentExtraction.setAsZipFile(true);
			jamAttachmentExtraction.setBackupDirectory(path);
			jamAttachmentExtraction.setAsFileOutputStream(false);
			jamAttachmentExtraction.extract(null, true, true);

		} catch (Exception e) {
			/* Exception Log */
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
}
