/*
 * Manages the backup configuration as a single row. Reads take the first row from
 * getEntitiesArray, and an update creates a row when none exists. The only stored value is the
 * backup directory. Errors are logged, and each method returns null or the entity as far as it
 * got.
 */
package com.valnovia.jira.jax.servlet.db.objects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.db.entities.IAttacBackupConfig;

public class AttachmentBackupConfig extends GeneralEntity<IAttacBackupConfig>
{
    // KEYS
    public static final String KEY_BACKUP_DIRECTORY    = "backupDirectory";

    public AttachmentBackupConfig(ActiveObjects activeObjects) 
    {
        super(IAttacBackupConfig.class, activeObjects);
    }
    
    public IAttacBackupConfig newAttacBackupConfig(String backupDirectory)
    {
        IAttacBackupConfig iAttacBackupConfig = null;
        
        try
        {
            iAttacBackupConfig = newEntity();
            iAttacBackupConfig.setBackupDirectory(backupDirectory);
            iAttacBackupConfig.save();
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        
        return iAttacBackupConfig;
    }
    
    public IAttacBackupConfig updateAttacBackupConfig(String backupDirectory)
    {
        IAttacBackupConfig iAttacBackupConfig = null;
        
        try
        {
            iAttacBackupConfig = getAttacBackupConfig();
            
            // When no row exists, newAttacBackupConfig already sets and saves the directory; the
            // set and save below then repeat this on the same entity.
            if(iAttacBackupConfig == null)
                iAttacBackupConfig = newAttacBackupConfig(backupDirectory);
            
            // If creation failed and returned null, this call throws, and the exception is logged
            // before null is returned.
            iAttacBackupConfig.setBackupDirectory(backupDirectory);
            iAttacBackupConfig.save();
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        
        return iAttacBackupConfig;
    }
    
    public IAttacBackupConfig getAttacBackupConfig()
    {
        IAttacBackupConfig iAttacBackupConfig = null;
        
        try
        {
            IAttacBackupConfig[] iAttacBackupConfigsArray = getEntitiesArray();
            
            // With several rows, the one listed first wins; an empty table gives null.
            if(iAttacBackupConfigsArray != null && iAttacBackupConfigsArray.length > 0)
                iAttacBackupConfig = iAttacBackupConfigsArray[0];
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        
        return iAttacBackupConfig;
    } 
}
