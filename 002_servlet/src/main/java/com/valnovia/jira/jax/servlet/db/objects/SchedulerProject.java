/*
 * Active Objects access for the rows that link a backup record to one project key, built on
 * GeneralEntity's generic create, find and delete helpers. Creation and update both go through
 * setValues and then save, and single rows are found by their ID column. Removing a project by key
 * deletes its rows and also deletes the owning backup record once that record has no project rows
 * left, returning the record only in that case. Exceptions are logged and the methods then return
 * null or partial results.
 */
package com.valnovia.jira.jax.servlet.db.objects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.db.entities.IAttachmentBackup;
import com.valnovia.jira.jax.servlet.db.entities.ISchedulerProject;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import net.java.ao.RawEntity;

import org.json.JSONArray;

public class SchedulerProject extends GeneralEntity<ISchedulerProject>
{
    /**
     * Column names used when building query conditions.
     */
    public static final String FLD_ID = "ID";
    public static final String FLD_PROJECT_KEY = "PROJECT_KEY";
    
    public SchedulerProject(ActiveObjects activeObjects)
    {
        super(ISchedulerProject.class, activeObjects);
    }

    /**
     * Create and return new 'ISchedulerProject' object.
     * 
     * @param iAttachBackupScheduler
     * @param projectKey
     * 
     * @return
     *          return new 'ISchedulerProject' object.
     */
    public ISchedulerProject newSchedulerProject(IAttachmentBackup iAttachBackupScheduler, String projectKey)
    {
        ISchedulerProject iSchedulerProject = null;

        try
        {
            // If setValues or save throws, the exception is logged and the unsaved entity from
            // newEntity is still returned.
            iSchedulerProject = newEntity();
            setValues(iSchedulerProject, iAttachBackupScheduler, projectKey);
            iSchedulerProject.save();
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return iSchedulerProject;
    }

    /**
     * Update and return 'ISchedulerProject' object, creating it if not found.
     * 
     * @param id
     * @param iAttachBackupScheduler
     * @param projectKey
     * 
     * @return
     *          return 'ISchedulerProject' object.
     */
    public ISchedulerProject updateSchedulerProject(int id, IAttachmentBackup iAttachBackupScheduler, String projectKey)
    {
        ISchedulerProject iSchedulerProject = null;

        try
        {
            // When no row has this ID a new row is created instead; it is not given the passed id.
            iSchedulerProject = findSchedulerProject(id);

            if (iSchedulerProject == null)
            {
                iSchedulerProject = newEntity();
            }

            setValues(iSchedulerProject, iAttachBackupScheduler, projectKey);
            iSchedulerProject.save();
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return iSchedulerProject;
    }

    /**
     * Delete 'ISchedulerProject' object by given 'id' number.
     * 
     * @param id
     *          'ISchedulerProject' object 'id' number.
     */
    public void deleteSchedulerProject(int id)
    {
        // findSchedulerProject catches its own exceptions and returns null, so the lookup outside
        // the try cannot throw.
        ISchedulerProject iSchedulerProject = findSchedulerProject(id);

        try
        {
            if (iSchedulerProject != null)
            {
                deleteFromDatabase(iSchedulerProject);
            }
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Delete the project entries with the given key; returns their backup scheduler
     * only if it was left without projects and removed too.
     */
    public IAttachmentBackup deleteAttachBackupSchedulerByProjectKey(String projectKey)
    {
        IAttachmentBackup attachmentBackup = null;

        try
        {
            if (Utilities.isStringValid(projectKey))
            {
                Condition condition = new Condition();
                condition.addCondition(FLD_PROJECT_KEY, projectKey);

                // Rows whose PROJECT_KEY equals the given key, compared with OP_EQUAL.
                ISchedulerProject[] iSchedulerProjectsArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);

                if (iSchedulerProjectsArray != null)
                {
                    for (ISchedulerProject iSchedulerProject : iSchedulerProjectsArray)
                    {
                        // Only the first row's backup record is kept, so when rows for this key
                        // belong to several backups only the first is checked for removal below.
                        if (attachmentBackup == null)
                        {
                            attachmentBackup = iSchedulerProject.getAttachBackupScheduler();
                        }

                        getActiveObjects().delete(new RawEntity[]{iSchedulerProject});
                    }
                }

                if (attachmentBackup != null)
                {
                    AttachBackupScheduler attachBackupScheduler = new AttachBackupScheduler(getActiveObjects());
                    // The backup is looked up again by ID after the rows were deleted, and its
                    // project array is what decides whether it is removed.
                    IAttachmentBackup iAttachBackupScheduler = attachBackupScheduler.findAttachBackupScheduler(attachmentBackup.getID());

                    if (iAttachBackupScheduler != null)
                    {
                        // With no projects left the backup is deleted and returned; with projects
                        // left null is returned. If the lookup finds no backup, the record taken
                        // from the row is returned although nothing was deleted here.
                        if (iAttachBackupScheduler.getISchedulerProjectsArray() == null || iAttachBackupScheduler.getISchedulerProjectsArray().length == 0)
                        {
                            attachBackupScheduler.deleteFromDatabase(iAttachBackupScheduler);
                        }
                        else
                        {
                            attachmentBackup = null;
                        }
                    }

                    if (attachBackupScheduler != null)
                    {
                        attachBackupScheduler.dispose();
                        attachBackupScheduler = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failed delete is not reported as a removed backup.
            attachmentBackup = null;
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return attachmentBackup;
    }

    /**
     * Find and return 'ISchedulerProject' object by given 'id' number.
     * 
     * @param id
     *          'ISchedulerProject' object 'id' number.
     * @return
     *          Return 'ISchedulerProject' object.
     */
    public ISchedulerProject findSchedulerProject(int id)
    {
        ISchedulerProject iSchedulerProject = null;

        try 
        {
            // Returns null when no row has this ID or the query fails.
            iSchedulerProject = findEntityByCondition(FLD_ID, id);
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return iSchedulerProject;
    }

    /**
     * Set values to the given 'ISchedulerProject' object.
     * 
     * @param iSchedulerProject
     *          'ISchedulerProject' object.
     * @param iAttachBackupScheduler
     *          'IAttachmentBackup' object.
     * @param projectKey
     *          Project Key.
     */
    public void setValues(ISchedulerProject iSchedulerProject, IAttachmentBackup iAttachBackupScheduler, String projectKey)
    {
        // Only assigns values; callers must call save() for them to persist.
        iSchedulerProject.setProjectKey(projectKey);
        iSchedulerProject.setAttachBackupScheduler(iAttachBackupScheduler);
    }

    /**
     * Create and return new 'JSONArray' object.
     * 
     * @param iSchedulerProjectsArray
     *          Array of 'ISchedulerProject' object.
     * @return
     *          Return new 'JSONArray' object.
     */
    public JSONArray newSchedulerProjectsJsonArray(ISchedulerProject[] iSchedulerProjectsArray)
    {
        // A null input gives an empty array; if an element throws, the keys added before it are
        // still returned.
        JSONArray schedulerProjectsJsonArray = new JSONArray();

        try
        {
            if (iSchedulerProjectsArray != null)
            {
                for (ISchedulerProject iSchedulerProject : iSchedulerProjectsArray)
                {
                    // Only the project keys go into the array, in the input array's order.
                    schedulerProjectsJsonArray.put(iSchedulerProject.getProjectKey());
                }
            }
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return schedulerProjectsJsonArray;
    }
}
