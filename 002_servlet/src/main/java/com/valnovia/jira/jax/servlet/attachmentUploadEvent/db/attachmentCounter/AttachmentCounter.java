/*
 * Caches, per issue key, an issue's attachment count and total attachment size in one
 * ActiveObjects row, so uploads can be checked against a project's maximum. Rows are created
 * lazily: the getters that take live figures seed a missing row from them, and
 * incrementAttachmentCounter creates one on first upload. The update and decrement methods only
 * change an existing row. Most methods are synchronized on the instance and log exceptions through
 * ISLogger instead of throwing.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.IAttachProConfig;

import java.util.Collection;
import java.util.Iterator;

public class AttachmentCounter extends GeneralEntity<IAttachmentCounter> {

	public static final String FLD_ISSUE_KEY = "ISSUE_KEY";

	public AttachmentCounter(ActiveObjects ao) {
		super(IAttachmentCounter.class, ao);
	}
	
	/**
	 * Returns a row only when exactly one row matches the issue key; no match and duplicate
	 * matches both give null, so callers then act as if the issue has no counter.
	 */
	public synchronized IAttachmentCounter findAttachmentCounter(String issueKey) {
		Condition condCounter = new Condition();
		condCounter.addCondition(FLD_ISSUE_KEY, issueKey);
		IAttachmentCounter[] attachCounterArray = getEntitiesArrayWithConditions(OP_EQUAL, condCounter, null);
		if (attachCounterArray != null && attachCounterArray.length == 1)
			return attachCounterArray[0];
		return null;
	}// End findAttachmentCounter(...)
	
	
	/**
	 * A live count of -1 means unknown: a stored count is returned if present, otherwise -1, and
	 * no row is created.
	 */
	public synchronized int getAttachmentsCount(String issueKey) {
		return getAttachmentsCount(issueKey, -1);
	}
	
	/**
	 * An existing row's stored count wins; otherwise a row is seeded with the live count and size
	 * 0, and the live count is returned. For example, with no row and 3 live attachments, a row
	 * (3, 0) is saved and 3 is returned.
	 */
	public synchronized int getAttachmentsCount(String issueKey, int currentIssueAttachmentsCount) {
		int attachCount = currentIssueAttachmentsCount;
		try {
			IAttachmentCounter counter = findAttachmentCounter(issueKey);
			if (counter != null) {
				attachCount = counter.getAttachmentsCount();
			}else if( currentIssueAttachmentsCount != -1){
				newAttachmentCounter(issueKey, currentIssueAttachmentsCount, 0);
			} 
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return attachCount;
		
	}// End getAttachmentsCount(...)
	
	/**
	 * Read-only: returns 0 when there is no row or the lookup fails, and never creates a row.
	 */
	public synchronized long getAttachmentsSize(String issueKey) {
		long attachSize = 0;
		try {
			IAttachmentCounter counter = findAttachmentCounter(issueKey);
			if (counter != null) {
				attachSize = counter.getAttachmentsSize();
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return attachSize;		
	}// End getAttachmentsSize(...)

	public synchronized long getAttachmentsSize(String issueKey, int currentIssueAttachmentsCount, long currentIssueFileSize) {
		// This lookup sits before the try block, so an exception from it reaches the caller
		// instead of being logged.
		IAttachmentCounter counter = findAttachmentCounter(issueKey);
		long attachSize = currentIssueFileSize;
		try {
			if (counter != null) {
				attachSize = counter.getAttachmentsSize();
			} else {
				newAttachmentCounter(issueKey, currentIssueAttachmentsCount, currentIssueFileSize);
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return attachSize;
	}// End getAttachmentsSize(...)

	/**
	 * An existing row always gains exactly 1 in count and attachmentSize in size, whatever
	 * attachmentCount is. With no row, attachmentCount is treated as the count before this upload;
	 * for example, 2 and a 500-byte file give a new row (3, 500).
	 */
	public synchronized void incrementAttachmentCounter(String issueKey, int attachmentCount, long attachmentSize) {
		try {
			IAttachmentCounter counter = findAttachmentCounter(issueKey);
			if (counter != null) {
				counter.setAttachmentsCount(counter.getAttachmentsCount() + 1);
				counter.setAttachmentsSize(counter.getAttachmentsSize() + attachmentSize);
				counter.save();
			} else {
				counter = newAttachmentCounter(issueKey, attachmentCount + 1, attachmentSize);
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	
	/**
	 * Changes the row only when the stored count is above the live count passed in. It removes one
	 * attachment and fileSize from the stored figures and clamps both at 0. For example, stored
	 * (4, 1000) with live count 3 and fileSize 300 becomes (3, 700). A live count of 4 leaves the
	 * row unchanged.
	 */
	public void decrementAttachmentCounter(String issueKey, IAttachProConfig attachConfig, int currentIssueAttachmentsCount, long fileSize) {
		try {
			IAttachmentCounter counter = findAttachmentCounter(issueKey);
			if (counter != null && currentIssueAttachmentsCount < counter.getAttachmentsCount()) {
				// Decrement attachments counter in the database
				int newAttachmentCount = counter.getAttachmentsCount() - 1;
				if (newAttachmentCount < 0) {
					newAttachmentCount = 0;
				}
				counter.setAttachmentsCount(newAttachmentCount);
				
				// Decrement attachments file size in the database
				long newAttachmentSize = counter.getAttachmentsSize() - fileSize;
				if (newAttachmentSize < 0) {
					newAttachmentSize = 0l;
				}
				counter.setAttachmentsSize(newAttachmentSize);
				counter.save();
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}// End decrementAttachmentCounter(...)

	/**
	 * Only overwrites an existing row, so neither this nor updateAttachmentSize can create a
	 * counter.
	 */
	public synchronized void updateAttachmentCounter(String issueKey, int currentAttachCount) {
		try {
			IAttachmentCounter counter = findAttachmentCounter(issueKey);

			if (counter != null) {
				counter.setAttachmentsCount(currentAttachCount);
				counter.save();
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

	}// End updateAttachmentCounter(...)

	public synchronized void updateAttachmentSize(String issueKey, long currentAttachSize) {
		try {
			IAttachmentCounter counter = findAttachmentCounter(issueKey);

			if (counter != null) {
				counter.setAttachmentsSize(currentAttachSize);
				counter.save();
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

	}// End updateAttachmentSize(...)
	
	/**
	 * Allows the upload when the effective count is below the project maximum; this may seed a row
	 * as a side effect. A null issue allows it, and any exception, such as a null attachConfig,
	 * blocks it. With a maximum of 5, a count of 4 allows the upload and 5 blocks it.
	 */
	public boolean canDoFilter(Issue currentIssue, IAttachProConfig attachConfig){
		boolean canFilter = false;
		try {
			if(currentIssue != null){
				int attachmentCount = getAttachmentsCount(currentIssue.getKey(), currentIssue.getAttachments().size());
				if (currentIssue != null && attachmentCount < attachConfig.getMaxNumberOfAttachment()){
					canFilter = true;
				}else{
					// Disallow event of uploading an attachment
					canFilter = false;
				}
			}else{
				canFilter = true;
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return canFilter;
	}
	
	/**
	 * Repairs an existing row that stores 0 while the issue really has attachments; for example,
	 * stored 0 and live 2 sets the count to 2. A missing row is already seeded by the lookup, and
	 * the size is untouched.
	 */
	public synchronized void needUpdate(String issueKey, int currentIssueAttachmentsCount){
		try {
			int attachmentCount = getAttachmentsCount(issueKey, currentIssueAttachmentsCount);
			if(currentIssueAttachmentsCount > 0 && attachmentCount == 0){
				updateAttachmentCounter(issueKey, currentIssueAttachmentsCount);
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}// End needUpdate(...)
	

	
	private IAttachmentCounter newAttachmentCounter(String issueKey, int attachmentCount, long attachmentSize){
		IAttachmentCounter attachmentCounter = newEntity();
		try {
			attachmentCounter.setIssueKey(issueKey);
			attachmentCounter.setAttachmentsCount(attachmentCount);
			attachmentCounter.setAttachmentsSize(attachmentSize);
			attachmentCounter.save();	
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return attachmentCounter;
	}
	
	/**
	 * Sums the file sizes of the issue's current attachments, skipping null entries; it reads the
	 * issue directly and never touches counter rows.
	 */
	public long getTotalIssueAttachmentsSize(Issue currentIssue) {
		long issueAttachFileSize = 0;
		try {
			if (currentIssue != null) {
				Collection<Attachment> attachments = currentIssue.getAttachments();
				if (attachments != null) {
					Iterator<Attachment> attIter = attachments.iterator();
					if (attIter != null) {
						Attachment tempAttachment = null;
						while (attIter.hasNext()) {
							tempAttachment = attIter.next();
							if (tempAttachment != null) {
								issueAttachFileSize += tempAttachment.getFilesize();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return issueAttachFileSize;
	}// End getTotalIssueAttachmentsSize(...)	
}
