/*
 * Builds a zip of categorized attachments in memory and sends it as a file download.
 * ProjectCategories is walked category by category, then issue key by issue key. Each attachment's
 * bytes are read, and repeated file names within one issue and category are renamed through
 * AttachmentsDirectoryStructure. Each collected attachment becomes one entry at
 * category/issue/file. The archive is then closed, the response headers are set, and the whole
 * byte array is written at once. Failures are logged rather than thrown, so a caller of download
 * gets no error signal.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments;

import com.atlassian.jira.issue.attachment.Attachment;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments.attachmentsDownloadStructure.CategoryIssues;
import com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments.attachmentsDownloadStructure.IssueAttachments;
import com.valnovia.jira.jax.servlet.attachmentCategory.downloadAttachments.attachmentsDownloadStructure.ProjectCategories;
import com.valnovia.jira.jax.servlet.extractAttachment.AttachmentsDirectoryStructure;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

public class DownloadAttachmentsPreActions {
	public void download(HttpServletResponse response, ProjectCategories projectCategories, String zipFileName){
		try{
			long totalCompressedSize = 0;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
			// Every attachment's bytes are gathered in memory before the zip starts, and the zip
			// itself is also built in memory.
			List<AttachmentDataContainer> attachmentDataContainers = getAttachmentDataContainerToDownload(projectCategories);
			if(attachmentDataContainers != null)
				for(AttachmentDataContainer attachmentDataContainer : attachmentDataContainers){
					//Attachment name in zip file:[category_folder]/[issue_key]/[attachment_name]
					totalCompressedSize += addToZip(zipOutputStream, attachmentDataContainer.getAttachmentBytesArray(), attachmentDataContainer.getCategoryName() + "/" + attachmentDataContainer.getIssueKey() + "/" + attachmentDataContainer.getAttachmentFileName());
				}
			
			// Closing writes the zip's central directory, and the buffer holds a readable archive
			// only after this.
			zipOutputStream.close();
			// Headers go before the body, because they must be set before writing or flushing
			// commits the response.
			prepareResponseForStreamDownload(response, zipFileName, totalCompressedSize);
			response.getOutputStream().write(byteArrayOutputStream.toByteArray());
			response.flushBuffer();

			byteArrayOutputStream.close();
		} catch(Exception ex){
			ISLogger.getLogger().writeExceptionLog(ex);
		}
	}
	
	/**
	 * A second entry with the same path throws a ZipException, which is logged here, and that
	 * attachment is left out. Repeated file names of one issue in one category are numbered before
	 * they get here.
	 */
	private long addToZip(ZipOutputStream zipOutputStream, byte[] attachmentBytesArray, String zipFilePath){
		ZipEntry zipEntry = new ZipEntry(zipFilePath);
		
		try {
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.write(attachmentBytesArray);
			zipOutputStream.closeEntry();
		} catch (Exception ex) {
			ISLogger.getLogger().writeExceptionLog(ex);
		}
		
		// ZipOutputStream records the compressed size when closeEntry ends the entry. If an
		// earlier step failed, the size is still -1, and that -1 is added to the total.
		return zipEntry.getCompressedSize();
	}
	
	public static void prepareResponseForStreamDownload(HttpServletResponse response, String fileName, long fileLength){
        if (response != null) {
        	response.setHeader("Content-Description", "File Transfer");
        	response.setHeader("Content-Type", "application/zip");
        	response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
        }
    }
	
	private List<AttachmentDataContainer> getAttachmentDataContainerToDownload(ProjectCategories projectCategories){
		List<AttachmentDataContainer> attachmentDataContainers = new ArrayList<AttachmentDataContainer>();
		
		try{
			// A null ProjectCategories gives an empty list.
			Iterator<CategoryIssues> categoryIssuesIterator = (projectCategories != null) ? projectCategories.getCategoryIssuesIterator() :
				null;
			if(categoryIssuesIterator != null){
				while(categoryIssuesIterator.hasNext()){
					CategoryIssues categoryIssues = categoryIssuesIterator.next();
					String categoryName = categoryIssues.getCategoryName();
					// Counts each issue's file names in this category, so a repeat gets the backup's numbered name.
					Map<String, Integer> namesCount = new HashMap<String, Integer>();
					
					Iterator<IssueAttachments> issueAttachmentsIterator = categoryIssues.getAttachmentsIterator();
					while(issueAttachmentsIterator.hasNext()){
						IssueAttachments issueAttachments = issueAttachmentsIterator.next();
						
						Iterator<String> issuesKeyIterator = issueAttachments.getIssueKeysIterator();
						while(issuesKeyIterator.hasNext()){
							String issueKey = issuesKeyIterator.next();
							
							Iterator<Attachment> attachmentsIterator = issueAttachments.getAttachmentsIterator(issueKey);
							while(attachmentsIterator.hasNext()){
								Attachment attachment = attachmentsIterator.next();
								byte[] attachmentBytesArray = JamUtils.attachmentToByteArray(attachment);
								// merge returns the new count, so repeats is how many times this
								// issue's file name was already seen in this category. Three files
								// named a.txt on one issue give 0, 1 and 2: the first keeps its
								// name, and the others go to buildAttachmentName with 1 and 2. The
								// key includes the issue key, so the same name on different issues
								// is counted separately.
								int repeats = namesCount.merge(issueKey + "/" + attachment.getFilename(), 1, Integer::sum) - 1;
								
								AttachmentDataContainer attachmentDataContainer = new AttachmentDataContainer();
								attachmentDataContainer.setAttachmentBytesArray(attachmentBytesArray);
								attachmentDataContainer.setAttachmentFileName(repeats == 0 ? attachment.getFilename() : AttachmentsDirectoryStructure.buildAttachmentName(attachment.getFilename(), repeats));
								attachmentDataContainer.setCategoryName(categoryName);
								attachmentDataContainer.setIssueKey(issueKey);
								attachmentDataContainers.add(attachmentDataContainer);
							}
						}
					}
				}
			}
		} catch(Exception ex){
			// An exception stops the walk, and the attachments gathered so far are still returned
			// and zipped.
			ISLogger.getLogger().writeExceptionLog(ex);
		}
		
		return attachmentDataContainers;
	}
}
