/*
 * Gathers, for a list of projects, the attachments to export along with their bytes, output names
 * and optional category names. buildStructure takes each project's issues from the JQL results
 * when these are given, and otherwise from all of the project's issues. It keeps an attachment
 * only if it passes the download filter and, when grouping by category, matches a selected
 * category ID. The filter, the category check and the category name all read category records
 * through the ActiveObjects given to the constructor. setGroupByCategory and setSelectedCategories
 * must be called before buildStructure, which reads both. Most failures are logged and turned into
 * false, null or an empty string rather than thrown.
 */
package com.valnovia.jira.jax.servlet.extractAttachment;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentConfigManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.IOUtil;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JiraUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.filter.AttachmentDownloadFilterChecker;
import com.valnovia.jira.jax.servlet.jqlFunctions.JQLQueryResults;
import com.valnovia.jira.jax.servlet.servlet.attachmentFilter.AttachmentDownloadFilterContainer;
import com.valnovia.jira.jax.servlet.utils.IssueUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttachmentsDirectoryStructure {

	/**
	 * When null, no download filter is applied and every non-null attachment passes.
	 */
	private AttachmentDownloadFilterContainer attachmentDownloadFilterContainer = null;
	/**
	 * Category IDs as strings, compared without regard to case against each category's numeric ID.
	 */
	private String[] selectedCategories = null;
	/**
	 * When null, every issue of each project is scanned instead of only the query's matches.
	 */
	private JQLQueryResults queryResults;
	/**
	 * Used to open the category lookups and the filter checker on each call.
	 */
	private ActiveObjects activeObjects;
	private boolean groupByCategory = false;

	/**
	 * Grouping is off and no categories are selected until the setters are called.
	 */
	public AttachmentsDirectoryStructure(JQLQueryResults queryResults,
			AttachmentDownloadFilterContainer attachmentDownloadFilterContainer,
			ActiveObjects activeObjects) {
		this.attachmentDownloadFilterContainer = attachmentDownloadFilterContainer;
		this.activeObjects = activeObjects;
		this.queryResults = queryResults;
		
	}
	
	/**
	 * Looks up the category record by project ID, issue ID and attachment ID through a lookup
	 * object opened for this call and disposed right after. Returns null for a null attachment,
	 * for a missing record, or when the lookup throws.
	 */
	private ICategorizedAttach getCategorizedAttach(Attachment attachment) {
		ICategorizedAttach iCategorizedAttach = null;
		try {
			if (attachment != null) {
				Issue issue = attachment.getIssue();
				CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());
				iCategorizedAttach = categorizedAttachments.findCategorizedAttachmentBy(
						issue.getProjectId(), issue.getId(), attachment.getId());
				categorizedAttachments.dispose();
				categorizedAttachments = null;
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return iCategorizedAttach;
	}
	
	/**
	 * Uses the category name from the attachment's record, and falls back to "Uncategorized" when
	 * there is no record or the record has no category.
	 */
	private void addCategoryAttachmentStructureContainer(
			AttachmentStructureContainer attachmentStructureContainer,
			Attachment attachment) {
		try {
			ICategorizedAttach iCategorizedAttach = getCategorizedAttach(attachment);
			if (iCategorizedAttach != null) {
				if (iCategorizedAttach.getAttachmentCategory() != null) {
					attachmentStructureContainer.setCategoryName(iCategorizedAttach.getAttachmentCategory().getCategoryName());
				} else {
					attachmentStructureContainer.setCategoryName("Uncategorized");
				}
			} else {
				attachmentStructureContainer.setCategoryName("Uncategorized");
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
	}
	
	/**
	 * Returns true on the first case-insensitive match. If no categories were selected, the loop
	 * throws on the null array, the error is logged, and the result is false.
	 */
	private boolean isSelectedCategoryValid(String attachmentCategoryId) {
		boolean isSelectedCategoryValid = false;
		try {
			for (String selectedCategory : getSelectedCategories()) {
				if (selectedCategory.equalsIgnoreCase(attachmentCategoryId)) {
					isSelectedCategoryValid = true;
					break;
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return isSelectedCategoryValid;
	}
	
	/**
	 * Attachments without a category record, or whose record has no category, are checked against
	 * their project's uncategorized category ID, so selecting that category includes them.
	 */
	private boolean isValidToAddBySelectedGroup(Attachment attachment) {
		boolean isValidToAddBySelectedGroup = false;
		try {
			// A null attachment is rejected only while grouping is on; with grouping off the
			// else-if accepts everything.
			if (isGroupByCategory() && attachment != null) {
				ICategorizedAttach iCategorizedAttach = getCategorizedAttach(attachment);
				if (iCategorizedAttach != null && iCategorizedAttach.getAttachmentCategory() != null) {
					IAttachmentCategory iAttachmentCategory = iCategorizedAttach.getAttachmentCategory();
					// The ID is turned into text before the comparison, so category 7 matches a
					// selection of "7".
					isValidToAddBySelectedGroup = isSelectedCategoryValid(String.valueOf(iAttachmentCategory.getID()));
				} else {					
					// The issue is fetched again by ID to reach its project key, which selects
					// that project's uncategorized category.
					Issue issue = IssueUtils.getIssueById(attachment.getIssueId());
					AttachmentCategory attachmentCategory = new AttachmentCategory(getActiveObjects());
					IAttachmentCategory iAttachmentCategory = attachmentCategory.getUncategorizedAttachmentCategory(issue.getProjectObject().getKey());
					attachmentCategory.dispose();
					attachmentCategory = null;
					isValidToAddBySelectedGroup = isSelectedCategoryValid(String.valueOf(iAttachmentCategory.getID()));
				}
			} else if (!isGroupByCategory()) {
				isValidToAddBySelectedGroup = true;
			}			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return isValidToAddBySelectedGroup;
	}

	/**
	 * Returns the containers ordered by project, then issue, then attachment. Projects with a null
	 * issue list and null issues are skipped. An exception at any point discards all results and
	 * returns null.
	 */
	public List<AttachmentStructureContainer> buildStructure(List<Project> projectsList) {
		try {
			Project currentProject = null;
			List<AttachmentStructureContainer> attachmentStructureContainers = new ArrayList<AttachmentStructureContainer>();
			AttachmentStructureContainer attachmentStructureContainer = null;
			Attachment currentAttachment = null;
			byte[] currentAttachmentByteArray = null;
			Issue currentIssue = null;
			List<Issue> issueObjectsPerProject;
			List<Attachment> attachmentsList;
			for (int projectIndex = 0; projectIndex < projectsList.size(); projectIndex++) {
				currentProject = projectsList.get(projectIndex);
				issueObjectsPerProject = newIssuesListForProject(currentProject);
				if (issueObjectsPerProject != null) {
					for (int issueIndex = 0; issueIndex < issueObjectsPerProject.size(); issueIndex++) {
						currentIssue = issueObjectsPerProject.get(issueIndex);
						if (currentIssue != null) {
							// Keyed by exact file name within the issue's own folder, so only repeats
							// on the same issue are renamed. The value stays null after the first
							// occurrence and becomes the list of renamed IDs from the second on.
							HashMap<String, List<Long>> attachmentsNameIdsMap = new HashMap<String, List<Long>>();
							attachmentsList = ComponentAccessor.getAttachmentManager().getAttachments(currentIssue);
							if (attachmentsList != null) {
								for (int attachmentIndex = 0; attachmentIndex < attachmentsList.size(); attachmentIndex++) {
									currentAttachment = attachmentsList.get(attachmentIndex);
									if (isAttachmentValidForDownloadUsingFilter(currentAttachment) 
											&& isValidToAddBySelectedGroup(currentAttachment)) {
										// Bytes are read before the container is built. Empty or
										// unreadable attachments are still added, with null bytes.
										currentAttachmentByteArray = attachmentToByteArray(currentAttachment);
										attachmentStructureContainer = new AttachmentStructureContainer();
										attachmentStructureContainer.setAttachment(currentAttachment);
										attachmentStructureContainer.setAttachmentByteArray(currentAttachmentByteArray);
										// Without grouping the category name stays null.
										if (isGroupByCategory()) {
											addCategoryAttachmentStructureContainer(attachmentStructureContainer, currentAttachment);
										}
										/* Handle attachments with duplicate file names */
										if (attachmentsNameIdsMap.containsKey(currentAttachment.getFilename())) {
											List<Long> attachmentsIdsList = attachmentsNameIdsMap.get(currentAttachment.getFilename());
											if (attachmentsIdsList == null) {
												attachmentsIdsList = new ArrayList<Long>();
												attachmentsNameIdsMap.put(currentAttachment.getFilename(), attachmentsIdsList);
											}
											int numberOfDuplicateAttachments = attachmentsIdsList.size()+1;
											String newAttachmentName = buildAttachmentName(currentAttachment.getFilename(), numberOfDuplicateAttachments);
											attachmentStructureContainer.setAttachmentName(newAttachmentName);
											attachmentsIdsList.add(currentAttachment.getId());
										} else {
											attachmentsNameIdsMap.put(currentAttachment.getFilename(), null);
											attachmentStructureContainer.setAttachmentName(currentAttachment.getFilename());
										}
										attachmentStructureContainers.add(attachmentStructureContainer);
									}
								}
							}
						}
					}
				}
			}
			return attachmentStructureContainers;
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return null;
	}
	
	/**
	 * Inserts the number before the last dot: "archive.tar.gz" with 2 gives "archive.tar-2.gz",
	 * and "README" gives "README-2". Returns an empty string for a null name or on error.
	 */
	public static String buildAttachmentName(String attachmentName, int numberOfDuplicateAttachments) {
		String newAttachmentName = "";
		try {
			if (attachmentName != null) {
				// Only the last dot counts, so ".bashrc" with 2 gives "-2.bashrc" and "file."
				// gives "file-2.".
				if (attachmentName.contains(".")) {
					String attachmentFormat = attachmentName.substring((attachmentName.lastIndexOf(".")+1));
					String attachmentNameWithoutFormat = attachmentName.substring(0,attachmentName.lastIndexOf("."));
					newAttachmentName = attachmentNameWithoutFormat.concat("-").concat(String.valueOf(numberOfDuplicateAttachments)).concat(".").concat(attachmentFormat);
				} else {
					newAttachmentName = attachmentName.concat("-").concat(String.valueOf(numberOfDuplicateAttachments));
				}
			}			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return newAttachmentName;
	}
	
	/**
	 * With JQL results, only the query's issues for this project key are returned; otherwise every
	 * issue ID of the project is loaded. Returns null on error, and buildStructure then skips the
	 * project.
	 */
	private List<Issue> newIssuesListForProject(Project project) {
		List<Issue> issueObjectsPerProject = null;
		try {
			if (getJQLQueryResults() != null) {
				issueObjectsPerProject = getJQLQueryResults().getIssuesByProjectKey(project.getKey());
			}
			else {
				issueObjectsPerProject = ComponentAccessor
						.getIssueManager()
						.getIssueObjects(ComponentAccessor.getIssueManager().getIssueIdsForProject(project.getId()));
			}			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return issueObjectsPerProject;
	}	
	
	/**
	 * Applies the filter's category, type and size checks in that order, and each check runs only
	 * if the one before it passed. A null attachment gives false; with no filter container, any
	 * other attachment gives true. A new checker is built for each attachment.
	 */
	private boolean isAttachmentValidForDownloadUsingFilter(Attachment currentAttachment) {
		boolean isAttachmentValidForDownloadUsingFilter = false;
		try {
			if (currentAttachment != null) {
				if (getAttachmentDownloadFilterContainer() != null) {
					AttachmentDownloadFilterChecker attachmentDownloadFilterChecker = new AttachmentDownloadFilterChecker(getAttachmentDownloadFilterContainer(), getActiveObjects());
					if (attachmentDownloadFilterChecker.isAttachmentCategoryValid(currentAttachment)) {
						isAttachmentValidForDownloadUsingFilter = true;
					}
					if (isAttachmentValidForDownloadUsingFilter) {
						isAttachmentValidForDownloadUsingFilter = attachmentDownloadFilterChecker.isAttachmentTypeValid(currentAttachment);
					}
					if (isAttachmentValidForDownloadUsingFilter) {
						isAttachmentValidForDownloadUsingFilter = attachmentDownloadFilterChecker.isAttachmentSizeValid(currentAttachment);
					}
				} else {
					isAttachmentValidForDownloadUsingFilter = true;
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return isAttachmentValidForDownloadUsingFilter;
	}	
	
	private byte[] attachmentToByteArray(Attachment attachment) {
		byte[] attachmentBytesArray = null;
		try {
			// Zero-size attachments are never read, so their containers carry null bytes.
			if (attachment != null && attachment.getFilesize() > 0) {
				// Takes the major number from the Jira version string, so "8.20.1" gives 8 and
				// "9.4.0" gives 9.
				int jiraVersion = Integer.parseInt(JiraUtils.getJiraVersionNumber().split("\\.")[0]);
				File attachmentFile = null;
				// Up to version 8 the existence check uses the attachment's own file; later
				// versions check the temporary attachment directory instead. In both cases the
				// content is then streamed through the attachment manager.
				if (jiraVersion <= 8) {
					attachmentFile = AttachmentUtils.getAttachmentFile(attachment);
				} else {
					AttachmentConfigManager attachmentConfigManager = ComponentAccessor.getComponent(AttachmentConfigManager.class);
					attachmentFile = attachmentConfigManager.getTemporaryAttachmentDirectory();
				}
				if (attachmentFile != null && attachmentFile.exists() && attachment != null) {
					attachmentBytesArray  = ComponentAccessor.getAttachmentManager().streamAttachmentContent(
						attachment, new InputStreamConsumer<byte[]>() {
							@Override
							public byte[] withInputStream(InputStream inputStream)
									throws IOException {
								byte[] bytesArray = null;
								try {
									if (inputStream != null) {
										ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
										IOUtil.copy(inputStream, byteArrayOutputStream);
										bytesArray = byteArrayOutputStream.toByteArray();
									}
								} catch (Exception e) {
									ISLogger.getLogger().writeExceptionLog(e, null);
								}
								return bytesArray;
							}
						});
				}
			}
		} catch (Exception e) {
			// Keeps the result null for any failure raised while streaming or while resolving the
			// file.
			attachmentBytesArray = null;
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return attachmentBytesArray;
	}

	private AttachmentDownloadFilterContainer getAttachmentDownloadFilterContainer() {
		return attachmentDownloadFilterContainer;
	}

	private ActiveObjects getActiveObjects() {
		return activeObjects;
	}
	
	private JQLQueryResults getJQLQueryResults() {
		return queryResults;
	}

	private boolean isGroupByCategory() {
		return groupByCategory;
	}

	/**
	 * Must be set before buildStructure; it controls both the selected-category check and whether
	 * category names are filled in.
	 */
	public void setGroupByCategory(boolean groupByCategory) {
		this.groupByCategory = groupByCategory;
	}

	public String[] getSelectedCategories() {
		return selectedCategories;
	}

	/**
	 * Entries should be category IDs in decimal text. When grouping is on and this is left null,
	 * no attachment is selected.
	 */
	public void setSelectedCategories(String[] selectedCategories) {
		this.selectedCategories = selectedCategories;
	}
	
}
