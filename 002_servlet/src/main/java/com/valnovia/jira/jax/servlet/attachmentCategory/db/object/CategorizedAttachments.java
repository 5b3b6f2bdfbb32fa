package com.valnovia.jira.jax.servlet.attachmentCategory.db.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores which category an issue attachment belongs to and keeps same-named attachments in one
 * category as a version chain. The root has parentId 0 and the highest number. Children point at
 * the root's attachment id.
 */
public class CategorizedAttachments extends GeneralEntity<ICategorizedAttach> {
	/** The Constant FLD_ID */
	public static final String FLD_ID = "ID";
	/** The Constant FLD_ISSUE_ID */
	public static final String FLD_ISSUE_ID = "ISSUE_ID";
	/** The Constant FLD_PARENT_ID */
	public static final String FLD_PARENT_ID = "PARENT_ID";
	/** The Constant FLD_PROJECT_ID */
	public static final String FLD_PROJECT_ID = "PROJECT_ID";
	/** The Constant FLD_ATTACHMENT_ID */
	public static final String FLD_ATTACHMENT_ID = "ATTACHMENT_ID";
	/** The Constant FLD_ATTACHMENT_NAME */
	public static final String FLD_ATTACHMENT_NAME = "ATTACHMENT_NAME";
	/** The Constant FLD_IS_BROKEN_VERSION */
	public static final String FLD_IS_BROKEN_VERSION = "IS_BROKEN_VERSION";
	/** The Constant FLD_ATTACHMENT_CATEGORY_ID */
	public static final String FLD_ATTACHMENT_CATEGORY_ID = "ATTACHMENT_CATEGORY_ID";
	
	/** 
	 * Instantiates a new categorize attachments.
	 *
	 * @param activeObjects the active objects
	 */
	public CategorizedAttachments(ActiveObjects activeObjects) {
		super(ICategorizedAttach.class, activeObjects);
	}

	/**
	 * Creates the or update categorized attachment.
	 *
	 * @param attachmentCategory the attachment category
	 * @param projectId the project id
	 * @param issueId the issue id
	 * @param attachmentId the attachment id
	 * @param attachmentName the attachment name
	 * @param isBrokenVersion the is broken version
	 * @return the categorized attachment
	 */
	public ICategorizedAttach createOrUpdateCategorizedAttachment(IAttachmentCategory attachmentCategory, long projectId, long issueId, long attachmentId, String attachmentName, int isBrokenVersion) {
		ICategorizedAttach iCategorizedAttach = null;
		
		try {
			/**
			 * *** Look up the entry for this category, project, issue and attachment; create it if missing, otherwise update it
			 */
			iCategorizedAttach = findCategorizedAttachmentBy(attachmentCategory.getID(), projectId, issueId, attachmentId);			
			// A new row always starts with isBrokenVersion 0. The isBrokenVersion argument is only
			// applied when an existing row is updated.
			if (iCategorizedAttach == null) {
				iCategorizedAttach = createCategorizedAttachment(attachmentCategory, projectId, issueId, attachmentId, attachmentName);				
				onNewCreatedCategorizedAttachment_UpdateVersionNumber(issueId, iCategorizedAttach);
			} else {
				updateCategorizedAttachment(iCategorizedAttach, attachmentCategory, projectId, issueId, attachmentId, attachmentName, isBrokenVersion);
			}

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		// Null is returned when an exception was logged, for example when attachmentCategory is
		// null.
		return iCategorizedAttach;
	}

	/**
	 * Creates the categorized attachment.
	 *
	 * @param attachmentCategory the attachment category
	 * @param projectId the project id
	 * @param issueId the issue id
	 * @param attachmentId the attachment id
	 * @param attachmentName the attachment name
	 * @return the i categorized attach
	 */
	public ICategorizedAttach createCategorizedAttachment(IAttachmentCategory attachmentCategory, long projectId, long issueId, long attachmentId, String attachmentName) {
		ICategorizedAttach iCategorizedAttach = newEntity();
		
		setValues(iCategorizedAttach, 
				attachmentCategory, 
				projectId, 
				issueId, 
				attachmentId, 
				attachmentName,
				0);
		
		iCategorizedAttach.save();
		
		return iCategorizedAttach;
	}

	/**
	 * Update categorized attachment.
	 *
	 * @param iCategorizedAttach the i categorized attach
	 * @param attachmentCategory the attachment category
	 * @param projectId the project id
	 * @param issueId the issue id
	 * @param attachmentId the attachment id
	 * @param attachmentName the attachment name
	 * @param isBrokenVersion the is broken version
	 */
	public void updateCategorizedAttachment(ICategorizedAttach iCategorizedAttach, IAttachmentCategory attachmentCategory, long projectId, long issueId, long attachmentId, String attachmentName, int isBrokenVersion) {
		if (iCategorizedAttach != null) {
			setValues(iCategorizedAttach, attachmentCategory, projectId, issueId, attachmentId, attachmentName, isBrokenVersion);
			
			iCategorizedAttach.save();
		}
	}

	/**
	 * Sets the values.
	 *
	 * @param iCategorizedAttach the i categorized attach
	 * @param attachmentCategory the attachment category
	 * @param projectId the project id
	 * @param issueId the issue id
	 * @param attachmentId the attachment id
	 * @param attachmentName the attachment name
	 * @param isBrokenVersion the is broken version
	 */
	private void setValues(ICategorizedAttach iCategorizedAttach, IAttachmentCategory attachmentCategory, long projectId,
			long issueId, long attachmentId, String attachmentName, int isBrokenVersion) {
		
		// Overwrites every field, including the category. A null entry is ignored.
		if (iCategorizedAttach != null) {
			iCategorizedAttach.setAttachmentCategory(attachmentCategory);
			iCategorizedAttach.setProjectId(projectId);
			iCategorizedAttach.setIssueId(issueId);
			iCategorizedAttach.setAttachmentId(attachmentId);
			iCategorizedAttach.setAttachmentName(attachmentName);	
			
			iCategorizedAttach.setIsBrokenVersion(isBrokenVersion);
		}		
	}

	/**
	 * On new created categorized attachment update version number.
	 * Only applies to attachments with a non-default category.
	 *
	 * @param issueId the issue id
	 * @param iCategorizedAttach the i categorized attach
	 */
	private void onNewCreatedCategorizedAttachment_UpdateVersionNumber(long issueId, ICategorizedAttach iCategorizedAttach) {
		try {
			if (iCategorizedAttach != null && iCategorizedAttach.getAttachmentCategory() != null &&
				iCategorizedAttach.getAttachmentCategory().getIsDefault() != AttachmentCategory.DEFAULT_CATEGORY_FLAG) {
				
				ICategorizedAttach[] iCategorizedAttachsArray = getCategorizedAttachmentArray(issueId, iCategorizedAttach.getAttachmentCategory().getID(), iCategorizedAttach.getAttachmentName());				
				if (iCategorizedAttachsArray != null && iCategorizedAttachsArray.length > 0) {
					rearrangeVersionsNumber(iCategorizedAttachsArray, iCategorizedAttach);
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * *** Get the parent attachment categorized by issue id, category id and attachment name
	 *
	 * @param issueId the issue id
	 * @param attachmentCategoryId the attachment category id
	 * @param attachmentName the attachment name
	 * @return the i categorized attach
	 */
	public ICategorizedAttach getFather(long issueId, long attachmentCategoryId, String attachmentName) {
		ICategorizedAttach father = null;		
		try {			
			Condition condition = new Condition();
			condition.addCondition(FLD_PARENT_ID, 0);
			condition.addCondition(FLD_ISSUE_ID, issueId);
			condition.addCondition(FLD_ATTACHMENT_NAME, attachmentName);
			condition.addCondition(FLD_ATTACHMENT_CATEGORY_ID, attachmentCategoryId);			
			condition.addCondition(FLD_IS_BROKEN_VERSION, 0);
			
			// Roots are rows with PARENT_ID 0 for this issue, name and category. Broken versions
			// also have PARENT_ID 0 but head no chain, so one is taken only when no root exists.
			ICategorizedAttach[] iCategorizedAttachsArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
			if (iCategorizedAttachsArray != null && iCategorizedAttachsArray.length == 0) {
				condition.addCondition(FLD_IS_BROKEN_VERSION, 1);
				iCategorizedAttachsArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
			}
			if (iCategorizedAttachsArray != null && iCategorizedAttachsArray.length > 0) {
				// Several roots mean the chain is inconsistent. The highest ID becomes the parent
				// and the rest are renumbered as its children.
				if (iCategorizedAttachsArray.length == 1) {
					father = iCategorizedAttachsArray[0];					
				} else {
					/**
					 * More than one parent found, rearrange the versions numbers
					 */					
					father = rearrangeVersionsNumber(iCategorizedAttachsArray, null);
				}				
			}		
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return father;
	}
	
	/**
	 * *** Rearrange the versions numbers array if we have a wrong versioning
	 *
	 * @param iCategorizedAttachsArray the i categorized attach array
	 * @param parentCategorizedAttach the parent categorized attach
	 * @return the i categorized attach
	 */
	public ICategorizedAttach rearrangeVersionsNumber(ICategorizedAttach[] iCategorizedAttachsArray, ICategorizedAttach parentCategorizedAttach) {		
		try {
			if (iCategorizedAttachsArray != null) {			
				boolean sortByVersionNumber = parentCategorizedAttach != null;
				
				if (parentCategorizedAttach == null) {
					/**
					 * Choose the latest version by ref 
					 */
					int maxRef = 0;					
					for (ICategorizedAttach currentCategorizedAttach : iCategorizedAttachsArray) {
						// A broken-out version heads no chain, so it ranks below every version that is not.
						int currentRef = currentCategorizedAttach.getID() + (currentCategorizedAttach.getIsBrokenVersion() == 0 ? Integer.MAX_VALUE / 2 : 0);
						if (currentRef > maxRef) {
							maxRef = currentRef;
							parentCategorizedAttach = currentCategorizedAttach;
						}
					}
				}
				
				if (parentCategorizedAttach != null) {
					
					/**
					 * *** The parent version number is the number of the chain's versions (at least 1):
					 * broken-out versions other than the parent are no part of it
					 */
					int latestVersionNumber = 0;
					for (ICategorizedAttach currentCategorizedAttach : iCategorizedAttachsArray) {
						if (currentCategorizedAttach.getIsBrokenVersion() == 0 || currentCategorizedAttach.getID() == parentCategorizedAttach.getID()) {
							latestVersionNumber++;
						}
					}
					if (latestVersionNumber == 0) {
						latestVersionNumber = 1;
					}
					
					parentCategorizedAttach.setParentId(0);
					parentCategorizedAttach.setVersionNumber(latestVersionNumber);
					parentCategorizedAttach.setVersionDisplayName(generateVersionDisplayName(parentCategorizedAttach.getVersionNumber(), true));
					parentCategorizedAttach.save();
					
					/**
					 * *** Reset the children parent id (broken versions are skipped)
					 */
					List<ICategorizedAttach> iCategorizedAttachList = new ArrayList<ICategorizedAttach>();
					for (ICategorizedAttach currentCategorizedAttach : iCategorizedAttachsArray) {
						// The parent itself and broken versions are skipped, so they get neither a
						// new parentId nor a new number.
						if (currentCategorizedAttach.getID() != parentCategorizedAttach.getID() && 
							currentCategorizedAttach.getIsBrokenVersion() == 0) {
							
							// Children point at the parent's attachment id, not its entity ID.
							// Lookups such as findCategorizedAttachmentByParentId and
							// getVersionChildrensArray match parentId against ATTACHMENT_ID.
							currentCategorizedAttach.setParentId(parentCategorizedAttach.getAttachmentId());
							iCategorizedAttachList.add(currentCategorizedAttach);
							currentCategorizedAttach.save();
						}									
					}
					
					/**
					 * *** Set the version number
					 */
					Collections.sort(iCategorizedAttachList, new Comparator<ICategorizedAttach>() {
			            @Override
			            public int compare(ICategorizedAttach iCategorizedAttach1, ICategorizedAttach iCategorizedAttach2) {
			        		int location = 0;
	
			        		// A null on either side compares as equal, so it does not throw.
			        		if (iCategorizedAttach1 != null && iCategorizedAttach2 != null) {
			        			// With an explicit parent, the existing version order is kept.
			        			// Otherwise newer IDs come first. Both orders are descending, so
			        			// index 1 gets the number just below the parent.
			        			if (sortByVersionNumber) {
			        				if (iCategorizedAttach1.getVersionNumber() > iCategorizedAttach2.getVersionNumber()) {
			        					location = -1;
			        				} else if (iCategorizedAttach1.getVersionNumber() < iCategorizedAttach2.getVersionNumber()) {
			        					location = 1;
			        				}
			        			} else {
			        				if (iCategorizedAttach1.getID() > iCategorizedAttach2.getID()) {
			        					location = -1;
			        				} else if (iCategorizedAttach1.getID() < iCategorizedAttach2.getID()) {
			        					location = 1;
			        				}
			        			}
			        		}		        		
			        		return location;
			            }
			        });
					
					for (int i = 1; i <= iCategorizedAttachList.size(); i++) {
						ICategorizedAttach currentCategorizedAttach = iCategorizedAttachList.get(i - 1);
						currentCategorizedAttach.setVersionNumber(parentCategorizedAttach.getVersionNumber() - i);
						currentCategorizedAttach.setVersionDisplayName(generateVersionDisplayName(currentCategorizedAttach.getVersionNumber(), 
								false));
						currentCategorizedAttach.save();
					}
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return parentCategorizedAttach;
	}
	
	/**
	 * Gets the childrens.
	 *
	 * @param fatherCategorizedAttach the father categorized attach
	 * @return the childrens
	 */
	public ICategorizedAttach[] getChildrens(ICategorizedAttach fatherCategorizedAttach) {
		ICategorizedAttach[] iCategorizedAttachsArray = null;
		try {
			if (fatherCategorizedAttach != null) {
				Condition condition = new Condition();			
				condition.addCondition(FLD_ISSUE_ID, fatherCategorizedAttach.getIssueId());
				condition.addCondition(FLD_ATTACHMENT_NAME, fatherCategorizedAttach.getAttachmentName());
				
				// With no category on the father, children of any category with the same issue and
				// name match.
				if (fatherCategorizedAttach.getAttachmentCategory() != null) {
					condition.addCondition(FLD_ATTACHMENT_CATEGORY_ID, fatherCategorizedAttach.getAttachmentCategory().getID());			
				}			
				
				iCategorizedAttachsArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
				if(iCategorizedAttachsArray != null) {
					List<ICategorizedAttach> list = new ArrayList<ICategorizedAttach>();
					for (ICategorizedAttach iCategorizedAttach : iCategorizedAttachsArray) {
						// Only rows with parentId > 0 are children. The query is by issue, name
						// and category, not by parentId, so any child in that group is returned.
						// Returns null when the father is null.
						if (iCategorizedAttach.getParentId() > 0) {
							list.add(iCategorizedAttach);
						}
					}
					iCategorizedAttachsArray = list.toArray(new ICategorizedAttach[list.size()]);
				}
			}			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return iCategorizedAttachsArray;
	}

	/**
	 * *** Generate the version display name by its number
	 *
	 * @param versionNumber the version number
	 * @param isParent the is parent
	 */
	public String generateVersionDisplayName(int versionNumber, boolean isParent) {
		StringBuilder stringBuilder = new StringBuilder();

		/* Version N (Latest) */
		stringBuilder.append("Version");
		stringBuilder.append(" ");
		// Example: (3, true) gives "Version 3 (Latest)" and (2, false) gives "Version 2".
		stringBuilder.append(versionNumber);
		if (isParent) {
			stringBuilder.append(" ");
			stringBuilder.append("(Latest)");
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Gets the categorized attachment array.
	 *
	 * @param issueId the issue id
	 * @param attachmentCategoryId the attachment category id
	 * @param attachmentName the attachment name
	 * @return the categorized attachment array
	 */
	public ICategorizedAttach[] getCategorizedAttachmentArray(long issueId, long attachmentCategoryId, String attachmentName) {
		Condition condition = new Condition();
		condition.addCondition(FLD_ISSUE_ID, issueId);
		condition.addCondition(FLD_ATTACHMENT_NAME, attachmentName);
		condition.addCondition(FLD_ATTACHMENT_CATEGORY_ID, attachmentCategoryId);
		// Broken versions are left out, so this returns only the entries that take part in
		// numbering.
		condition.addCondition(FLD_IS_BROKEN_VERSION, 0); /* Exclude the broken version attachment */		
		return getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
	}
		
	/**
	 * Find categorized attachments by.
	 *
	 * @param attachmentCategoryId the attachment category id
	 * @param projectId the project id
	 * @param issueId the issue id
	 * @return the i categorized attach[]
	 */
	public ICategorizedAttach[] findCategorizedAttachmentsBy(long attachmentCategoryId, long projectId, long issueId) {
		Condition condition = new Condition();
		condition.addCondition(FLD_ISSUE_ID, issueId);
		condition.addCondition(FLD_PROJECT_ID, projectId);
		condition.addCondition(FLD_ATTACHMENT_CATEGORY_ID, attachmentCategoryId);
		
		return getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
	}
	
	/**
	 * Find categorized attachment by.
	 *
	 * @param attachmentCategoryId the attachment category id
	 * @param projectId the project id
	 * @param issueId the issue id
	 * @param attachmentId the attachment id
	 * @return the i categorized attach
	 */
	public ICategorizedAttach findCategorizedAttachmentBy(long attachmentCategoryId, long projectId, long issueId, long attachmentId) {		
		Condition condition = new Condition();
		condition.addCondition(FLD_ISSUE_ID, issueId);
		condition.addCondition(FLD_PROJECT_ID, projectId);
		condition.addCondition(FLD_ATTACHMENT_ID, attachmentId);
		condition.addCondition(FLD_ATTACHMENT_CATEGORY_ID, attachmentCategoryId);
		
		ICategorizedAttach[] iCategorizedAttach = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
		// Zero matches and more than one match both return null.
		return (iCategorizedAttach != null && iCategorizedAttach.length == 1) ? iCategorizedAttach[0] : null;
	}
	
	/**
	 * Find categorized attachment by.
	 *
	 * @param projectId the project id
	 * @param issueId the issue id
	 * @param attachmentId the attachment id
	 * @return the i categorized attach
	 */
	public ICategorizedAttach findCategorizedAttachmentBy(long projectId, long issueId, long attachmentId) {		
		Condition condition = new Condition();
		condition.addCondition(FLD_ISSUE_ID, issueId);
		condition.addCondition(FLD_PROJECT_ID, projectId);
		condition.addCondition(FLD_ATTACHMENT_ID, attachmentId);
		
		ICategorizedAttach[] iCategorizedAttach = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
		return (iCategorizedAttach != null && iCategorizedAttach.length == 1) ? iCategorizedAttach[0] : null;
	}
	
	/**
	 * Find categorized attachment by id.
	 *
	 * @param id the id
	 * @return the i categorized attach
	 */
	public ICategorizedAttach findCategorizedAttachmentById(Object id) {		
		Condition condition = new Condition();
		condition.addCondition(FLD_ID, id);
				
		ICategorizedAttach[] iCategorizedAttach = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
		return (iCategorizedAttach != null && iCategorizedAttach.length == 1) ? iCategorizedAttach[0] : null;
	}
	
	/**
	 * Find categorized attachment by parent id.
	 *
	 * @param id the parent id
	 * @return the i categorized attach
	 */
	public ICategorizedAttach findCategorizedAttachmentByParentId(Object id) {		
		Condition condition = new Condition();
		condition.addCondition(FLD_ATTACHMENT_ID, id);
				
		ICategorizedAttach[] iCategorizedAttach = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
		return (iCategorizedAttach != null && iCategorizedAttach.length == 1) ? iCategorizedAttach[0] : null;
	}
	
	/**
	 * Find categorized attachment_ sub versions.
	 *
	 * @param iAttachmentCategory the i attachment category
	 * @param issueId the issue id
	 * @param attachmentName the attachment name
	 * @return the i categorized attach[]
	 */
	public ICategorizedAttach[] findCategorizedAttachment(IAttachmentCategory iAttachmentCategory, long issueId, String attachmentName) {
		Condition condition = new Condition();
		condition.addCondition(FLD_ISSUE_ID, issueId);
		condition.addCondition(FLD_ATTACHMENT_NAME, attachmentName);
		// A null category means no category filter, so matches from every category are returned.
		if (iAttachmentCategory != null) {
			condition.addCondition(FLD_ATTACHMENT_CATEGORY_ID, iAttachmentCategory.getID());
		}
						
		return getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
	}	
	
	/**
	 * Gets the categorized attachs array.
	 *
	 * @return the i categorized attach[]
	 */
	public ICategorizedAttach[] getCategorizedAttachsArray() {
		return getEntitiesArray();
	}
	
	/**
	 * Update attachment name.
	 *
	 * @param iCategorizedAttach the i categorized attach
	 * @param issueId the issue id
	 * @param attachmentId the attachment id
	 */
	public void updateAttachmentName(ICategorizedAttach iCategorizedAttach, long issueId, long attachmentId) {
		try {
			if (iCategorizedAttach != null) {
				// Deleting goes through deleteFromDatabase, so the version chain is renumbered as
				// for a user deletion.
				if (isGhostLine(attachmentId)) {
					/**
					 * *** The attachment no longer exists, remove the entry and let deleteFromDatabase rearrange the versions
					 */
					deleteFromDatabase(iCategorizedAttach);
				} else {
					Attachment attachment = JamUtils.findAttachmentById(attachmentId);
					if (attachment != null) {								
						// Only the stored name is synced to Jira's current filename. The entry is
						// not moved to a chain matching the new name.
						iCategorizedAttach.setAttachmentName(attachment.getFilename());
						iCategorizedAttach.save();
					}
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Removes the ghost lines.
	 */
	public void removeGhostLines() {
		try {
			ICategorizedAttach[] categorizedAttachsArray = getCategorizedAttachsArray();
			if (categorizedAttachsArray != null) {
				for (ICategorizedAttach iCategorizedAttach : categorizedAttachsArray) {
					if (iCategorizedAttach != null &&				
						isGhostLine(iCategorizedAttach.getAttachmentId())) {
						
						// Each deletion renumbers its chain. The loop works on the array fetched
						// at the start.
						deleteFromDatabase(iCategorizedAttach);
					}
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Checks if is ghost line.
	 *
	 * @param attachmentId the attachment id
	 * @return true, if is ghost line
	 */
	public boolean isGhostLine(long attachmentId) {
		boolean isGhostLine = false;
		try {
			Attachment attachment = JamUtils.findAttachmentById(attachmentId);
			if (attachment == null) {
				isGhostLine = true;
			}
		} catch (Exception e) {
			// Any failure while looking up the attachment counts as missing, so callers will
			// delete the entry.
			isGhostLine = true;
		}		
		return isGhostLine;
	}
	
	/**
	 * Fills in missing attachment names for entries created by earlier plugin versions
	 * and removes entries whose attachment no longer exists.
	 */
	public void updateCategorizedAttachments_AttachmentsNames_ForPluginPreviousVersionCompatibility() {
		try {
			ICategorizedAttach[] iCategorizedAttachsArray = getEntitiesArray();
			if (iCategorizedAttachsArray != null) {
				for (ICategorizedAttach iCategorizedAttach : iCategorizedAttachsArray) {
					// Only entries with a null or empty name are touched. Entries with a name are
					// left as they are.
					if (iCategorizedAttach != null && 
						(
							iCategorizedAttach.getAttachmentName() == null ||
							iCategorizedAttach.getAttachmentName().isEmpty()
						)) {
						
						if (isGhostLine(iCategorizedAttach.getAttachmentId())) {	
							deleteFromDatabase(iCategorizedAttach);
						} else {
							Attachment attachment = JamUtils.findAttachmentById(iCategorizedAttach.getAttachmentId());
							if (attachment != null) {																		
								iCategorizedAttach.setAttachmentName(attachment.getFilename());
								iCategorizedAttach.save();
							}
						}
					}
				}
			}
			
			iCategorizedAttachsArray = null;
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Adds the default attachment category not found.
	 *
	 * @param iCategorizedAttach the i categorized attach
	 */
	private void addDefaultAttachmentCategoryNotFound(ICategorizedAttach iCategorizedAttach) {
		try {
			if (iCategorizedAttach != null && iCategorizedAttach.getAttachmentCategory() == null) {
				// The default category is looked up by project key. If the project is not found,
				// the exception is logged and the entry keeps no category.
				Project project = ComponentAccessor.getProjectManager().getProjectObj(iCategorizedAttach.getProjectId());
				AttachmentCategory attachmentCategory = new AttachmentCategory(getActiveObjects());
				IAttachmentCategory iAttachmentCategory = attachmentCategory.getDefaultAttachmentCategory(project.getKey());

				setValues(iCategorizedAttach, 
						iAttachmentCategory, 
						iCategorizedAttach.getProjectId(), 
						iCategorizedAttach.getIssueId(), 
						iCategorizedAttach.getAttachmentId(), 
						iCategorizedAttach.getAttachmentName(),
						iCategorizedAttach.getIsBrokenVersion());
				
				iCategorizedAttach.save();
				// dispose runs only when no exception occurred.
				attachmentCategory.dispose();
				attachmentCategory = null;
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}	
	
	@Override
	public void deleteFromDatabase(ICategorizedAttach iCategorizedAttach) {		
		try {			
			/**
			 * *** If the parent version got deleted, the child with the highest versionNumber becomes the new parent
			 * *** and the remaining children are re-attached to it
			 */
			if (iCategorizedAttach != null) {
				if (iCategorizedAttach.getParentId() == 0) {
					// A broken version also has parentId 0 but is no chain's root, so it has no children.
					ICategorizedAttach[] childrensCategorizedAttachsArray = (iCategorizedAttach.getIsBrokenVersion() == 0) ? getChildrens(iCategorizedAttach) : null;
					if (childrensCategorizedAttachsArray != null) {
						ICategorizedAttach latestChild = null;
						int maxVersionNumber = 0;
						for (int i = 0; i < childrensCategorizedAttachsArray.length; i++) {
							ICategorizedAttach currentCategorizedAttach = childrensCategorizedAttachsArray[i];
							// Only children with a version number above 0 can be promoted. If none
							// qualify, the parent is simply deleted and the children keep their
							// parentId.
							if (currentCategorizedAttach.getVersionNumber() > maxVersionNumber) {
								maxVersionNumber = currentCategorizedAttach.getVersionNumber();
								latestChild = currentCategorizedAttach;
							}
						}
							
						if (latestChild != null) {
							// Delete the old parent first. The promoted child keeps its version
							// number, which is now the highest in the chain.
							super.deleteFromDatabase(iCategorizedAttach);
														
							latestChild.setParentId(0);
							String versionDisplayName = generateVersionDisplayName(latestChild.getVersionNumber(), true);
							latestChild.setVersionDisplayName(versionDisplayName);
							// Save the promoted child before calling getChildrens again. That
							// query keeps only parentId > 0, so with parentId 0 persisted, the new
							// parent is left out of its own children.
							latestChild.save();													
								
							/**
							 * *** Set the new parent Id for the rest of children's
							 */
							childrensCategorizedAttachsArray = getChildrens(latestChild);
							if (childrensCategorizedAttachsArray != null) {
								for (int i = 0; i < childrensCategorizedAttachsArray.length; i++) {
									ICategorizedAttach childCategorizedAttach = childrensCategorizedAttachsArray[i];
									childCategorizedAttach.setParentId(latestChild.getAttachmentId());									
									childCategorizedAttach.save();
								}
							}
						} else {
							super.deleteFromDatabase(iCategorizedAttach);
						}
					} else {
						super.deleteFromDatabase(iCategorizedAttach);
					}				
				} else {
					/**
					 * *** A child version got deleted: decrement the father version number and every
					 * *** child version number higher than the deleted one
					 */
					
					/* Make sure the entry has a category, falling back to the project default category */
					addDefaultAttachmentCategoryNotFound(iCategorizedAttach);					
					// If no category can be found, even after the default fallback, nothing is
					// deleted here.
					if (iCategorizedAttach.getAttachmentCategory() != null) {
						// Call getFather before the delete. If several roots exist, it first
						// merges them through rearrangeVersionsNumber.
						ICategorizedAttach fatherCategorizedAttach = getFather(iCategorizedAttach.getIssueId(), iCategorizedAttach.getAttachmentCategory().getID(), iCategorizedAttach.getAttachmentName());
						
						// Read the version number before the row is deleted. It decides which
						// remaining children move down.
						int deletedChildrenVersionNumber = iCategorizedAttach.getVersionNumber();
						super.deleteFromDatabase(iCategorizedAttach);
						
						/**
						 * *** Fix the children's version numbers
						 */
						ICategorizedAttach[] iCategorizedAttachsArray = getChildrens(fatherCategorizedAttach);						
						
						List<ICategorizedAttach> iCategorizedAttachList = sortByVersionNumber(iCategorizedAttachsArray);
						if (fatherCategorizedAttach != null) {
							// The father loses one version and every child above the deleted one
							// moves down by one. Example: father 4 with children 3, 2, 1; deleting
							// version 2 gives father 3 and children 2, 1.
							fatherCategorizedAttach.setVersionNumber(fatherCategorizedAttach.getVersionNumber() - 1);
							fatherCategorizedAttach.setVersionDisplayName(generateVersionDisplayName(fatherCategorizedAttach.getVersionNumber(), true));
							fatherCategorizedAttach.save();
						}
						
						for (int i = 0; i < iCategorizedAttachList.size(); i++) {
							ICategorizedAttach currentCategorizedAttach = iCategorizedAttachList.get(i);
							if (currentCategorizedAttach.getVersionNumber() > deletedChildrenVersionNumber) {
								currentCategorizedAttach.setVersionNumber(currentCategorizedAttach.getVersionNumber() - 1);
								currentCategorizedAttach.setVersionDisplayName(generateVersionDisplayName(currentCategorizedAttach.getVersionNumber(),
										(currentCategorizedAttach.getParentId() == 0)));
								currentCategorizedAttach.save();
							}
						}		
					}
				}
			} else {
				super.deleteFromDatabase(iCategorizedAttach);
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * *** Get the latest categorized attachment version
	 *
	 * @param categorizedAttachsArray the categorized attachs array
	 * @return the latest categorized attachment
	 */
	public ICategorizedAttach getLatestCategorizedAttachment(ICategorizedAttach[] categorizedAttachsArray) {		
		ICategorizedAttach iCategorizedAttach = null;
		
		try {
			if (categorizedAttachsArray != null) {
				List<ICategorizedAttach> iCategorizedAttachList = sortByVersionNumber(categorizedAttachsArray);
				// The list is sorted in descending order, so the first element has the highest
				// version number. An empty array gives null.
				iCategorizedAttach = (iCategorizedAttachList.size() > 0) ? iCategorizedAttachList.get(0) : null;
			}
			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return iCategorizedAttach;
	}
	
	/**
	 * *** Returns the issue's categorized attachments as JSON arrays grouped by parent id
	 *
	 * @return the version childrens map
	 */
	public JSONObject getVersionChildrensMapAsJsonObject(IVersionChildrensExtraData versionChildrensExtraData, String issueKey) {		
		JSONObject jsonObject = new JSONObject();
		
		try {
			HashMap<Long, List<ICategorizedAttach>> versionsMap = getVersionChildrensMap(issueKey);			
			if (versionsMap != null) {
				Iterator<Long> parentIdsItr = versionsMap.keySet().iterator();
				while (parentIdsItr.hasNext()) {
					long parentId = parentIdsItr.next();
					List<ICategorizedAttach> iCategorizedAttachsList = versionsMap.get(parentId);						
					Iterator<ICategorizedAttach> iCategorizedAttachItr = iCategorizedAttachsList.iterator();
					JSONArray jsonArray = new JSONArray();
					
					while (iCategorizedAttachItr.hasNext()) {
						ICategorizedAttach childCategorizedAttach = iCategorizedAttachItr.next();
						JSONObject categorizedObject = new JSONObject();

						categorizedObject.put("attachmentName", childCategorizedAttach.getAttachmentName());
						if (childCategorizedAttach.getAttachmentCategory() != null) {
							categorizedObject.put("categoryId", childCategorizedAttach.getAttachmentCategory().getID());	
						}	
						categorizedObject.put("id", childCategorizedAttach.getID());
						// isFather is 1 for a root entry (parentId 0) and 0 for a child.
						categorizedObject.put("isFather", childCategorizedAttach.getParentId() == 0L ? 1 : 0);						

						categorizedObject.put("parentId", childCategorizedAttach.getParentId());
						categorizedObject.put("attachmentId", childCategorizedAttach.getAttachmentId());
						categorizedObject.put("versionNumber", childCategorizedAttach.getVersionNumber());
						categorizedObject.put("versionDisplayName", childCategorizedAttach.getVersionDisplayName());	
						categorizedObject.put("isBrokenVersion", childCategorizedAttach.getIsBrokenVersion());
						
						if (childCategorizedAttach.getAttachmentCategory() != null) {
							categorizedObject.put("categoryId", childCategorizedAttach.getAttachmentCategory().getID());	
						}	
						
						// The hook runs after the standard fields, so a put with the same key
						// replaces them. An exception thrown here ends the whole build, and the
						// groups already added are returned.
						if (versionChildrensExtraData != null) {
							versionChildrensExtraData.addExtraData(childCategorizedAttach.getAttachmentId(), categorizedObject);
						}
						
						jsonArray.put(categorizedObject);
					}
					
					// Keys are parent ids as strings. "0" groups the roots, meaning parents and
					// broken versions.
					jsonObject.put(String.valueOf(parentId), jsonArray);
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return jsonObject;
	}
	
	/**
	 * *** Retrieves the children of the given father attachment in a project issue
	 *
	 * @return the version childrens array
	 */
	public ICategorizedAttach[] getVersionChildrensArray(long fatherAttachmentId, long projectId, long issueId) {
		Condition condition = new GeneralEntity.Condition();
		// The parent id here is the father's attachment id, not its entity ID.
		condition.addCondition(FLD_PARENT_ID, fatherAttachmentId);
		condition.addCondition(FLD_ISSUE_ID, issueId);
		condition.addCondition(FLD_PROJECT_ID, projectId);

		return getEntitiesArrayWithConditions(OP_EQUAL, condition, null);		 
	}
		
	/**
	 * *** This retrieves all the issue's categorized attachments grouped by Key = ParentId
	 *
	 * @return the version childrens map
	 */
	public HashMap<Long, List<ICategorizedAttach>> getVersionChildrensMap(String issueKey) {		
		HashMap<Long, List<ICategorizedAttach>> versionsMap = new HashMap<Long, List<ICategorizedAttach>>();
		
		try {
			// An empty map is returned for a null or empty key, an unknown issue or a failed
			// query.
			if (issueKey != null && !issueKey.isEmpty()) {
				Issue issue = JamUtils.findIssueByKey(issueKey);
				if (issue != null) {
					Condition condition = new Condition();
					condition.addCondition(FLD_PROJECT_ID, issue.getProjectId());	
					condition.addCondition(FLD_ISSUE_ID, issue.getId());
					ICategorizedAttach[] iCategorizedAttachsArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);					
					
					if (iCategorizedAttachsArray != null) {					
						for (ICategorizedAttach iCategorizedAttach : iCategorizedAttachsArray) {						
							// Entries are grouped under their parentId. Key 0 holds every root
							// entry.
							List<ICategorizedAttach> iCategorizedAttachsList = versionsMap.get(iCategorizedAttach.getParentId());
							if (iCategorizedAttachsList == null) {
								iCategorizedAttachsList = new ArrayList<ICategorizedAttach>();
								versionsMap.put(iCategorizedAttach.getParentId(), iCategorizedAttachsList);
							}
							iCategorizedAttachsList.add(iCategorizedAttach);
						}
					}
				}
			}			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return versionsMap;
	}
	
	/**
	 * *** Sort the categorized attachments array and return a list
	 *
	 * @param iCategorizedAttachsArray the categorized attachs array
	 * @return the list
	 */	
	public List<ICategorizedAttach> sortByVersionNumber(ICategorizedAttach[] iCategorizedAttachsArray) {		
		List<ICategorizedAttach> iCategorizedAttachList = new ArrayList<ICategorizedAttach>();		
		try {
			if (iCategorizedAttachsArray != null) {		
				for (ICategorizedAttach currentCategorizedAttach : iCategorizedAttachsArray) {
					iCategorizedAttachList.add(currentCategorizedAttach);
				}
				
				Collections.sort(iCategorizedAttachList, new Comparator<ICategorizedAttach>() {
		            @Override
		            public int compare(ICategorizedAttach iCategorizedAttach1, ICategorizedAttach iCategorizedAttach2) {
		        		int location = 0;

		        		if (iCategorizedAttach1 != null && iCategorizedAttach2 != null) {
		        			// Descending by version number, so the latest version comes first.
		        			if (iCategorizedAttach1.getVersionNumber() > iCategorizedAttach2.getVersionNumber()) {
		        				location = -1;
		        			} else if (iCategorizedAttach1.getVersionNumber() < iCategorizedAttach2.getVersionNumber()) {
		        				location = 1;
		        			}
		        		}		        		
		        		return location;
		            }
		        });
			}		 
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}		
		return iCategorizedAttachList;
	}
	
	/**
	 * *** Get the categorized attachments array from entity
	 *
	 * @param iCategorizedAttach the i categorized attach
	 * @return the i categorized attach[]
	 */
	private ICategorizedAttach[] getCategorizedAttachmentArray(ICategorizedAttach iCategorizedAttach) {
		ICategorizedAttach[] iCategorizedAttachs = null;
		
		try {			
			if (iCategorizedAttach != null && 
					iCategorizedAttach.getAttachmentCategory() != null) {
				// Returns null when the entry or its category is null. Otherwise returns the
				// non-broken entries with the same issue, category and name.
				iCategorizedAttachs = getCategorizedAttachmentArray(iCategorizedAttach.getIssueId(), 
						iCategorizedAttach.getAttachmentCategory().getID(), 
						iCategorizedAttach.getAttachmentName());
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}		
		return iCategorizedAttachs;
	}
	
	/**
	 * *** Detaches the entry from its version chain as a broken version and rearranges the remaining versions
	 */
	public void breakVersion(int categorizedId) {
		try {
			/**
			 * *** Make the entry an orphan
			 */
			ICategorizedAttach iCategorizedAttach = findCategorizedAttachmentById(categorizedId);			
			if (iCategorizedAttach != null) {
				// Keep the old parentId before resetting it. It is the parent's attachment id and
				// is needed after the save to find the chain this entry is leaving; 0 means the
				// entry was the root, and the latest of its remaining versions takes its place.
				long oldParentId = iCategorizedAttach.getParentId(); 
				iCategorizedAttach.setIsBrokenVersion(1);				
				iCategorizedAttach.setVersionNumber(1);
								
				/**
				 * *** Reset the entity version display
				 */
				iCategorizedAttach.setParentId(0);
				iCategorizedAttach.setVersionDisplayName(generateVersionDisplayName(1, false));
				// Save before querying the chain. getCategorizedAttachmentArray only returns rows
				// with IS_BROKEN_VERSION 0, so the persisted flag keeps this entry out of the
				// rearrangement.
				iCategorizedAttach.save();
								
				ICategorizedAttach parentCategorizedAttach = (oldParentId == 0) ? getLatestCategorizedAttachment(getCategorizedAttachmentArray(iCategorizedAttach)) : findCategorizedAttachmentByParentId(oldParentId);
				ICategorizedAttach[] iCategorizedAttachsArray = getCategorizedAttachmentArray(parentCategorizedAttach);
				if (iCategorizedAttachsArray != null) {
					// A parent is passed, so the remaining children keep their relative order by
					// version number and are renumbered below the parent.
					rearrangeVersionsNumber(iCategorizedAttachsArray, parentCategorizedAttach);
				}
			}			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}		
	}

	public static interface IVersionChildrensExtraData {
		
		/**
		 * This function can be used to add extra data to the returned object
		 * @param attachmentId
		 * @param categorizedObject
		 * @throws Exception
		 */
		public void addExtraData(long attachmentId, JSONObject categorizedObject) throws Exception;
	}
}
