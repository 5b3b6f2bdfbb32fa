/*
 * Polling endpoint that reports a backup's progress as JSON. GET looks up the ProgressBarIndicator
 * entry named by the progressBarKey parameter and turns its current and total sizes into a
 * fraction cut to two decimals. It returns ZIP_FILE_NAME, PBINDEX and NUM_OF_ACTIVE_EXT. Once the
 * fraction reaches 1 the entry is removed from the shared indicator, so the next poll for that key
 * gets the not-found reply. POST does nothing.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class JamBackupProgress extends JamHttpServlet {

    private final PluginSettingsFactory pluginSettingsFactory;
    private static final String PLUGIN_STORAGE_KEY = "com.valnovia.jira.jax.servlet.JAM";

    public JamBackupProgress(final PluginLicenseManager pluginLicenseManager,
                           final TemplateRenderer templateRenderer,
                           final PluginSettingsFactory pluginSettingsFactory,
                            final JiraHome jiraHome) {
        super(pluginLicenseManager, templateRenderer);
        this.pluginSettingsFactory = pluginSettingsFactory;

    }

    @Override
    protected void doGet(ISLogger isLogger, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        try {
            String progressBarKey = req.getParameter("progressBarKey");
            ProgressBarIndicator.IndicatorData indicatorData = ProgressBarIndicator.getProgressBarIndicatorInstance().getIndicatorData(progressBarKey);
            if (indicatorData != null) {
                long totalSize = indicatorData.getTotalSize();
                long currentSize = indicatorData.getCurrentSize();
                String zipFileName = indicatorData.getZipFileName();

                // A total of zero counts as finished (1). Otherwise the fraction is current over
                // total, so 450 of 1000 gives 0.45.
                double progress = (totalSize != 0) ? (Double.valueOf(currentSize).doubleValue() / Double.valueOf(totalSize).doubleValue()) : 1;
                String progress_Strg = progress+"";

                // Text starting with 0.99, or a value above 1.0, becomes "1". Any other value goes
                // through BigDecimal.toPlainString, so a small fraction such as 1.0E-4 is written
                // as 0.0001 instead of in scientific notation.
                progress_Strg = ((progress_Strg.startsWith("0.99")) || progress > 1.0) ? "1" : BigDecimal.valueOf(progress).toPlainString();

                // cut string after 2 digits -> 1.01
                if(progress_Strg.contains(".")) {
                    try {
                        // Truncates to at most two digits after the point, with no rounding:
                        // 0.4567 becomes 0.45, and 0.5 stays 0.5.
                        progress_Strg = progress_Strg.substring(0, Math.min(progress_Strg.length(), progress_Strg.indexOf(".") + 3));
                    }catch(Exception e){
                        progress_Strg = "1";
                    }
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ZIP_FILE_NAME", zipFileName);

                // The count is read here and read again after any removal, so the reply reflects
                // the indicator's state once this key's entry is gone.
                int numberOfActiveExtractions = ProgressBarIndicator.getProgressBarIndicatorInstance().getNumberOfActiveExtraction();
                double value = Double.valueOf(progress_Strg);
                // Reaching 1 removes and disposes this key's entry, which ends tracking for it.
                if(value >= 1){
                    progress_Strg = "1";
                    ProgressBarIndicator.getProgressBarIndicatorInstance().removeIndicatorData(progressBarKey);
                    if(indicatorData != null){
                        indicatorData.dispose();
                        indicatorData = null;
                    }
                    numberOfActiveExtractions = ProgressBarIndicator.getProgressBarIndicatorInstance().getNumberOfActiveExtraction();
                }
                jsonObject.put("PBINDEX", progress_Strg);
                jsonObject.put("NUM_OF_ACTIVE_EXT", numberOfActiveExtractions);


                PrintWriter printWriter = resp.getWriter();
                printWriter.append(jsonObject.toString());
                printWriter.flush();
                printWriter.close();
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ZIP_FILE_NAME", "");
                jsonObject.put("PBINDEX", 1);
                jsonObject.put("NUM_OF_ACTIVE_EXT", ProgressBarIndicator.getProgressBarIndicatorInstance().getNumberOfActiveExtraction());
                PrintWriter printWriter = resp.getWriter();
                printWriter.append(jsonObject.toString());
                printWriter.flush();
                printWriter.close();
            }
        } catch(Exception e) {
            // Errors are written to ISLogger only, and nothing about them is sent to the client.
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    @Override
    public void doPost(ISLogger ISLogger,final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {

    }
}
