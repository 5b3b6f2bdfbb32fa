package com.valnovia.jira.jax.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * <p>This is parent servlet class from which all the servlet classes are extended. This class made to handle the get and post of specific extended classes.
 * Also there is an abstract get and post method. Which are used to handle doGet and doPost respectively of the child classes.</p>
 * 
 * 
 */
public abstract class JamHttpServlet extends HttpServlet {
	/**
	 * {@link TemplateRenderer} class is used for the velocity template
	 * rendering and redirection
	 */
	private final TemplateRenderer templateRenderer;
	/**
	 * {@link PluginLicenseManager} to check that if plugin license is available
	 * and the remaining time to expire
	 */
	private final PluginLicenseManager pluginLicenseManager;

	/**
	 * 
	 * <p>
	 * This abstract post method is implemented and used in the specific servlet
	 * class which only need a post call
	 * </p>
	 * 
	 * @param isLogger - {@link ISLogger}
	 * @param req
	 *            - {@link HttpServletRequest}
	 * @param resp
	 *            - {@link HttpServletResponse}
	 * @throws ServletException
	 * @throws IOException
	 */
	protected abstract void doPost(ISLogger isLogger,
			final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException;
	
	/**
	 * 
	 * <p>
	 * This abstract get method is implemented and used in the specific servlet
	 * class which only need a get call
	 * </p>
	 * 
	 * @param isLogger - {@link ISLogger}
	 * @param req
	 *            - {@link HttpServletRequest}
	 * @param resp
	 *            - {@link HttpServletResponse}
	 * @throws ServletException
	 * @throws IOException
	 */
	protected abstract void doGet(ISLogger isLogger,
			final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException;

	/**
	 * 
	 * <p>
	 * This constructor initialise the master objects.
	 * </p>
	 * 
	 * @param pluginLicenseManager
	 *            - {@link PluginLicenseManager}
	 * @param templateRenderer
	 *            - {@link TemplateRenderer}
	 */
	public JamHttpServlet(PluginLicenseManager pluginLicenseManager,
			TemplateRenderer templateRenderer) {
		super();
		this.pluginLicenseManager = pluginLicenseManager;
		this.templateRenderer = templateRenderer;
	}

	/**
	 * <p>
	 * This method checks if the license of Jira Attache Attachment Manager is
	 * valid or not otherwise an alert is shown to renew the license key.
	 * </p>
	 */
	@Override
	protected void doPost(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		LicenseChecker licenseChecker = new LicenseChecker(
				pluginLicenseManager);
		if (licenseChecker.isLicenseValid()) {
			doPost(null, req, resp);
		} else {
			licenseChecker.redirectToLicenseRenewPage(templateRenderer, resp);
		}
		licenseChecker.dispose();
		licenseChecker = null;
	}

	/**
	 * <p>
	 * This method checks if the license of Jira Attache Attachment Manager is
	 * valid or not otherwise an alert is shown to renew the license key.
	 * </p>
	 */
	@Override
	protected void doGet(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		LicenseChecker licenseChecker = new LicenseChecker(
				pluginLicenseManager);
		if (licenseChecker.isLicenseValid()) {
			doGet(null, req, resp);
		} else {
			licenseChecker.redirectToLicenseRenewPage(templateRenderer, resp);
		}
		licenseChecker.dispose();
		licenseChecker = null;
	}

	/**
	 * 
	 * <p>
	 * This is a general method to return the Json on the request made by using ajax calls.
	 * </p>
	 * 
	 * @param resp - {@link HttpServletResponse}
	 * @param json - {@link Object}
	 */
	protected void sendJsonResponse(final HttpServletResponse resp,
			final Object json) {
		try {
			if(json != null) {
				String jsonStringValue = null;
				if(json instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) json;
					jsonStringValue = jsonObject.toString();
				}
				else if(json instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray) json;
					jsonStringValue = jsonArray.toString();
				}
				resp.setContentType("application/json");
				resp.setHeader("Content-Type", "application/json; charset=UTF-8");
				PrintWriter printWriter = resp.getWriter();
				printWriter.append(jsonStringValue);
				printWriter.flush();
				printWriter.close();
			}
		} catch (Exception e) {
			/* Exception Log */
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
}
