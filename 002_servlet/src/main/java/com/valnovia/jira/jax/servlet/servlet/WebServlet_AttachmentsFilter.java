/*
 * Answers GET with a JSON object whose "attachmentsCategories" key holds the attachment
 * categories, grouped by name and read through ActiveObjects. The license check runs first; if it
 * fails, the inherited helper has already written the error and nothing more is sent. Exceptions
 * are only logged, and the response is left as it is.
 */
package com.valnovia.jira.jax.servlet.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServlet_AttachmentsFilter extends WebServlet_General {
	private static final String KEY_ATTACHMENTS_CATEGORIES   = "attachmentsCategories"; 
	
	public WebServlet_AttachmentsFilter(ActiveObjects activeObjects, PluginLicenseManager pluginLicenseManager) {
		super(activeObjects, pluginLicenseManager);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			
			if (isLicenseValid(resp)) {
				JSONObject attachmentFilterDataJsonObject = new JSONObject();
				
				AttachmentCategory attachmentCategory = new AttachmentCategory(getActiveObjects());		
				JSONArray attachmentsCategoryJsonArray = attachmentCategory.toFilterJsonArray(
						attachmentCategory.getAttachmentCategoriesArrayGroupedByName());
				
				// Safe to dispose here because the JSON array was fully built in the previous
				// statement.
				attachmentCategory.dispose();
				attachmentCategory = null;
				
				
				attachmentFilterDataJsonObject.put(KEY_ATTACHMENTS_CATEGORIES, attachmentsCategoryJsonArray);
				
				sendOkResponse(resp, attachmentFilterDataJsonObject);		
			}
			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
	}
}
