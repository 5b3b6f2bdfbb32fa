/*
 * Maps one project key attached to a scheduled backup; its reference to IAttachmentBackup is what
 * the parent's @OneToMany project array is built from.
 */
package com.valnovia.jira.jax.servlet.db.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ISchedulerProject extends Entity 
{
    // GETTERS
    public String getProjectKey();
    
    // SETTERS
    public void setProjectKey(String projectKey);
    public void setAttachBackupScheduler(IAttachmentBackup attachBackupScheduler);
    
    // INTERFACES
    public IAttachmentBackup getAttachBackupScheduler();
}
