/*
 * Keeps a process-wide registry of running attachment extractions so that one can be cancelled
 * later. Entries are keyed by the name of each extraction's working folder.
 * addJamAttachmentExtraction records an extraction together with its folder and progress-bar key.
 * stopDownload finds an entry, flags the extraction to stop, deletes its folder and zip on
 * background threads, removes its database record and clears its progress-bar data. The single
 * instance is created lazily, and the public methods that touch the map are synchronized on it.
 */
package com.valnovia.jira.jax.servlet.attachmentDownloaderContainer;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.AttachmentsEntity;
import com.valnovia.jira.jax.servlet.JamAttachmentExtraction;
import com.valnovia.jira.jax.servlet.ProgressBarIndicator;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class AttachmentDownloaderContainer {
    
    /**
     * Created lazily by getDownloadItemHashMap. Keys are folder names as returned by File.getName,
     * such as abc or abc.zip.
     */
    private HashMap<String, DownloadItem> downloadItemHashMap = null;
    private ActiveObjects activeObjects = null;
    /**
     * getAttachmentDownloaderContainerInstance and dispose guard this field with the class lock.
     */
    public static AttachmentDownloaderContainer instance = null;

    public static synchronized AttachmentDownloaderContainer getAttachmentDownloaderContainerInstance(){
        if(instance == null){
            instance = new AttachmentDownloaderContainer();
        }
        return instance;
    }
    /**
     * Drops the singleton, so the next getAttachmentDownloaderContainerInstance call builds a new
     * container with an empty map.
     */
    public void dispose(){
        activeObjects = null;
        synchronized(AttachmentDownloaderContainer.class){
            instance = null;
        }
    }

    /**
     * Disposes every item, which also clears its progress-bar data, then discards the map;
     * getDownloadItemHashMap creates an empty one on next use.
     */
    private void dispose_DownloadItemHashMap(){
        if(downloadItemHashMap != null){
            Iterator<DownloadItem> itr = downloadItemHashMap.values().iterator();
            DownloadItem downloadItem = null;
            while(itr.hasNext()){
                downloadItem = itr.next();
                
                if(downloadItem != null){
                    downloadItem.dispose();
                    downloadItem = null;
                }
            }
            itr = null;
            downloadItem =null;
            downloadItemHashMap.clear();
            downloadItemHashMap = null;
        }
    }
    
    public synchronized void stopDownload(String zipFileNameToStop){
        File attachmentMainZip = null;
        // Accepts the name with or without the .zip suffix. If a stop for "abc" finds no key
        // "abc", the key "abc.zip" is tried instead.
        zipFileNameToStop = getDownloadItemHashMap().containsKey(zipFileNameToStop) ? zipFileNameToStop : zipFileNameToStop.concat(".zip");
        DownloadItem downloadItem = zipFileNameToStop != null && getDownloadItemHashMap().containsKey(zipFileNameToStop) ? getDownloadItemHashMap().get(zipFileNameToStop) : null;
                
        if(downloadItem != null){
            // The entry is removed first, so a repeated stop for the same name finds nothing and
            // does nothing.
            getDownloadItemHashMap().remove(zipFileNameToStop);
            JamAttachmentExtraction jamAttachmentExtraction = downloadItem.getJamAttachmentExtraction();
            // Signals the running extraction to stop before its files are removed.
            jamAttachmentExtraction.setStopExecution(true);
            
            String path = downloadItem.getAttachmentMainFolder().getAbsolutePath();
            final File attachmentMainFolder = new File(path);
            if(attachmentMainFolder.exists()){

                // keep deleting in the background until the folder is gone
                Thread thread = new Thread(new Runnable(){
                    public void run() {
                        // Retries until the folder no longer exists, because a single pass can
                        // leave it behind if a file inside cannot be deleted yet.
                        while(attachmentMainFolder.exists()){
                            delete(attachmentMainFolder);
                        }
                   }
                });
                thread.start();
            }
            String zipFileName = path;
            // The zip sits beside the folder under the same path plus ".zip", for example /tmp/abc
            // becomes /tmp/abc.zip. A path that already ends in ".zip" is the zip itself.
            if(!path.endsWith(".zip")){
                zipFileName = path + ".zip";
            }
            attachmentMainZip = new File(zipFileName);
            if(attachmentMainZip.exists()){
                final File zipToDelete = attachmentMainZip;
                // The zip is deleted on its own thread, with the same retry loop.
                Thread thread = new Thread(new Runnable(){
                    public void run() {
                        while(zipToDelete.exists()){
                            zipToDelete.delete();
                        }
                   }
                });
                thread.start();
            }
            
            AttachmentsEntity attachmentsEntity = new AttachmentsEntity(getActiveObjects());
            // attachmentMainZip is assigned on every path through this block, and only its file
            // name, such as abc.zip, is passed on.
            attachmentsEntity.deleteFromDatabaseAndServer(attachmentMainZip.getName());
            attachmentsEntity.dispose();
            attachmentsEntity = null;
            
            // Disposing the item also removes the progress-bar entry stored under its key.
            downloadItem.dispose();
            downloadItem = null;
        }
    }
    
    /**
     * Deletes a folder tree. Entries ending in .zip or .rar are deleted directly, other
     * directories are recursed into and other files are deleted. The folder itself is deleted
     * last, and the result is true only if that final delete succeeds. For a plain file listFiles
     * returns null, so only the file itself is deleted.
     */
    private boolean delete(File file) {
        if(file.exists()){
            File[] files = file.listFiles();
            if (files != null) {
                for(int i = 0; i < files.length; i++) {
                    File currentFile = files[i];
                    if(currentFile != null) {                    
                        if(!currentFile.getName().endsWith(".zip") && !currentFile.getName().endsWith(".rar")){
                            if(currentFile.isDirectory()) {
                                delete(currentFile);
                            } else {
                                    currentFile.delete();
                            }
                        }else{
                                currentFile.delete();
                        }
                    }
                }
            }
        }
        
        return file.delete();
    }
    
    private HashMap<String, DownloadItem> getDownloadItemHashMap(){
        if(downloadItemHashMap == null){
            downloadItemHashMap = new HashMap<String, DownloadItem>();
        }
        return downloadItemHashMap;
    }
   
    /**
     * Counts the extractions that have been added and not yet stopped.
     */
    public synchronized int getNumberOfExtractions(){
        return getDownloadItemHashMap().size();
    }

    private ActiveObjects getActiveObjects() {
        return activeObjects;
    }
    
    /**
     * Each call replaces the stored ActiveObjects handle, which stopDownload later uses. Adding a
     * folder name that is already present replaces the earlier entry.
     */
    public synchronized void addJamAttachmentExtraction(JamAttachmentExtraction jamAttachmentExtraction, ActiveObjects activeObjects, File attachmentMainFolder, String progressBarKey){
        this.activeObjects = activeObjects;
        getDownloadItemHashMap().put(
                attachmentMainFolder.getName(), 
                new DownloadItem(jamAttachmentExtraction, attachmentMainFolder, progressBarKey)
        );
    }
    
    /**
     * Holds what stopDownload needs for one extraction: its stop handle, the folder to delete and
     * the progress-bar key to clear.
     */
    private class DownloadItem{
        private JamAttachmentExtraction jamAttachmentExtraction = null;
        private File attachmentMainFolder = null;
        private String progressBarKey = null;
        public DownloadItem (JamAttachmentExtraction jamAttachmentExtraction, File attachmentMainFolder, String progressBarKey){
            this.attachmentMainFolder = attachmentMainFolder;
            this.jamAttachmentExtraction = jamAttachmentExtraction;
            this.progressBarKey = progressBarKey;
        }
        
        /**
         * Clears the progress-bar data for this item's key; the extraction reference is kept.
         */
        public void dispose(){
            attachmentMainFolder = null;
            ProgressBarIndicator.getProgressBarIndicatorInstance().removeIndicatorData(getProgressBarKey());
            progressBarKey = null;
        }

        public File getAttachmentMainFolder() {
            return attachmentMainFolder;
        }

        public JamAttachmentExtraction getJamAttachmentExtraction() {
            return jamAttachmentExtraction;
        }

        public String getProgressBarKey() {
            return progressBarKey;
        }
        
        
    }
}
