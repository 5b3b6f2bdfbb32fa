/*
 * Declares an empty listener class with no fields or methods.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.listener;

public class IssueAttachmentListener {
}
