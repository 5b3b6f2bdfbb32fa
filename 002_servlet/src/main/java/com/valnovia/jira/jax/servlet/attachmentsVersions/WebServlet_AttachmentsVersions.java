/*
 * Reports and stores a per-project integer flag named isEnabled through VersionSettings. GET reads
 * the projectKey parameter, looks the flag up and answers with a JSON object holding only that
 * value. POST takes the projectKey and isEnabled parameters and passes them to
 * VersionSettings.newVersionSettings. Both paths need a valid project key and an ActiveObjects
 * instance from the parent servlet, and any exception is only logged.
 */
package com.valnovia.jira.jax.servlet.attachmentsVersions;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.VersionSettings;
import com.valnovia.jira.jax.servlet.servlet.WebServlet_General;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WebServlet_AttachmentsVersions extends WebServlet_General{
    
    // KEYS
    private static final String KEY_PROJECT_KEY                 = "projectKey";
    private static final String KEY_IS_ENABLED                  = "isEnabled"; 
    
    public WebServlet_AttachmentsVersions(ActiveObjects activeObjects, PluginLicenseManager pluginLicenseManager) {
        super(activeObjects, pluginLicenseManager);
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {     
            String          projectKey          = req.getParameter(KEY_PROJECT_KEY);
            JSONObject      resultJsonObject    = new JSONObject();
            // Fallback reported when the key is invalid or ActiveObjects is absent, so a request
            // without projectKey still gets {"isEnabled":1}.
            int             isVersioningEnabled = 1;
            
            if(Utilities.isStringValid(projectKey) && getActiveObjects() != null)
            {
                VersionSettings versionSettings = new VersionSettings(getActiveObjects());
                isVersioningEnabled = versionSettings.isVersioningEnabled(projectKey);
                // The helper is disposed right after the one lookup it serves, since the response
                // is built only from the int it returned.
                versionSettings.dispose();
                versionSettings = null;
            }
            
            resultJsonObject.put(KEY_IS_ENABLED, isVersioningEnabled);
            sendOkResponse(resp, resultJsonObject);
        }
        catch(Exception e)
        {
            // An exception from the lookup or the JSON step lands here before sendOkResponse runs,
            // so in that case this method writes no response.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
    
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            String projectKey   = req.getParameter(KEY_PROJECT_KEY);
            String isEnabled    = req.getParameter(KEY_IS_ENABLED);
            
            if(Utilities.isStringValid(projectKey) && getActiveObjects() != null)
            {
                VersionSettings versionSettings = new VersionSettings(getActiveObjects());
                // A missing or unreadable isEnabled goes to Utilities.toInteger along with 1 as
                // its fallback, and the stored value is whatever that call returns.
                versionSettings.newVersionSettings(projectKey, Utilities.toInteger(isEnabled, 1));
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
}
