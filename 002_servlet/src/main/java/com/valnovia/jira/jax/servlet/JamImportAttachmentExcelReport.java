package com.valnovia.jira.jax.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.jamXml.ProjectsLoggingXmlParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * <p>This servlet receives the import report as a post parameter. It reads the projects logging xml file
 * of the imported zip file and parses the report json.</p>
 * 
 * 
 */
public class JamImportAttachmentExcelReport extends JamHttpServlet {

	public JamImportAttachmentExcelReport(PluginLicenseManager pluginLicenseManager,
			TemplateRenderer templateRenderer) {
		super(pluginLicenseManager, templateRenderer);
	}

	@Override
	protected void doPost(ISLogger isLogger, final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException, IOException {

		try {
			String reportResult = req.getParameter("reportResult");
			String downloadPath = JiraUtils.getTempFilePath();
			String zipFileName = req.getParameter("zipFileName");
			if(reportResult != null && !reportResult.isEmpty()) {
				newProjectsLoggingXmlParser(downloadPath, zipFileName);
				JSONObject importedAndUnimportedJsonObject = new JSONObject(reportResult);
				// Both sections must be present in the report, otherwise an exception is logged
				importedAndUnimportedJsonObject.getJSONObject("IMPORTED_PROJECTS");
				importedAndUnimportedJsonObject.getJSONObject("NOT_IMPORTED_PROJECTS");
			}
		} catch (Exception e) {
			/* Exception Log */
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * 
	 * <p>This method reads the projects logging xml file and parses it.</p>
	 *
	 * @param downloadPath - {@link String}
	 * @param zipFileName - {@link String}
	 * @return {@link ProjectsLoggingXmlParser} or null if the file could not be read
	 */
	private ProjectsLoggingXmlParser newProjectsLoggingXmlParser(final String downloadPath, String zipFileName) {
		ProjectsLoggingXmlParser projectsLoggingXmlParser = null;
		try {
			File projectInformationXmlFile = new File(downloadPath+File.separator+"JAMImport"+zipFileName);
			BufferedReader bufferedReader = new BufferedReader(new FileReader(projectInformationXmlFile));
			String line = null;
			StringBuilder stringBuilder = new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
			bufferedReader.close();
			projectsLoggingXmlParser = new ProjectsLoggingXmlParser(stringBuilder.toString());
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return projectsLoggingXmlParser;
	}

	@Override
	protected void doGet(ISLogger ISLogger, final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException, IOException {

	}
}
