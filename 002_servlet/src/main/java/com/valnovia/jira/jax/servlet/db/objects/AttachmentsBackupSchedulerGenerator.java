/*
 * Registers Quartz jobs and triggers in the default scheduler, one pair per stored attachment
 * backup record, keyed by a prefix plus the record ID inside one shared group. The generator holds
 * the values of one backup at a time (ID, start date, start time, period), and build() reads them
 * through the getters to create a job detail and a repeating trigger, so they must be set before
 * build() is called. checkAndBuildIfNecessary loads every backup record, copies each unregistered
 * one into those fields and builds it; reschedule removes the pair for the current ID and builds
 * again. Failures are logged, not thrown.
 */
package com.valnovia.jira.jax.servlet.db.objects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.db.entities.IAttachmentBackup;

import java.util.Calendar;
import java.util.Date;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class AttachmentsBackupSchedulerGenerator
{
    /**
     * Shared by every job key and trigger key made here, so lookups and deletes by ID find exactly
     * what build() registered.
     */
    public static final String GROUP_NAME = "AttachmentsBackupGroup";
    public static final String JOB_NAME_PREFIX = "JOB-";
    public static final String TRIGGER_NAME_PREFIX = "TRIGGER-";

    private ActiveObjects activeObjects = null;
    private Date startDate = null;
    private Date startTime = null;
    /**
     * Compared with the AttachBackupScheduler period constants in newTrigger; a value matching
     * none of them sets no interval.
     */
    private int period = 0;
    /**
     * Used for both the job key and the trigger key, and handed to each job run through its data
     * map.
     */
    private int attachmentBackupId = 0;

    public AttachmentsBackupSchedulerGenerator(ActiveObjects activeObjects)
    {
        // With these values (ID and period -1, null dates) the instance is only ready for
        // checkAndBuildIfNecessary, findJobDetail, findTrigger or deleteScheduler; build() or
        // reschedule() straight after this constructor would work on ID -1 with no start date.
        this(activeObjects, -1, null, null, -1);
    }

    public AttachmentsBackupSchedulerGenerator(ActiveObjects activeObjects, int attachmentBackupId, Date startDate, Date startTime, int period)
    {
        this.attachmentBackupId = attachmentBackupId;
        this.activeObjects = activeObjects;
        this.startDate = startDate;
        this.startTime = startTime;
        this.period = period;
    }

    /**
     * Clears the object references; period and ID keep their values.
     */
    public void dispose()
    {
        this.activeObjects = null;
        this.startDate = null;
        this.startTime = null;
    }

    public void checkAndBuildIfNecessary()
    {
        try
        {
            // Reads the stored backup records through the same ActiveObjects instance this
            // generator holds.
            AttachBackupScheduler attachBackupScheduler = new AttachBackupScheduler(getActiveObjects());
            Trigger trigger = null;
            JobDetail jobDetail = null;
            IAttachmentBackup[] attachmentBackupsArray = attachBackupScheduler.getAttachmentBackupArray();
            JobKey jobKey = null;
            TriggerKey triggerKey = null;

            if (attachmentBackupsArray != null)
            {
                for (IAttachmentBackup attachmentBackup : attachmentBackupsArray)
                {
                    if (attachmentBackup != null)
                    {
                        jobKey = buildJobKey(attachmentBackup.getID());
                        triggerKey = buildTriggerKey(attachmentBackup.getID());
                        jobDetail = findJobDetail(jobKey);
                        trigger = findTrigger(triggerKey);

                        // A record is built only when neither its job nor its trigger is
                        // registered; a record with just one of the two present is skipped, and
                        // one with both is left untouched.
                        if (jobDetail == null && trigger == null)
                        {
                            // The shared fields are overwritten for each record, so after the loop
                            // they hold the values of the last record built.
                            setPeriod(attachmentBackup.getPeriod());
                            setAttachmentBackupId(attachmentBackup.getID());
                            setStartDate(attachmentBackup.getStartDate());
                            setStartTime(attachmentBackup.getStartTime());

                            build();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The try covers the whole loop, so an exception on one record stops the records after
            // it from being checked.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Build and return 'Scheduler' object.
     * 
     * @return
     *          Return 'Scheduler' object.
     */
    public Scheduler build()
    {
        Scheduler scheduler = null;

        try
        {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
            // Job and trigger are registered together; Quartz rejects a job key that already
            // exists, which is why reschedule deletes the old pair first. If either builder logged
            // an error and returned null, Quartz throws here, the exception is logged and start()
            // is skipped.
            scheduler.scheduleJob(newJobDetail(), newTrigger(null));
            scheduler.start();
        }
        catch (SchedulerException e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        // Null only when the default scheduler itself could not be obtained.
        return scheduler;
    }

    public void reschedule()
    {
        try
        {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            // Uses the ID held in this instance, so it must have been constructed with the
            // record's ID, dates and period for the rebuilt trigger to be correct.
            deleteScheduler(scheduler, getAttachmentBackupId());
            build();
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Delete old scheduler
     * 
     * @param scheduler
     *          'Scheduler' object.
     * @param attachmentBackupId
     *          'AttachmentBackup' ID.
     */
    public void deleteScheduler(Scheduler scheduler, int attachmentBackupId)
    {
        try
        {
            if (scheduler != null)
            {
                JobKey jobKey = buildJobKey(attachmentBackupId);
                // Quartz returns false rather than throwing when a key is not registered, so this
                // also works for IDs that were never built.
                scheduler.deleteJob(jobKey);

                TriggerKey triggerKey = buildTriggerKey(attachmentBackupId);
                scheduler.unscheduleJob(triggerKey);
            }
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Accepts any object and round-trips it through its string form, e.g. ID 7 becomes "7", then
     * 7, then the name JOB-7; a value whose text is not an integer throws NumberFormatException.
     */
    private JobKey buildJobKey(Object attachmentBackupId)
    {
        return new JobKey(generateJobName(Integer.valueOf(attachmentBackupId + "").intValue()), GROUP_NAME);
    }

    private TriggerKey buildTriggerKey(Object attachmentBackupId)
    {
        return new TriggerKey(generateTriggerName(Integer.valueOf(attachmentBackupId + "").intValue()), GROUP_NAME);
    }

    private JobDetail newJobDetail()
    {
        JobDetail jobDetail = null;

        try
        {
            JobBuilder jobBuilder = JobBuilder.newJob(AttachmentBackupJob.class);
            JobKey jobKey = buildJobKey(getAttachmentBackupId());
            jobBuilder.withIdentity(jobKey);
            jobDetail = jobBuilder.build();
            // The data map of the built JobDetail carries the ActiveObjects instance and the
            // backup ID to each run of AttachmentBackupJob.
            jobDetail.getJobDataMap().put("ACTIVE_OBJECTS", getActiveObjects());
            jobDetail.getJobDataMap().put("ATTACHMENT_BACKUP_ID", getAttachmentBackupId());
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return jobDetail;
    }

    /**
     * build() passes null, so a fresh TriggerBuilder is created below.
     */
    private Trigger newTrigger(TriggerBuilder<Trigger> triggerBuilder)
    {
        Trigger trigger = null;

        try
        {
            SimpleScheduleBuilder simpleScheduleBuilder = SimpleScheduleBuilder.simpleSchedule();
            // The trigger has no end time and keeps firing at the interval chosen below.
            simpleScheduleBuilder.repeatForever();

            // Intervals are fixed hour counts: 8760 = 365 × 24, 720 = 30 × 24, 168 = 7 × 24, so a
            // monthly backup fires every 30 days rather than on the same day of each month.
            if (getPeriod() == AttachBackupScheduler.PERIOD_YEARLY_ID)
            {
                simpleScheduleBuilder.withIntervalInHours(8760); // Every Year
            }
            else if (getPeriod() == AttachBackupScheduler.PERIOD_MONTHLY_ID)
            {
                simpleScheduleBuilder.withIntervalInHours(720); // Every Month
            }
            else if (getPeriod() == AttachBackupScheduler.PERIOD_WEEKLY_ID)
            {
                simpleScheduleBuilder.withIntervalInHours(168); // Every Week
            }
            else if (getPeriod() == AttachBackupScheduler.PERIOD_DAILY_ID)
            {
                simpleScheduleBuilder.withIntervalInHours(24); // Every Day
            }

            triggerBuilder = triggerBuilder == null ? TriggerBuilder.newTrigger() : triggerBuilder;
            triggerBuilder.withSchedule(simpleScheduleBuilder);

            TriggerKey triggerKey = buildTriggerKey(getAttachmentBackupId());
            triggerBuilder.withIdentity(triggerKey);
            // The first firing is the stored start date combined with the stored start time.
            triggerBuilder.startAt(getStartDateTime());
            triggerBuilder.withSchedule(simpleScheduleBuilder);

            trigger = triggerBuilder.build();
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return trigger;
    }

    /**
     * Find 'JobDetail' object by given 'JobKey'.
     * 
     * @param jobKey
     * @return
     *          Return 'JobDetail' object.
     */
    public JobDetail findJobDetail(JobKey jobKey)
    {
        // Returns null when the key is null, nothing is registered under it, or the lookup fails;
        // checkAndBuildIfNecessary treats null as not yet built.
        JobDetail jobDetail = null;

        try
        {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

            if (scheduler != null && jobKey != null)
            {
                jobDetail = scheduler.getJobDetail(jobKey);
            }
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return jobDetail;
    }

    /**
     * Find Trigger object by given TriggerKey.
     * 
     * @param triggerKey
     *          'TriggerKey' object.
     * @return
     *          Return 'Trigger' object.
     */
    public Trigger findTrigger(TriggerKey triggerKey)
    {
        // Same contract as findJobDetail: null for a null key, an unknown key or a failed lookup.
        Trigger trigger = null;

        try
        {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

            if (scheduler != null && triggerKey != null)
            {
                trigger = scheduler.getTrigger(triggerKey);
            }
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return trigger;
    }

    /**
     * Takes year, month and day from the start date and hour and minute from the start time; e.g.
     * a start date on the 5th and a start time of 14:30 give 14:30 on the 5th. A null date or time
     * makes setTime throw, which is logged and null is returned.
     */
    private Date getStartDateTime()
    {
        Date startDateTime = null;

        try
        {
            Calendar startDateCalendar = Calendar.getInstance();
            startDateCalendar.setTime(getStartDate());

            Calendar startTimeCalendar = Calendar.getInstance();
            startTimeCalendar.setTime(getStartTime());

            Calendar startDateTimeCalendar = Calendar.getInstance();
            // Starting from the epoch rather than the current time keeps seconds and milliseconds
            // from the current clock out of the result.
            startDateTimeCalendar.setTime(new Date(0));

            startDateTimeCalendar.set(Calendar.YEAR, startDateCalendar.get(Calendar.YEAR));
            startDateTimeCalendar.set(Calendar.MONTH, startDateCalendar.get(Calendar.MONTH));
            startDateTimeCalendar.set(Calendar.DATE, startDateCalendar.get(Calendar.DATE));
            startDateTimeCalendar.set(Calendar.HOUR_OF_DAY, startTimeCalendar.get(Calendar.HOUR_OF_DAY));
            startDateTimeCalendar.set(Calendar.MINUTE, startTimeCalendar.get(Calendar.MINUTE));

            startDateTime = startDateTimeCalendar.getTime();
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return startDateTime;
    }

    /** 
     * @return the period
     */
    public int getPeriod()
    {
        return period;
    }

    /** 
     * @param period the period to set
     */
    private void setPeriod(int period)
    {
        this.period = period;
    }

    /** 
     * @return the startDate
     */
    public Date getStartDate()
    {
        return startDate;
    }

    /** 
     * @param startDate the startDate to set
     */
    private void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    /** 
     * @return the startTime
     */
    public Date getStartTime()
    {
        return startTime;
    }

    /** 
     * @param startTime the startTime to set
     */
    private void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    /** 
     * @return the attachmentBackupId
     */
    public int getAttachmentBackupId()
    {
        return attachmentBackupId;
    }

    /** 
     * @param attachmentBackupId the attachmentBackupId to set
     */
    private void setAttachmentBackupId(int attachmentBackupId)
    {
        this.attachmentBackupId = attachmentBackupId;
    }

    /** 
     * @return the activeObjects
     */
    public ActiveObjects getActiveObjects()
    {
        return activeObjects;
    }

    /**
     * Gives the same name buildJobKey uses for an ID, e.g. 12 gives JOB-12, without needing an
     * instance.
     */
    public static String generateJobName(int identity)
    {
        return JOB_NAME_PREFIX + identity;
    }

    public static String generateTriggerName(int identity)
    {
        return TRIGGER_NAME_PREFIX + identity;
    }
}
