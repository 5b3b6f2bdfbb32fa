/*
 * Carries the result of one write pass from ExtractAttachments to extract and to the
 * IAttachmentDownloadFinished callback. It holds the zip and underlying streams (which the writers
 * may have closed already), the summed getFilesize of written attachments, and the zip's full
 * path. In directory mode, zipOutputStream and the path stay null.
 */
package com.valnovia.jira.jax.servlet.extractAttachment;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class FileStreams {

    private ZipOutputStream zipOutputStream;
    private OutputStream outputStream;
    private long totalAttachmentsSize;
    /**
     * This is the full zip path. It is null when no zip was written.
     */
    private String fullMainFileOutputStreamName = null;

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public ZipOutputStream getZipOutputStream() {
        return zipOutputStream;
    }

    public void setZipOutputStream(ZipOutputStream zipOutputStream) {
        this.zipOutputStream = zipOutputStream;
    }

    public long getTotalAttachmentsSize() {
        return totalAttachmentsSize;
    }

    public void setTotalAttachmentsSize(long totalAttachmentsSize) {
        this.totalAttachmentsSize = totalAttachmentsSize;
    }

    public String getFullMainFileOutputStreamName() {
        return fullMainFileOutputStreamName;
    }

    public void setFullMainFileOutputStreamName(String fullMainFileOutputStreamName) {
        this.fullMainFileOutputStreamName = fullMainFileOutputStreamName;
    }
}
