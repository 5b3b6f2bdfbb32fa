package com.valnovia.jira.jax.servlet.utilities;

import com.valnovia.jira.jax.servlet.extractAttachment.AttachmentStructureContainer;

/**
 * One attachment read into memory: the attachment, its content bytes and the name it is written
 * under. The bytes are the container's attachmentByteArray.
 */
public class AttachmentData extends AttachmentStructureContainer {

	public byte[] getAttachmentBytes() {
		return getAttachmentByteArray();
	}

	public void setAttachmentBytes(byte[] attachmentBytes) {
		setAttachmentByteArray(attachmentBytes);
	}
}
