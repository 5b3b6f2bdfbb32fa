/*
 * Holds the JSON key names shared by the attachment panel's objects. AttachmentJsonObjectWrapper
 * extends this class so it can use the keys without a class prefix, and the client reading these
 * objects depends on the exact strings.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel.wrapper;

public class IAttachmentJsonObjectKeys {

	// Categorized Attachment JSON Object Keys
	public static final String KEY_ID = "id";
	public static final String KEY_PARENT_ID = "parentId";
	/**
	 * Child objects get the same value here as under parentId.
	 */
	public static final String KEY_FATHER_ID = "fatherId";
	/**
	 * Holds 1 for rows whose parentId is 0 and 0 otherwise.
	 */
	public static final String KEY_IS_FATHER = "isFather";
	public static final String KEY_CATEGORY_INDEX = "categoryIndex";
	public static final String KEY_IS_CATEGORY_CHECKED = "isCategoryChecked";
	public static final String KEY_CATEGORY_ID = "categoryId";
	public static final String KEY_ATTACHMENT_ID = "attachmentId";
	public static final String KEY_ATTACHMENT_NAME = "attachmentName";
	public static final String KEY_ATTACHMENT_PATH = "attachmentPath";
	public static final String KEY_VERSION_NUMBER = "versionNumber";
	public static final String KEY_VERSION_DISPLAY_NAME = "versionDisplayName";
	public static final String KEY_IS_BROKEN_VERSION = "isBrokenVersion";
	public static final String KEY_ATTACH_DELETE_PERMISSION = "hasAttachDeletePermission";
	/**
	 * Set by getAttachmentPath: 0 when Jira has a thumbnail for the attachment, 1 otherwise.
	 */
	public static final String KEY_IS_DOCUMENT = "isDocument";
}
