/*
 * Streams a file from the filtered download area to the client, then deletes it. The GET needs
 * both authentication and a valid license. It then confines the client-given dataPath to the
 * add-on's folder under Jira's data directory and answers 404 if no regular file is there. Next it
 * sets attachment headers, copies the file in 1 MiB chunks and queues the deletion. Deletions run
 * on one static single-thread executor shared by every instance of the servlet, so they happen one
 * at a time, off the request thread. Exceptions are logged, not rethrown.
 */
package com.valnovia.jira.jax.servlet.servlet.attachmentExport;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.DeleteAttachment;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.extractAttachment.ExtractAttachments;
import com.valnovia.jira.jax.servlet.servlet.WebServlet_General;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebServlet_DownloadFilteredAttachmentsFromLocalStorage extends WebServlet_General {


    public WebServlet_DownloadFilteredAttachmentsFromLocalStorage(ActiveObjects activeObjects,
                                                                  PluginLicenseManager pluginLicenseManager) {
        super(activeObjects, pluginLicenseManager);
    }

    /**
     * A single thread shared across all instances, so queued deletions run strictly in submission
     * order and never concurrently.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try{
            if(isRequestAuthenticated(req,resp)) {
                if (isLicenseValid(resp)) {
                    // The path comes straight from the client. If the parameter is absent, new
                    // File(null) throws a NullPointerException, which the outer catch logs.
                    final String fileDownloadPath = req.getParameter("dataPath");
                    File file = new File(fileDownloadPath);
                    // only a zip that the filtered download wrote under the data folder's AMJ
                    JiraHome jiraHome = ComponentAccessor.getComponent(JiraHome.class);
                    // The containment test comes before the existence test, so a path outside the
                    // folder gets 403 whether or not it exists.
                    if (!DeleteAttachment.isInsideDirectory(new File(jiraHome.getDataDirectory(), ExtractAttachments.DATA_DIRECTORY_FOLDER_NAME), file)) {
                        sendClientErrorResponse(resp, HttpServletResponse.SC_FORBIDDEN, "This file is not a filtered download.", null);
                        return;
                    }
                    // the zip is deleted once answered
                    if (!file.isFile()) {
                        // A repeated request for a path already served and deleted ends here. So
                        // does a path that names a directory.
                        sendClientErrorResponse(resp, HttpServletResponse.SC_NOT_FOUND, "This download is no longer available.", null);
                        return;
                    }
                    // Headers must be set before the first write, because once bytes reach the
                    // client the response is committed and headers can no longer change.
                    prepareResponseForStreamDownload(resp, file.getName());
                    try (InputStream in = new BufferedInputStream(new FileInputStream(file));) {
                        // 1048576 bytes is 1 MiB, the same size as the read buffer below.
                        try (final OutputStream out = new BufferedOutputStream(resp.getOutputStream(), 1048576);
                        ) {
                            byte buffer[] = new byte[1048576];
                            int r;
                            // read returns -1 at end of file. A short read returns fewer bytes, so
                            // only r bytes are written each time, never the whole buffer.
                            while ((r = in.read(buffer)) != -1) {
                                out.write(buffer, 0, r);

                            }
                            out.flush();
                            out.close();
                            in.close();
                        }
                    }
                    // Deletion is queued only after the copy completes. If streaming throws,
                    // control jumps to the outer catch and the file stays on disk.
                    executor.submit(() -> {
                        try {
                            //delete file
                            Files.delete(file.toPath());
                        } catch (IOException e) {
                            ISLogger.getLogger().writeExceptionLog(e);
                        }
                    });
                }
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    /**
     * Same header setup as in the filter download servlet: an octet-stream attachment named after
     * the file, with "Expires: 0" and "must-revalidate".
     */
    private void prepareResponseForStreamDownload(final HttpServletResponse resp, final String fileName){
        try{
            if(resp!=null){
                resp.setHeader("Content-Description", "File Transfer");
                resp.setHeader("Content-Type", "application/octet-stream");
                resp.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
                resp.setHeader("Expires", "0");
                resp.setHeader("Cache-Control", "must-revalidate");
                resp.setContentType("application/octet-stream");
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
    }
}
