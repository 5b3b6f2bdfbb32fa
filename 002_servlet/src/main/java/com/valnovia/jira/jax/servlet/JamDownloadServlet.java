package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * 
 * <p>This servlet is used to download jam zip files and the individual attachment files from the server.
 * When an attachment is requested for download, this servlet checks whether it is still present 
 * on the server or not. If it is then only user can download it otherwise {@link AttachmentsEntity} deletes it from the database.</p>
 *
 */
public class JamDownloadServlet extends JamHttpServlet {

	/**
	 * This is used as a key on the Atlassian's storage location
	 */
	private static final String PLUGIN_STORAGE_KEY = "com.valnovia.jira.jax.servlet.JAM";
	/**
	 * {@link ActiveObjects} top level interface. It makes all the database operations on the table very easy
	 */
	private final ActiveObjects activeObjects;

	/**
	 * 
	 * <p>This constructor initialise the {@link ActiveObjects} object</p>
	 *
	 * @param pluginLicenseManager - {@link PluginLicenseManager}
	 * @param templateRenderer - {@link TemplateRenderer}
	 * @param activeObjects - {@link ActiveObjects}
	 */
	public JamDownloadServlet(PluginLicenseManager pluginLicenseManager,
			TemplateRenderer templateRenderer, ActiveObjects activeObjects) {
		super(pluginLicenseManager, templateRenderer);
		this.activeObjects = activeObjects;
	}

	@Override
	protected void doPost(ISLogger isLogger, final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException, IOException {

		try {
			//---------------------------------------------------------------------------------------
			// Nothing is done unless the 'checkForFile' parameter is "1"
			//---------------------------------------------------------------------------------------
			String checkForFile = req.getParameter("checkForFile");
			if(checkForFile != null && checkForFile.equals("1")) {
				//---------------------------------------------------------------------------------------
				// Here we check whether the requested file exists on the server or not.
				// If it is not available we delete the file name from the database in AttachmentEntity.java
				//---------------------------------------------------------------------------------------

				String fileName = req.getParameter("file");
				String filePath = req.getParameter("filePath");
				String download = req.getParameter("download");
				if(download != null && download.equals("1")) {
					// ------------------------------------------------------------------------------
					// Check the file on the server and answer with its state
					// ------------------------------------------------------------------------------
					downloadAttachment(resp, fileName, filePath);
				}
				else {
					// ------------------------------------------------------------------------------
					// This code is only to check if the attachment file to be download is present on the server 
					// or not. If its present than return "1" otherwise "0".
					// ------------------------------------------------------------------------------
					String isFileFound = "0";
					if(isAttachmentExists(filePath, fileName)) {
						isFileFound = "1";
					}
					if(isFileFound.equals("0")) {
						AttachmentsEntity attachmentsEntity = new AttachmentsEntity(activeObjects);
						attachmentsEntity.deleteFromDatabase(fileName);
						attachmentsEntity.dispose();
						attachmentsEntity = null;
					}
					// ------------------------------------------------------------------------
					// Adding results in the json which will be displayed on UI.
					// ------------------------------------------------------------------------
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("IS_FILE_FOUND", isFileFound);
						PrintWriter printWriter = resp.getWriter();
						printWriter.append(jsonObject.toString());
						printWriter.flush();
						printWriter.close();
					} catch (Exception e) {
						ISLogger.getLogger().writeExceptionLog(e, null);
					}
				}
			}
		} catch (Exception e) {
			/* Exception Log */
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * 
	 * <p>This method checks if the attachment file to be download is present on the server or not.</p>
	 *
	 * @param filePath - {@link String}
	 * @param fileName - {@link String}
	 * @return boolean
	 */
	private boolean isAttachmentExists(String filePath, String fileName) {
		AttachmentsEntity attachmentsEntity = new AttachmentsEntity(activeObjects);
		return attachmentsEntity.isAttachmentExists(filePath, fileName);
	}

	/**
	 * 
	 * <p>This method checks whether the file is present on the server and gives an alert to the user
	 * if it is no more present.</p>
	 *
	 * @param response - {@link HttpServletResponse}
	 * @param fileName - {@link String}
	 * @param filePath - {@link String}
	 * @throws ServletException
	 * @throws IOException
	 */
	private void downloadAttachment(HttpServletResponse response,
			String fileName, String filePath) throws ServletException,
			IOException {

		try {
			/*
			 * Another database call to get the IAttachmentEntity and directory path to verify the file.
			 */
			
			//Algo here is that we find out if the file is present in the database or not
			AttachmentsEntity attachmentsEntity = new AttachmentsEntity(activeObjects);
			IAttachmentsEntity iAttachmentsEntity = attachmentsEntity.findIAttachmentsEntityByAttachmentName(fileName);
			if(iAttachmentsEntity != null) {
				filePath = iAttachmentsEntity.getDirectoryPath();
			}
			String isFileFound = "EXISTS";
			File zippedFile = resolveAttachmentFile(iAttachmentsEntity, fileName);
			if(zippedFile == null || !zippedFile.exists()) {
				isFileFound = "NOT_EXISTS";
				attachmentsEntity.deleteFromDatabase(fileName);
				// ------------------------------------------------------------------------------
				//Show a dialog to the user that file has been deleted.
				//Put the message on UI.
				// ------------------------------------------------------------------------------
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				PrintWriter printWriter = response.getWriter();
				printWriter.write("It seems that this file is no longer available on the server. We will remove it from the history.");
				response.flushBuffer();
				printWriter.close();
			}
			else {
				PrintWriter printWriter = response.getWriter();
				printWriter.append(isFileFound);
				printWriter.flush();
				printWriter.close();
			}
		} catch (Exception e) {
			/* Exception Log */
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * 
	 * <p>This method downloads the file from the server.</p>
	 */
	@Override
	public void doGet(ISLogger isLogger, final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException, ServletException {

		try {
			if (req.getParameter("file") != null) {
				String fileName = req.getParameter("file");
				String filePath = req.getParameter("filePath");

				/*
				 * Another database call to get the IAttachmentEntity and directory path to verify the file.
				 */
				
				//Algo here is that we find out if the file is present in the database or not
				AttachmentsEntity attachmentsEntity = new AttachmentsEntity(activeObjects);
				IAttachmentsEntity iAttachmentsEntity = attachmentsEntity.findIAttachmentsEntityByAttachmentName(fileName);
				if(iAttachmentsEntity != null) {
					filePath = iAttachmentsEntity.getDirectoryPath();
				}
				// ------------------------------------------------------------------------------
				// Here we check for the file that whether its present on the server or not.
				// If it is present then download it otherwise put a message to user for nothing here.
				// ------------------------------------------------------------------------------
				File zippedFile = resolveAttachmentFile(iAttachmentsEntity, fileName);
				if(zippedFile != null && zippedFile.exists()) {
					FileInputStream fileIn = new FileInputStream(zippedFile);
					ServletOutputStream out = resp.getOutputStream();
					prepareResponseForStreamDownload(resp, fileName, zippedFile.length());

					try {
						IOUtils.copy(fileIn, out);
					} finally {
						fileIn.close();
						out.flush();
						out.close();
					}
				}
				else {
					//Then delete the row from the database
					attachmentsEntity.deleteFromDatabase(fileName);
					// ------------------------------------------------------------------------------
					//Show a dialog to the user that file has been deleted.
					//Put the message on UI.
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					PrintWriter printWriter = resp.getWriter();
					printWriter.write("It seems that this file is no longer available on the server. We will remove it from the history.");
					resp.flushBuffer();
					printWriter.close();
					// ------------------------------------------------------------------------------
				}
				attachmentsEntity.dispose();
				attachmentsEntity = null;
			}
		} catch (Exception e) {
			/* Exception Log */
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * 
	 * <p>This method resolves the recorded attachment file inside its recorded directory.</p>
	 *
	 * @param iAttachmentsEntity - {@link IAttachmentsEntity}
	 * @param fileName - {@link String}
	 * @return {@link File} or null if the attachment is not recorded or lies outside its directory
	 * @throws IOException
	 */
	private File resolveAttachmentFile(IAttachmentsEntity iAttachmentsEntity, String fileName) throws IOException {
		if(iAttachmentsEntity == null || fileName == null || iAttachmentsEntity.getDirectoryPath() == null) {
			return null;
		}
		File directory = new File(iAttachmentsEntity.getDirectoryPath()).getCanonicalFile();
		File file = new File(directory, fileName).getCanonicalFile();
		if(file.equals(directory) || !file.toPath().startsWith(directory.toPath())) {
			return null;
		}
		return file;
	}

	/**
	 * 
	 * <p>This methods sets the header parameters for the file to be download from the server</p>
	 *
	 * @param response - {@link HttpServletResponse}
	 * @param fileName - {@link String}
	 * @param fileLength - {@link Long}
	 */
	public static void prepareResponseForStreamDownload(
			HttpServletResponse response, String fileName, long fileLength) {
		try {
			if (response != null) {
				response.setHeader("Content-Description", "File Transfer");
				response.setHeader("Content-Type", "application/octet-stream");
				response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
				response.setHeader("Expires", "0");
				response.setHeader("Cache-Control", "must-revalidate");
				
				response.setContentType("application/octet-stream");
			}
		} catch (Exception e) {
			/* Exception Log */
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
}
