/*
 * Answers a GET request with a JSON object that gives the plugin's license state: valid,
 * licenseExpired with the license's error, or noLicense, each carrying the same fixed version
 * string. The license manager passed to the constructor is the only source of that state.
 */
package com.valnovia.jira.gtj;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseServlet extends HttpServlet {
	private final PluginLicenseManager licenseManager;
	
    public LicenseServlet(PluginLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	@Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
		boolean needAgain = false;
		JSONObject obj = new JSONObject();
		// Only the first license is examined, because both branches break; needAgain records that
		// a reply was written. For example, a license with no error writes result valid and an
		// empty error.
		for(PluginLicense pluginLicense : licenseManager.getLicense()) {
			// Any defined error gives result licenseExpired, whatever its kind, with the error's
			// value stored under error.
			if(pluginLicense.getError().isDefined()){
				try {
					obj.put("result", "licenseExpired");
					obj.put("version", "3.0.0.0");
					obj.put("error", pluginLicense.getError().get());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				resp.getWriter().write(obj.toString());
				needAgain = true;
				break;
			}
			else{
				try {
					obj.put("result", "valid");
					obj.put("version", "3.0.0.0");
					obj.put("error", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				resp.getWriter().write(obj.toString());
				needAgain = true;
				break;
			}
		}
		
		// needAgain is still false only when getLicense yields nothing, so each request writes
		// exactly one JSON object.
		if(!needAgain){
			try {
				obj.put("result", "noLicense");
				obj.put("version", "3.0.0.0");
				obj.put("error", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			resp.getWriter().write(obj.toString());
		}
    }
}
