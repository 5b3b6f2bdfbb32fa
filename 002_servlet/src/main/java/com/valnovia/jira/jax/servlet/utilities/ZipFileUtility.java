/*
 * Collects files and byte arrays under named zip entries in memory and later writes them all to
 * one zip file on disk. Callers create directory entries with addZipDirectory, then add content
 * with addZipFile or addZipBytes. Both go through newZipEntry to register an entry name and
 * through the private addZipFile to file the bytes under that name. zipEntriesList fixes the order
 * entries are written, attachmentBytesMap holds each name's content, and build walks the list
 * writing the mapped bytes. When a name is taken and an attachment is known, the
 * OnDuplicateEntryName callback supplies a replacement name.
 */
package com.valnovia.jira.jax.servlet.utilities;

import com.atlassian.jira.issue.attachment.Attachment;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileUtility {


    /**
     * Maps an entry name to the byte arrays added for it, in adding order; build writes them back
     * to back as that entry's content. Read through getAttachmentBytesMap, which recreates it
     * after dispose.
     */
    private HashMap<String,List<AttachmentData>> attachmentBytesMap = null;

    /**
     * Optional callback that renames an entry whose name is taken; when null, no renaming happens.
     */
    private OnDuplicateEntryName onDuplicateEntryName = null;

    /**
     * Entries in the order build writes them, including directory entries that carry no bytes.
     * Created on first use by getZipEntriesList.
     */
    private List<ZipEntry> zipEntriesList = null;

    private String mainZipFileName = null;

    private String mainZipFileDirectory = null;

   public ZipFileUtility(String mainZipFileDirectory, String mainZipFileName, OnDuplicateEntryName onDuplicateEntryName){

       this.mainZipFileDirectory = mainZipFileDirectory;

       this.mainZipFileName = mainZipFileName;

       setOnDuplicateEntryName(onDuplicateEntryName);
   }


    /**
     * Drops the output location and the collected bytes so the arrays can be freed, while the
     * entry list is kept. Call it after build, since build needs the directory and file name to
     * open the output.
     */
    public void dispose() {

        try {


            mainZipFileDirectory = null;

            mainZipFileName = null;


            if(attachmentBytesMap!=null){

                attachmentBytesMap.clear();

                attachmentBytesMap = null;
            }

        }catch(Exception e){

            ISLogger.getLogger().writeExceptionLog(e,null);
        }



    }

    /**
     * Creates a top-level directory entry, so "docs" becomes "docs/".
     */
    public ZipEntry addZipDirectory(String zipEntryName){

        return addZipDirectory(null,zipEntryName);
    }

    //ADD SIMPLE ENTRY
    public ZipEntry addZipDirectory(ZipEntry zipDirectory, String zipEntryName){

        ZipEntry zipEntry = null;

        try{


            // A null name returns null and registers nothing. The entry is registered with no
            // attachment, so a repeated directory name is never renamed: newZipEntry hands back a
            // new entry of that name without adding it to the list again.
            if(zipEntryName!=null) {

                if(zipDirectory!=null){

                    // Directory names end in "/" so child names can be appended as a
                    // prefix. For example, parent "docs/" plus "img" gives "docs/img/".
                    zipEntryName = zipDirectory.getName().concat(zipEntryName).concat("/");
                }else{

                    zipEntryName = zipEntryName.concat("/");
                }

                zipEntry = newZipEntry(null,zipEntryName);
            }


        }catch(Exception e){

            ISLogger.getLogger().writeExceptionLog(e,null);
        }

        return zipEntry;
    }


    /**
     * Reads the whole file into memory and files it under the directory entry's name plus the file
     * name, so "docs/" and "a.pdf" give "docs/a.pdf". zipEntry and zipFile must be non-null: only
     * IOException is caught here, so a null argument raises to the caller.
     */
    public void addZipFile(Attachment attachment, ZipEntry zipEntry, File zipFile){


        try{

            ZipEntry  attachmentZipEntry = newZipEntry(attachment,zipEntry.getName().concat(zipFile.getName()));

            addZipFile(attachment,attachmentZipEntry, zipFile.getName(), Files.readAllBytes(zipFile.toPath()));

        }catch(IOException e){

            ISLogger.getLogger().writeExceptionLog(e,null);
        }

    }

    public void addZipBytes(Attachment attachment, ZipEntry zipEntry, String zipFileName, byte[] zipFileBytes){


        try{


            // With no directory entry the bytes go to the archive root under zipFileName alone.
            ZipEntry  attachmentZipEntry = newZipEntry(attachment, zipEntry!=null ? zipEntry.getName().concat(zipFileName): zipFileName);

            addZipFile(attachment,attachmentZipEntry, zipFileName, zipFileBytes);


        }catch(Exception e){

            ISLogger.getLogger().writeExceptionLog(e,null);
        }

    }

    /**
     * Returns the entry to use for name and registers it in zipEntriesList when it is new. Names
     * are compared exactly and case-sensitively against every registered entry.
     */
    private ZipEntry newZipEntry(Attachment attachment, String name) {

        ZipEntry zipEntry = new ZipEntry(name);


        try{

            boolean isItDuplicate = false;

            for(int i=0;i< getZipEntriesList().size(); i++){

                String currentZipEntryName  =  getZipEntriesList().get(i).getName();

                if(Utilities.isStringValid(currentZipEntryName) && currentZipEntryName.equals(name)){

                    isItDuplicate = true;
                }
            }


            // Renaming needs both the callback and an attachment. The callback gets the taken name
            // without its extension, path included, plus the extension from the attachment's own
            // filename, so "docs/a.pdf" for attachment "a.pdf" passes "docs/a" and ".pdf". A blank
            // or placeholder result keeps the original name.
            if(isItDuplicate && getOnDuplicateEntryName()!=null && attachment!=null){

                AttachmentNameBuilder attachmentNameBuilder  = getOnDuplicateEntryName().onDuplicateEntryName(attachment, removeAttachmentFileExtension(zipEntry.getName()),getAttachmentFileExtension(attachment.getFilename()));

                String newZipEntryName = attachmentNameBuilder.generateNewName();

                if(!Utilities.isStringValid(newZipEntryName)){

                    newZipEntryName = zipEntry.getName();
                }

                zipEntry = new ZipEntry(newZipEntryName);

                getZipEntriesList().add(zipEntry);

            }else if(!isItDuplicate){

                getZipEntriesList().add(zipEntry);
            }

        }catch(Exception e){

            ISLogger.getLogger().writeExceptionLog(e,null);
        }

        // For a duplicate that could not be renamed, the returned entry is a fresh object with the
        // taken name and is not in the list. The private addZipFile then appends its bytes to that
        // name's list, so build writes both contents one after the other in the single registered
        // entry.
        return zipEntry;

    }


    /**
     * Files zipFileBytes under the entry's name, creating that name's list on first use.
     * zipFileName is stored alongside, but build writes only the bytes. Null bytes or a null entry
     * add nothing.
     */
    @SuppressWarnings("Duplicates")
    private void addZipFile(Attachment attachment, ZipEntry attachmentZipEntry, String zipFileName, byte[] zipFileBytes){

        List<AttachmentData> bytesArrayList = null;

        try{

            if(zipFileBytes!=null && attachmentZipEntry!=null) {

                // Keyed by the entry's final name, so a renamed entry's bytes sit under the new
                // name that build looks up.
                bytesArrayList  = getAttachmentBytesMap().get(attachmentZipEntry.getName());

                if(bytesArrayList==null){

                    bytesArrayList = new ArrayList<AttachmentData>();

                    if (getAttachmentBytesMap().containsKey(attachmentZipEntry.getName())) {


                        if (getOnDuplicateEntryName() != null) {

                            AttachmentNameBuilder attachmentNameBuilder  = getOnDuplicateEntryName().onDuplicateEntryName(attachment, removeAttachmentFileExtension(attachmentZipEntry.getName()),getAttachmentFileExtension(attachment.getFilename()));

                            String newZipEntryName = attachmentNameBuilder.generateNewName();

                            if(!Utilities.isStringValid(newZipEntryName)){

                                newZipEntryName =  attachmentZipEntry.getName();
                            }

                            getAttachmentBytesMap().put(newZipEntryName, bytesArrayList);
                        }

                    } else {

                        getAttachmentBytesMap().put(attachmentZipEntry.getName(), bytesArrayList);
                    }


                }

                // Each call adds one AttachmentData, so two adds under the same name keep both
                // arrays in call order.
                AttachmentData attachmentData = new AttachmentData();

                attachmentData.setAttachmentBytes(zipFileBytes);

                attachmentData.setAttachmentName(zipFileName);

                bytesArrayList.add(attachmentData);
            }

        }catch(Exception e){

            ISLogger.getLogger().writeExceptionLog(e,null);

        }


    }


    /**
     * Writes every registered entry in list order: putNextEntry opens it, its mapped byte arrays
     * are written in sequence, and closeEntry ends it. Directory entries and names with no bytes
     * come out empty. Any failure, including a null stream from createMainZipOutputStream, is
     * logged and ends the build.
     */
    public void build(){

        List<AttachmentData> attachmentsBytesArrayList = null;

        try{

            ZipOutputStream zipOutputStream =  createMainZipOutputStream();

            List<ZipEntry> zipEntriesList = getZipEntriesList();

            if(zipEntriesList!=null) {

               for(ZipEntry zipEntry : zipEntriesList) {

                   zipOutputStream.putNextEntry(zipEntry);

                   attachmentsBytesArrayList = getAttachmentBytesMap().get(zipEntry.getName());


                   if(attachmentsBytesArrayList!=null){

                       for(AttachmentData attachmentData : attachmentsBytesArrayList) {

                           zipOutputStream.write( attachmentData.getAttachmentBytes());
                       }
                   }



                   zipOutputStream.closeEntry();
             }

            }

            zipOutputStream.closeEntry();

            zipOutputStream.close();



        }catch(Exception e){

            ISLogger.getLogger().writeExceptionLog(e,null);
        }

    }

    private ZipOutputStream createMainZipOutputStream() {

        ZipOutputStream zipOutputStream = null;

        try{


            // The path is the directory, the platform separator, then the file name, so "/tmp" and
            // "out.zip" give "/tmp/out.zip" on Unix. On failure null is returned, and build hits
            // it on its first stream call and logs the exception.
            FileOutputStream fileOutputStream   = new FileOutputStream(getMainZipFileDirectory().concat(File.separator).concat(getMainZipFileName()));

            zipOutputStream = new ZipOutputStream( fileOutputStream);



        }catch(Exception e){

            ISLogger.getLogger().writeExceptionLog(e,null);
        }


        return zipOutputStream;

    }


    private List<ZipEntry> getZipEntriesList(){

        if(zipEntriesList==null){

            zipEntriesList = new ArrayList<ZipEntry>();
        }

        return zipEntriesList;
    }

    /**
     * Lazily created so callers never see null; dispose sets the field back to null, and the next
     * call makes an empty map.
     */
    private HashMap<String,List<AttachmentData>> getAttachmentBytesMap()
    {

        if(attachmentBytesMap==null){

            attachmentBytesMap = new  HashMap<String,List<AttachmentData>>();
        }

        return  attachmentBytesMap;
    }

    public  String getMainZipFileDirectory(){

       return mainZipFileDirectory;
    }


    public String getMainZipFileName(){

        return mainZipFileName;
    }


    /**
     * Strips only a lowercase ".zip" ending: "report.zip" gives "report", while "report.ZIP" or
     * "report.tar" come back unchanged.
     */
    public String getMainZipFileNameWithoutExtension(){

        String mainZipFileNameWithoutExtension = getMainZipFileName();

        if(mainZipFileNameWithoutExtension!=null && mainZipFileNameWithoutExtension.endsWith(".zip")){

            mainZipFileNameWithoutExtension = mainZipFileNameWithoutExtension.substring(0,mainZipFileNameWithoutExtension.lastIndexOf("."));
        }

        return mainZipFileNameWithoutExtension;
    }


    public OnDuplicateEntryName getOnDuplicateEntryName() {

        return onDuplicateEntryName;
    }

    private void setOnDuplicateEntryName(OnDuplicateEntryName onDuplicateEntryName) {

        this.onDuplicateEntryName = onDuplicateEntryName;
    }

    private String getAttachmentFileExtension(String attachmentName) {

        String attachmentFileExtension = null;

        if(Utilities.isStringValid(attachmentName)){

            // The result keeps the leading dot; "a.tar.gz" gives ".gz". A name with no dot has the
            // empty extension.
            attachmentFileExtension  = attachmentName.lastIndexOf(".") >= 0 ? attachmentName.substring(attachmentName.lastIndexOf("."),attachmentName.length()) : "";

        }

        // Stays null when isStringValid rejects the name, and that null reaches the callback as
        // the extension.
        return attachmentFileExtension;
    }

    private String removeAttachmentFileExtension(String attachmentName) {

        String attachmentNameWithoutExtension = null;

        if(Utilities.isStringValid(attachmentName)){

            // Cuts at the last dot, so "docs/a.b.pdf" gives "docs/a.b". A name with no dot after its
            // last "/" is kept whole.
            attachmentNameWithoutExtension  = attachmentName.lastIndexOf(".") > attachmentName.lastIndexOf("/") ? attachmentName.substring(0,attachmentName.lastIndexOf(".")) : attachmentName;

        }

        return attachmentNameWithoutExtension;
    }

    /**
     * Callback for a taken entry name. It returns a builder whose generateNewName gives the
     * replacement, and a blank or placeholder result keeps the taken name.
     */
    public interface OnDuplicateEntryName{

        AttachmentNameBuilder onDuplicateEntryName(Attachment attachment, String fileNameWithoutExtension, String fileExtension);
    } ;


    public static abstract class AttachmentNameBuilder{

        public abstract String getSuffix();
        public abstract  String getPrefix();

        /**
         * The new name is the prefix followed by the suffix, so prefix "docs/a_1" and suffix
         * ".pdf" give "docs/a_1.pdf". Neither part may be null, since concat would throw.
         */
        public String generateNewName(){

            return getPrefix().concat(getSuffix());
        }
    }



}
