/*
 * Quartz job that starts an attachment backup for one schedule row. The JobDataMap must hold the
 * row's id and the ActiveObjects instance under the two keys below; if either is missing, the job
 * does nothing. It looks the row up, hands it to a new AttachmentsBackupThread, and returns
 * without waiting, so the backup outlives the execute call. When the row is gone, it also asks
 * AttachmentsBackupSchedulerGenerator to delete the scheduler kept for that id.
 */
package com.valnovia.jira.jax.servlet.db.objects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.db.entities.IAttachmentBackup;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;

public class AttachmentBackupJob implements Job 
{
    // KEYS
    public static final String KEY_ACTIVE_OBJECTS        = "ACTIVE_OBJECTS";
    public static final String KEY_ATTACHMENT_BACKUP_ID  = "ATTACHMENT_BACKUP_ID";
    
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException 
    {
        try
        {
            Object attachmentBackupId    = context.getJobDetail().getJobDataMap().get(KEY_ATTACHMENT_BACKUP_ID);
            Object activeObjectsObj      = context.getJobDetail().getJobDataMap().get(KEY_ACTIVE_OBJECTS);
            
            if(attachmentBackupId != null && activeObjectsObj != null)
            {
                ActiveObjects                       activeObjects                       = (ActiveObjects) activeObjectsObj;
                AttachBackupScheduler               attachBackupScheduler               = new  AttachBackupScheduler(activeObjects);
                
                // The id passes through string concatenation before Integer.valueOf, so an Integer
                // or a numeric String in the map both work; any other text throws and is logged.
                IAttachmentBackup iAttachmentBackup = attachBackupScheduler.findAttachBackupScheduler(Integer.valueOf(attachmentBackupId + ""));
                
                // The thread is started even when the lookup returned null, and it receives that
                // null.
                backupAttachments(iAttachmentBackup, activeObjects);

                Scheduler scheduler = context.getScheduler();
                
                // The backup entry no longer exists, so its scheduled job is removed
                if(iAttachmentBackup == null && scheduler != null)
                {
                    AttachmentsBackupSchedulerGenerator attachmentsBackupSchedulerGenerator = new AttachmentsBackupSchedulerGenerator(activeObjects, Integer.valueOf(attachmentBackupId + ""), null, null, -1);

                    // The deletion runs on the job's own Quartz scheduler, using the id read from
                    // the job data.
                    attachmentsBackupSchedulerGenerator.deleteScheduler(context.getScheduler(), Integer.valueOf(attachmentBackupId + ""));
                    attachmentsBackupSchedulerGenerator.dispose();
                    attachmentsBackupSchedulerGenerator = null;
                }

                attachBackupScheduler.dispose();
                attachBackupScheduler = null;
            }
        }
        catch(Exception e)
        {
            // The Quartz scheduler is shared with every other backup job and InstallationListener
            // shuts it down, so a failure here is only logged.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
    
    /**
     * Runs the attachments backup in a separate thread.
     * 
     * @param iAttachmentBackup the backup scheduler entry
     * @param activeObjects the active objects service
     */
    private void backupAttachments(IAttachmentBackup iAttachmentBackup, ActiveObjects activeObjects)
    {
        try
        {
            // Each run gets its own thread, which nothing joins; exceptions thrown inside that
            // thread never reach this catch.
            Thread thread = new Thread(new AttachmentsBackupThread(iAttachmentBackup, activeObjects));
            thread.start();
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
}
