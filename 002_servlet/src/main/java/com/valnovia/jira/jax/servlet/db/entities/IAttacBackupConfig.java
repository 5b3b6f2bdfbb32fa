/*
 * Describes the ActiveObjects table that holds the backup directory; its backup schedule rows are
 * reached through the one-to-many link that IAttachmentBackup declares back to it.
 */
package com.valnovia.jira.jax.servlet.db.entities;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;

@Preload
public interface IAttacBackupConfig extends Entity 
{
    // GETTERS
    public String getBackupDirectory();
    
    // SETTERS
    public void setBackupDirectory(String backupDirectory);
    
    // INTERFACES
    @OneToMany
    public IAttachmentBackup[] getAttachmentBackupsArray();
}
