/*
 * Active Objects entity for one allowed user, group or project role, linked to its
 * IUploadPermission; roleType decides how roleKey is read.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IUploadRole extends Entity {

	IUploadPermission getUploadPermission();
	void setUploadPermission(IUploadPermission uploadPermission);
	
	int getRoleType();
	void setRoleType(int roleType);
	
	String getRoleKey();
	void setRoleKey(String roleKey);

}
