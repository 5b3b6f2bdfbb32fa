/*
 * Callback run after a filtered attachment download has produced its output streams.
 */
package com.valnovia.jira.jax.servlet.servlet.attachmentExport;

import com.valnovia.jira.jax.servlet.extractAttachment.FileStreams;

public interface IAttachmentDownloadFinished {
    void afterDownload(FileStreams fileStreams);
}
