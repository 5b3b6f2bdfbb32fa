/*
 * Sums the compressed sizes of all entries in a zip file, in bytes or in whole megabytes. The
 * megabyte figure is derived from the byte total. A null file gives zero, and so does an
 * exception, which is logged.
 */
package com.valnovia.jira.jax.servlet.utils;

import com.valnovia.jira.jax.servlet.ISLogger;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtility {

	public static long getZipFileCompressedSizeInMB(ZipFile zipFile) {
		long compressedSize = 0L;
		try {
			if (zipFile != null)
				compressedSize = getZipFileCompressedSizeInBytes(zipFile) / 1000000;
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception, null);
		}
		return compressedSize;
	}

	public static long getZipFileCompressedSizeInBytes(ZipFile zipFile) {
		long compressedSize = 0L;
		try {
			if (zipFile != null) {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry zipEntry = entries.nextElement();
					compressedSize += zipEntry.getCompressedSize();
				}
			}
		} catch (Exception exception) {
			ISLogger.getLogger().writeExceptionLog(exception, null);
		}
		return compressedSize;
	}
}
