/*
 * Builds zip archives of a directory while a backup stays marked active in the global plugin
 * settings. getAllFiles collects the tree into a list, writeZipFile writes that list into a
 * sibling file named after the directory plus ".zip" through addToZip, and both stop early as soon
 * as hasValueZip no longer finds currentDate in the stored active-backups value. The same
 * PluginSettingsFactory and currentDate must be passed to both so that one backup is checked
 * throughout.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipDirectory {

    /**
     * The list is filled depth-first, with each directory added before its contents; a path that
     * is not a directory makes listFiles return null, and the resulting exception is logged.
     */
    public static void getAllFiles(File dir, List<File> fileList, PluginSettingsFactory pluginSettingsFactory, String currentDate) {

        try {

            File[] files = dir.listFiles();

            for (File file : files) {

                // The settings check runs before every entry, so a backup removed from the active
                // set stops the walk at the next file.
                if (! hasValueZip(currentDate, pluginSettingsFactory)) {

                    break;
                }

                fileList.add(file);

                if(file.isDirectory()) {
                    getAllFiles(file, fileList, pluginSettingsFactory, currentDate);
                }
            }
        } catch (Exception e) {

            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Returns the sum of the compressed sizes of the entries written; directories in the list are
     * skipped because their files are already listed on their own.
     */
    public static long writeZipFile(File directoryToZip, List<File> fileList, PluginSettingsFactory pluginSettingsFactory, String currentDate) {

        long fileSize = 0l;

        try {

            // For a directory "/data/bk" the archive is written to "/data/bk.zip", next to the
            // directory and so outside the tree being zipped.
            FileOutputStream fos = new FileOutputStream(directoryToZip + ".zip");
            ZipOutputStream zos = new ZipOutputStream(fos);

            for (File file : fileList) {

                if (! hasValueZip(currentDate, pluginSettingsFactory)) {

                    break;
                }

                if (! file.isDirectory()) { // we only zip files, not directories
                    fileSize += addToZip(directoryToZip, file, zos);
                }
            }

            zos.close();

            fos.flush();
            fos.close();
        } catch ( FileNotFoundException e) {

            ISLogger.getLogger().writeExceptionLog(e, null);
        } catch ( IOException e) {

            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return fileSize;
    }

    public static long addToZip(File directoryToZip, File file, ZipOutputStream zos) throws FileNotFoundException, IOException {

        ZipEntry zipEntry = null;

        try {

            FileInputStream fis = new FileInputStream(file);

            // The entry name is the file's path relative to the zipped directory:
            // "/data/bk/a/x.txt" under "/data/bk" gives "a/x.txt", since the extra 1 skips the
            // separator.
            String zipFilePath = file.getCanonicalPath().substring(directoryToZip.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
            zipEntry = new ZipEntry(zipFilePath);

            zos.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;

            // read returns -1 at end of stream, which ends the loop; a 0-byte read just writes
            // nothing.
            while((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }

            zos.closeEntry();
            fis.close();
        } catch (Exception e) {

            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        // Returns -1 when the entry was never created.
        return (zipEntry != null ? zipEntry.getCompressedSize() : -1l);
    }

    public static boolean hasValueZip(String value, PluginSettingsFactory pluginSettingsFactory) {

        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        String PLUGIN_STORAGE_KEY = "com.valnovia.jira.jax.servlet.JAM";

        // The test is a substring match on the stored value's string form, so currentDate also
        // matches when it appears inside a longer stored token; a missing setting makes toString
        // throw.
        return pluginSettings.get(PLUGIN_STORAGE_KEY + ".activeBackups").toString().contains(value);
    }
}
