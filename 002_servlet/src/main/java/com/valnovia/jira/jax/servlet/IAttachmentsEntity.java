/*
 * Declares the Active Objects table for a zipped attachment backup. It holds a backup user name, a
 * size in megabytes, a file name and paths. The OneToMany getJamProjects lists the project rows
 * that point back to it, and @Preload loads all columns with each row.
 */
package com.valnovia.jira.jax.servlet;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;

@Preload
public interface IAttachmentsEntity extends Entity {

    public String getBackupUsername();
	public void setBackupUsername(String backupUsername);
	public long getAttachmentSizeInMB();
	public void setAttachmentSizeInMB(long attachmentSizeInMB);
	public String getZipFileName();
	public void setZipFileName(String zipFileName);
	public String getDirectoryPath(); 
	public void setDirectoryPath(String directoryPath);
	public String getZipFilePathWithName();
	public void setZipFilePathWithName(String zipFilePathWithName);
	
	@OneToMany
    IJamProjectEntity[] getJamProjects();
}
