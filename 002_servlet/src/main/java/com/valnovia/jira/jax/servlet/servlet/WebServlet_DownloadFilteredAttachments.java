/*
 * Servlet that inherits the license, authentication and JSON response helpers of
 * WebServlet_General. Its doPost body is empty, so a POST request reads nothing and writes
 * nothing.
 */
package com.valnovia.jira.jax.servlet.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebServlet_DownloadFilteredAttachments extends WebServlet_General {

	public WebServlet_DownloadFilteredAttachments(ActiveObjects activeObjects, PluginLicenseManager pluginLicenseManager) {
		super(activeObjects, pluginLicenseManager);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	}
}
