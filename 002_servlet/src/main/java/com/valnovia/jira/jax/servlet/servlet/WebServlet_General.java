/*
 * Base servlet that gives subclasses license checks, user authentication, JSON request parsing and
 * response writing. Subclasses call isLicenseValid and then isRequestAuthenticated before doing
 * any work. Each returns false after it has already written its error response, so the caller only
 * needs to stop. All output goes through sendResponse, which sets a JSON content type for
 * JSONObject and JSONArray payloads, sets the status and writes the payload's toString(). Every
 * helper logs exceptions instead of throwing them.
 */
package com.valnovia.jira.jax.servlet.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.LicenseChecker;
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebServlet_General extends HttpServlet {
	/**
	 * sendClientErrorResponse uses KEY_ERROR and KEY_LICENSE as the keys of error bodies.
	 */
	public static final String KEY_ERROR    = "error";		
	public static final String KEY_STATUS   = "status";
	public static final String KEY_LICENSE  = "license";
	public static final String KEY_RESPONSE = "response";
	
	private PluginLicenseManager pluginLicenseManager = null;
	private ActiveObjects activeObjects = null;
	
	public WebServlet_General(ActiveObjects activeObjects, PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
		this.activeObjects = activeObjects;
	}
	
	/**
	 * Returns true only when a user is logged in and active; otherwise it writes a 401 and returns
	 * false. An exception also returns false, but writes no response.
	 */
	protected boolean isRequestAuthenticated(HttpServletRequest req, HttpServletResponse resp) {
		boolean isAuthenticated = true;
		
		try {
			final ApplicationUser applicationUser = UserUtils.getLoggedInUser();
			
			if (applicationUser == null || applicationUser.isActive() != true) {
				isAuthenticated = false;
				sendUnauthenticatedResponse(resp, null);
			} // if user is no longer active/log-in
			
			
		} catch (Exception e) {
			isAuthenticated = false;
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return isAuthenticated;
	}

	/**
	 * A result that Utilities.isStringValid rejects is replaced with the default text. Because the
	 * payload is a String, sendResponse skips the JSON content-type branch.
	 */
	protected void sendUnauthenticatedResponse(HttpServletResponse resp, String result) {
		try {
			if (!Utilities.isStringValid(result)) {
				result = "Unauthorized user request.";
			}
			
			sendResponse(resp, HttpServletResponse.SC_UNAUTHORIZED, result);
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * For an invalid license, writes a 403 whose error and license text come from the checker's
	 * status JSON. If that JSON lacks either key, getString throws; the exception is logged and
	 * false is returned with no body written.
	 */
	protected boolean isLicenseValid(HttpServletResponse resp) {
		boolean isLicenseValid = false;
		
		try {
			
			LicenseChecker licenseChecker = new LicenseChecker(getPluginLicenseManager());
			isLicenseValid = licenseChecker.isLicenseValid();
			
			if (isLicenseValid != true) {
				JSONObject licenseStatusJsonObject = licenseChecker.newLicenseStatusJsonObject();
				sendClientErrorResponse(resp, HttpServletResponse.SC_FORBIDDEN, 
						licenseStatusJsonObject.getString(KEY_ERROR),
						licenseStatusJsonObject.getString("result"));
			} // it's not a valid license

			licenseChecker.dispose();
			licenseChecker = null;

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return isLicenseValid;
	}
	
	
	protected void sendOkResponse(HttpServletResponse resp, Object result) {
		sendClientResultResponse(resp, HttpServletResponse.SC_OK, result); 
	}
	
	
	protected void sendClientResultResponse(HttpServletResponse resp, int status, Object result) {
		try {
			sendResponse(resp, status, result);
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Example body: {"error":"This attachment no longer exists."}. The "license" key is added only
	 * when Utilities.isStringValid accepts licenseMessage.
	 */
	protected void sendClientErrorResponse(HttpServletResponse resp, int status, String errorMessage, String licenseMessage) {
		try {
			JSONObject responseJsonObject = new JSONObject();
			
			responseJsonObject.put(KEY_ERROR, errorMessage);
			
			if (Utilities.isStringValid(licenseMessage)) {
				responseJsonObject.put(KEY_LICENSE, licenseMessage);
			}
			
			sendResponse(resp, status, responseJsonObject);			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}	
	
	protected void sendResponse(HttpServletResponse resp, int status, Object responseJsonObject) {
		try {
			// A null payload writes nothing at all, not even the status code.
			if (responseJsonObject != null) {
				if (responseJsonObject instanceof JSONArray || responseJsonObject instanceof JSONObject) {
					resp.setContentType("application/json");
					// Replaces the bare content type with one that also names the UTF-8 charset.
					resp.setHeader("Content-Type", "application/json; charset=UTF-8");
				}
								
				resp.setStatus(status);
				
				PrintWriter printWriter = resp.getWriter();
				printWriter.append(responseJsonObject.toString());
				printWriter.flush();
				// Closing the writer ends the body, so each request should call sendResponse at
				// most once.
				printWriter.close();
			}
		} catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	protected  PluginLicenseManager getPluginLicenseManager() {
		return this.pluginLicenseManager;
	}
	
	protected  ActiveObjects getActiveObjects() {
		return this.activeObjects;
	}
	
	

	/**
	 * Reads the first JSON value from the request body using the platform default charset. The
	 * cast to J is unchecked, so a type mismatch only fails where the caller assigns the result.
	 * An empty or malformed body is logged and returns null.
	 */
	protected <J> J getJsonBody(HttpServletRequest req) {
		J json = null;
		
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(req.getInputStream()));
			JSONTokener jsonTokener = new JSONTokener(bufferedReader);
			json = (J) jsonTokener.nextValue();
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
		
		return json;
	}
}
