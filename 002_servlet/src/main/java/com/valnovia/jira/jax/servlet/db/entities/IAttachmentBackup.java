/*
 * Maps one scheduled attachment backup row: a period code, a start date and a start time, a
 * reference to its IAttacBackupConfig, and the ISchedulerProject rows that point back to it.
 */
package com.valnovia.jira.jax.servlet.db.entities;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;

@Preload
public interface IAttachmentBackup extends Entity 
{
    // GETTERS
    public int  getPeriod();
    public Date getStartDate();
    /**
     * Only the time of day matters here; AttachBackupScheduler.convertToTime stores it on the
     * epoch day.
     */
    public Date getStartTime();
    
    // SETTERS
    public void setPeriod(int period);
    public void setStartDate(Date startDate);
    public void setStartTime(Date startTime);
    public void setAttacBackupConfig(IAttacBackupConfig attacBackupConfig);
    
    // INTERFACES
    @OneToMany
    public ISchedulerProject[]  getISchedulerProjectsArray();
    public IAttacBackupConfig   getAttacBackupConfig();
}
