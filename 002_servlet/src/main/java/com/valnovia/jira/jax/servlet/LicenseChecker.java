/*
 * Decides whether the plugin's license is usable and reports the answer in three forms: a boolean,
 * a Jira MessageSet holding an error when the license is invalid, and a JSON object with result,
 * error and version keys. All three read the PluginLicenseManager given to the constructor. After
 * dispose clears it, outside development mode isLicenseValid returns false and the JSON object
 * comes back empty. The class can also render the license page template straight into a servlet
 * response.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LicenseChecker{

	/**
	 * Values that serve as keys and values in the Json returned as the result of the requested license status.
	 *
	 * */
	public final static String KEY_RESULT = "result";
	public final static String KEY_ERROR = "error";
	public final static String KEY_VERSION = "version";
	public final static String VAL_VALID = "valid";
	/**
	 * noLicense is reported when the license Option is empty, and licenseExpired whenever the
	 * license carries any error, not only an expiry.
	 */
	public final static String VAL_NO_LICENSE = "noLicense";
	public final static String VAL_LICENSE_EXPIRED = "licenseExpired";

	/**
	 * Null after dispose. isLicenseValid then treats the license as invalid, while
	 * newLicenseStatusJsonObject throws internally and returns an empty object.
	 */
	private PluginLicenseManager pluginLicenseManager = null;

	//==========================================================================================
	//==========================================================================================
	/**
	 * Constructor for {@link LicenseChecker}.
	 *
	 */
	public LicenseChecker(final PluginLicenseManager pluginLicenseManager){
		this.pluginLicenseManager = pluginLicenseManager;
	}
	//==========================================================================================
	//==========================================================================================
	/**
	 * Dispose method for {@link LicenseChecker}.
	 *
	 */
	public void dispose(){
		this.pluginLicenseManager = null;
	}//close method dispose
	//==========================================================================================
	//==========================================================================================
	/**
	 * This method will create {@link MessageSet} on the basis of
	 * {@link #isLicenseValid()}.
	 */
	public MessageSet getLicenseValidityMessageSet(){

		MessageSet messageSet = null;

		// The result is null, not an empty set, when the license is valid, so callers must
		// null-check before reading any messages.
		if(!isLicenseValid()){
			messageSet = new MessageSetImpl();
			messageSet.addErrorMessage("AMJ license has expired. Please consider updating your license.");
		}
		return messageSet;
	}//close method getLicenseValidityMessageSet
	//==========================================================================================
	//==========================================================================================
	/**
	 * This method will check for the license validity of the AMJ plugin.
	 * In development mode the license is always considered valid.
	 */
	public boolean isLicenseValid(){
		
		boolean isLicenseValid = false;
		try{
			
			// Development mode takes priority over every license check.
			if(JamUtils.isDevelopment()){
				isLicenseValid = true;
			}
			else if(this.pluginLicenseManager == null || this.pluginLicenseManager.getLicense() == null || !this.pluginLicenseManager.getLicense().isDefined()){
				isLicenseValid = false;
			}
			else{
				PluginLicense pluginLicense = this.pluginLicenseManager.getLicense().get();
				// The license counts as valid only when it carries no error. Any defined error,
				// whatever its kind, makes it invalid.
				if(pluginLicense != null && pluginLicense.getError() != null && pluginLicense.getError().isDefined()){
					isLicenseValid = false;
				}
				else{
					isLicenseValid = true;
				}
			}
		}
		catch(Exception e){
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}
		
		// Any exception is logged and leaves false, so a failure reads as an invalid license.
		return isLicenseValid;
	}//close method isLicenseValid
	//==========================================================================================
	//==========================================================================================
	/**
	 * This method will re-direct the user to Updating License page.
	 *
	 * @param resp
	 */
	protected void redirectToLicenseRenewPage(TemplateRenderer templateRenderer,HttpServletResponse resp){

		// The content type and charset are set before getWriter is called, because the writer's
		// encoding is fixed at the moment it is obtained.
		resp.setContentType("text/html;charset=utf-8");

		Map<String,Object> context = new HashMap<String,Object>();
		try{
			// Renders the page into the response body with an empty context map; no HTTP redirect
			// is sent. Render and IO failures are only logged, which can leave a partial or empty
			// body.
			templateRenderer.render("templates/license.vm",context,resp.getWriter());
		}
		catch(final RenderingException e){
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}
		catch(final IOException e){
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}
	}//close method redirectToLicenseRenewPage
	//==========================================================================================
	//==========================================================================================
	public JSONObject newLicenseStatusJsonObject(){

		final JSONObject licenseJsonObject = new JSONObject();
		try{

			// The license Option is iterated as a collection of zero or one element. The loop body
			// returns on the first element, so the lines after the loop run only when no license
			// exists.
			for(PluginLicense pluginLicense : this.getPluginLicenseManager().getLicense()){
				
				if(pluginLicense.getError().isDefined()){
					licenseJsonObject.put(KEY_RESULT, VAL_LICENSE_EXPIRED);
					licenseJsonObject.put(KEY_ERROR, (Object) pluginLicense.getError().get());
					// The version comes from getPluginVersion and may be null when the plugin
					// lookup fails.
					licenseJsonObject.put(KEY_VERSION, JiraUtils.getPluginVersion());
				}
				else{
					licenseJsonObject.put(KEY_RESULT, VAL_VALID);
					licenseJsonObject.put(KEY_ERROR,"");
					licenseJsonObject.put(KEY_VERSION, JiraUtils.getPluginVersion());
				}
				return licenseJsonObject;
			}

			licenseJsonObject.put(KEY_RESULT, VAL_NO_LICENSE);
			licenseJsonObject.put(KEY_ERROR,"");
			licenseJsonObject.put(KEY_VERSION, JiraUtils.getPluginVersion());
		}
		catch(Exception e){
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}
		// On an exception, whatever keys were put before it are returned. When getLicense itself
		// throws, that is an empty object.
		return licenseJsonObject;
	}//close method newLicenseStatusJsonObject
	//==========================================================================================
	//==========================================================================================
	private PluginLicenseManager getPluginLicenseManager(){
		return pluginLicenseManager;
	}
	//==========================================================================================
	//==========================================================================================
}//close class LicenseChecker
