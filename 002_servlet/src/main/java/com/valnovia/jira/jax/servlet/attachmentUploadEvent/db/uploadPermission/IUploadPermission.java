/*
 * Active Objects entity holding one project's upload permission switch; its roles are the
 * IUploadRole rows whose getUploadPermission points back to it.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;

@Preload
public interface IUploadPermission extends Entity{
	
	@Default("1")
	int getIsEnabled();
	void setIsEnabled(int isEnabled);
		
	long getProjectId();
	void setProjectId(long projectId);
	
	@OneToMany
	IUploadRole[] getRolesArray();
	
}
