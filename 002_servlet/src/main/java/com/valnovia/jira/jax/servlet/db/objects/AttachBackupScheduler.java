/*
 * Creates, updates, deletes and lists scheduled attachment backup rows, and turns them into JSON
 * for the client. Each write goes through setValues. It stores the period, parses the start date
 * from epoch milliseconds and the start time from an "hour:minute:AM_PM" string, and links the row
 * to the first backup configuration row. newSchedulerAsJsonObject writes the start time back in
 * that same colon form, so convertToTime can read what the JSON returns. Deletion removes the
 * linked ISchedulerProject rows before the backup row. Failures are logged, and each method
 * returns what it held at that point, often null or a partly filled array.
 */
package com.valnovia.jira.jax.servlet.db.objects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.db.entities.IAttacBackupConfig;
import com.valnovia.jira.jax.servlet.db.entities.IAttachmentBackup;
import com.valnovia.jira.jax.servlet.db.entities.ISchedulerProject;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.sql.Date;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachBackupScheduler extends GeneralEntity<IAttachmentBackup>
{
    // KEYS
    public static final String KEY_ID                       = "id";
    public static final String KEY_PERIOD                   = "period";
    public static final String KEY_PROJECTS                 = "projects";
    public static final String KEY_START_DATE               = "startDate";
    public static final String KEY_START_TIME               = "startTime";
    public static final String KEY_SCHEDULERS               = "schedulers";
    public static final String KEY_SELECTED_PROJECTS        = "selectedProjects";
    public static final String KEY_SCHEDULER_PROJECTS       = "schedulerProjects";
    
    // OBJECT FIELDS
    public static final String FLD_ID                   = "ID";
    
    // Periods
    public static final int PERIOD_UNKNOWN_ID           = -1;
    public static final int PERIOD_YEARLY_ID            =  1;
    public static final int PERIOD_MONTHLY_ID           =  2;
    public static final int PERIOD_WEEKLY_ID            =  3;
    public static final int PERIOD_DAILY_ID             =  4;
    
    // Periods
    public static final String PERIOD_UNKNOWN_VAL       = "Unknown";
    public static final String PERIOD_YEARLY_VAL        = "yearly";
    public static final String PERIOD_MONTHLY_VAL       = "monthly";
    public static final String PERIOD_WEEKLY_VAL        = "weekly";
    public static final String PERIOD_DAILY_VAL         = "daily";
    
    public AttachBackupScheduler(ActiveObjects activeObjects) 
    {
        super(IAttachmentBackup.class, activeObjects);
    }
    
    public IAttachmentBackup newAttachBackupScheduler(int period, String startDate, String startTime)
    {
        IAttachmentBackup iAttachBackupScheduler = null;

        try
        {
            iAttachBackupScheduler = newEntity();
            // If setValues throws, for example on a startDate that Long.valueOf cannot read, the
            // entity from newEntity is returned without its save having run.
            setValues(iAttachBackupScheduler, period, startDate, startTime);
            iAttachBackupScheduler.save(); 
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        
        return iAttachBackupScheduler;
    }
    
    public IAttachmentBackup updateAttachBackupScheduler(int id, int period, String startDate, String startTime)
    {
        // This lookup sits outside the try, but findAttachBackupScheduler catches its own
        // exceptions and gives null instead.
        IAttachmentBackup iAttachBackupScheduler = findAttachBackupScheduler(id);

        try
        {
            // An id with no matching row falls through to a fresh entity, so the returned row's ID
            // can differ from the id argument.
            if(iAttachBackupScheduler == null)
                iAttachBackupScheduler = newEntity();
            
            setValues(iAttachBackupScheduler, period, startDate, startTime);
            iAttachBackupScheduler.save(); 
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        
        return iAttachBackupScheduler;
    }
    
    public void deleteAttachBackupScheduler(int id)
    {
        IAttachmentBackup iAttachBackupScheduler = findAttachBackupScheduler(id);

        try
        {
            if(iAttachBackupScheduler != null)
            {
                // The child project rows are removed before the backup row, so none is left
                // referring to a deleted backup.
                ISchedulerProject[] iSchedulerProjectsArray = iAttachBackupScheduler.getISchedulerProjectsArray();
                
                if(iSchedulerProjectsArray != null)
                {
                    SchedulerProject schedulerProject = new SchedulerProject(getActiveObjects());
                    
                    for(ISchedulerProject iSchedulerProject : iSchedulerProjectsArray)
                        schedulerProject.deleteFromDatabase(iSchedulerProject);
                    
                    schedulerProject.dispose();
                    schedulerProject = null;
                }
                
                deleteFromDatabase(iAttachBackupScheduler);
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
    
    public IAttachmentBackup[] getAttachmentBackupArray()
    {
        IAttachmentBackup[] iAttachmentBackups = null;

        try
        {
            iAttachmentBackups = getEntitiesArray();
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        
        return iAttachmentBackups;
    }
    
    public IAttachmentBackup findAttachBackupScheduler(int id)
    {
        IAttachmentBackup iAttachBackupScheduler = null;

        try
        {
            // Matches on the ID column; gives null when no row matches or when the query throws.
            iAttachBackupScheduler = findEntityByCondition(FLD_ID, id);
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        
        return iAttachBackupScheduler;
    }
    
    // PRIVATE METHODS
    private void setValues(IAttachmentBackup iAttachBackupScheduler, int period, String startDate, String startTime)
    {
        iAttachBackupScheduler.setPeriod(period);

        // startDate is expected as epoch milliseconds in text. A string that fails isStringValid
        // skips this step, so an update keeps the date already stored.
        if(Utilities.isStringValid(startDate))
            iAttachBackupScheduler.setStartDate(new Date(Long.valueOf(startDate)));

        // Unlike the date, the time is always overwritten: a null or malformed startTime stores
        // null.
        iAttachBackupScheduler.setStartTime(convertToTime(startTime));

        // Every schedule is linked to whatever getAttacBackupConfig returns, which is the first
        // configuration row, or null when none exists.
        AttachmentBackupConfig attachmentBackupConfig = new AttachmentBackupConfig(getActiveObjects());
        IAttacBackupConfig iAttacBackupConfig = attachmentBackupConfig.getAttacBackupConfig();
        iAttachBackupScheduler.setAttacBackupConfig(iAttacBackupConfig);
        attachmentBackupConfig.dispose();
        attachmentBackupConfig = null;
    }
    
    public JSONArray newSchedulersAsJsonArray()
    {
        JSONArray schedulersJsonArray = new JSONArray();
        
        try
        {
            // If an exception occurs part way through, the entries already added stay in the
            // returned array.
            IAttachmentBackup[] iAttachBackupSchedulersArray = getEntitiesArray();
            
            if(iAttachBackupSchedulersArray != null)
            {
                for(IAttachmentBackup iAttachBackupScheduler : iAttachBackupSchedulersArray)
                    schedulersJsonArray.put(newSchedulerAsJsonObject(iAttachBackupScheduler));
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        
        return schedulersJsonArray;
    }
    
    public JSONObject newSchedulerAsJsonObject(IAttachmentBackup iAttachBackupScheduler)
    {
        JSONObject schedulerJsonObject = new JSONObject();
        
        try
        {
            if(iAttachBackupScheduler != null)
            {
                // When no start time is stored, the calendar keeps the current moment, so the JSON
                // shows the time of the call.
                Calendar startTimeCalendar = Calendar.getInstance();
                
                if(iAttachBackupScheduler.getStartTime() != null)
                    startTimeCalendar.setTime(iAttachBackupScheduler.getStartTime());
                
                // HOUR is the 12-hour field (0 to 11) and AM_PM is 0 or 1, with no zero padding.
                // For example, 2:05 PM becomes "2:5:1", the same form convertToTime parses.
                String startTimeString = startTimeCalendar.get(Calendar.HOUR) + ":" + startTimeCalendar.get(Calendar.MINUTE) + ":" + startTimeCalendar.get(Calendar.AM_PM);
                
                SchedulerProject schedulerProject = new SchedulerProject(getActiveObjects());
                JSONArray schedulerProjectsJsonArray = schedulerProject.newSchedulerProjectsJsonArray(iAttachBackupScheduler.getISchedulerProjectsArray());
                
                // As with the time, a missing start date leaves today's date in the calendar.
                Calendar calendar = Calendar.getInstance();
                
                if(iAttachBackupScheduler.getStartDate() != null)
                    calendar.setTime(iAttachBackupScheduler.getStartDate());
                
                StringBuilder startDateBuilder = new StringBuilder();
                
                startDateBuilder.append(calendar.get(Calendar.YEAR));
                startDateBuilder.append("-");
                // Calendar.MONTH counts from 0, hence the +1. Month index 2 and day 7 give
                // "-03-07" after padding; the year is not padded.
                startDateBuilder.append(calendar.get(Calendar.MONTH) + 1 < 10 ? "0" + (calendar.get(Calendar.MONTH) + 1) : (calendar.get(Calendar.MONTH) + 1));
                startDateBuilder.append("-");
                startDateBuilder.append(calendar.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + (calendar.get(Calendar.DAY_OF_MONTH)) : calendar.get(Calendar.DAY_OF_MONTH));
                
                schedulerJsonObject.put(KEY_ID, iAttachBackupScheduler.getID());
                schedulerJsonObject.put(KEY_PERIOD, iAttachBackupScheduler.getPeriod());
                schedulerJsonObject.put(KEY_START_DATE, startDateBuilder.toString());
                schedulerJsonObject.put(KEY_START_TIME, startTimeString);
                schedulerJsonObject.put(KEY_SCHEDULER_PROJECTS, schedulerProjectsJsonArray);
                
                schedulerProject.dispose();
                schedulerProject = null;
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        
        return schedulerJsonObject;
    }
    
    /**
     * Parses a time in the form "hours:minutes:amPm" (amPm being 0 or 1).
     * 
     * @param timeStrg the time string
     * 
     * @return the parsed time, or null if the string is not in that form
     */
    public static Date convertToTime(String timeStrg)
    {
        Date time = null;
        
        try
        {
            // A null timeStrg throws here and is caught, giving null; any part that
            // Integer.valueOf cannot read has the same result.
            String[] timeArray = timeStrg.split(":");

            if(timeArray.length == 3)
            {
                String hours            = timeArray[0];
                String minutes          = timeArray[1];
                String amPm             = timeArray[2];
                Calendar calendar       = Calendar.getInstance();
                // Starting from millisecond 0 leaves seconds and milliseconds at zero and puts the
                // time on the epoch day in the default time zone; "2:5:1" yields 14:05:00.
                calendar.setTimeInMillis(0);
                calendar.set(Calendar.HOUR, Integer.valueOf(hours));
                calendar.set(Calendar.MINUTE, Integer.valueOf(minutes));
                calendar.set(Calendar.AM_PM, Integer.valueOf(amPm));
                // The result is the imported java.sql.Date, which the entity setter accepts as a
                // subclass of java.util.Date.
                time = new Date(calendar.getTime().getTime());
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return time;
    }
}
