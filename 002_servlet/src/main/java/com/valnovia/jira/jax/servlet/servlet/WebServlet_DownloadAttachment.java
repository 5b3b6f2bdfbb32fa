/*
 * Streams one Jira attachment, chosen by the attachmentId request parameter, back to the caller as
 * a binary download. Checks run in this order: license, then a logged-in and active user, then
 * whether the attachment exists (404), then browse permission on its issue (403). Each failed
 * check writes its own response and ends the request. Only after all four pass are the headers set
 * and the content copied from AttachmentManager into the response stream. Exceptions are logged,
 * not reported to the client.
 */
package com.valnovia.jira.jax.servlet.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebServlet_DownloadAttachment extends WebServlet_General {
	
	public WebServlet_DownloadAttachment(ActiveObjects activeObjects, PluginLicenseManager pluginLicenseManager) {
		super(activeObjects, pluginLicenseManager);
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) 
			throws ServletException, IOException {
		
		try {
			
			if (isLicenseValid(resp)) {
				
				if (isRequestAuthenticated(req, resp)) {
					long attachmentId = Utilities.toLong(req.getParameter("attachmentId"), 0);
					
					AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();
					
					Attachment attachment = attachmentManager.getAttachment(attachmentId);
					
					if (attachment == null) {
						sendClientErrorResponse(resp, HttpServletResponse.SC_NOT_FOUND, "This attachment no longer exists.", null);
						return;
					}
					
					// Permission is checked on the attachment's own issue for the current user, so
					// a known attachment ID alone does not give access to the file.
					if (!JamUtils.hasPermission(ProjectPermissions.BROWSE_PROJECTS.permissionKey(), attachment.getIssue(), UserUtils.getLoggedInUser())) {
						sendClientErrorResponse(resp, HttpServletResponse.SC_FORBIDDEN, "You may not browse the issue of this attachment.", null);
						return;
					}
					
					// Headers must be set before any body bytes are written, because the response
					// is committed once output starts.
					resp.setContentType("application/octet-stream");
					
					resp.setContentLength((int) attachment.getFilesize().longValue());
					
					// The filename is quoted so that names with spaces stay whole in the header.
					String headerValue = String.format("attachment; filename=\"%s\"", attachment.getFilename());
					resp.setHeader("Content-Disposition", headerValue);
					
					OutputStream out = new BufferedOutputStream(resp.getOutputStream());
					
					attachmentManager.streamAttachmentContent(attachment, new InputStreamConsumer<byte[]>() {					
						@Override
						public byte[] withInputStream(InputStream inputStream) throws IOException {
							byte[] bytesArray = null;
							
							if (inputStream != null) {					
								// a zero-length buffer would make read() return 0 forever
								byte[] data = new byte[Math.max(inputStream.available(), 8192)];
								int nRead;
								
								while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
									out.write(data, 0, nRead);
								}
								
								// Pushes the last buffered bytes out to the response before the
								// consumer returns.
								out.flush();
							}
							
							// bytesArray is never assigned, so the consumer returns null, and the
							// caller does not use that result.
							return bytesArray;
						}
					});

				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
	}
}
