package com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IRuledProject;

/**
 * Reads and writes extension rules. It also checks an attachment name against every rule linked to
 * a project.
 */
public class ProjectExtRole extends GeneralEntity<IProjectExtRole> {
	
	public static final String DEFAULT_MESSAGE = "The extension of this attachment is not allowed.";
	
	public static final String FLD_ID = "ID";
	public static final String FLD_PROJECT_KEY = "PROJECT_KEY";
	public static final String FLD_IS_ENABLED = "IS_ENABLED";
	
	public ProjectExtRole(ActiveObjects activeObjects) {
		super(IProjectExtRole.class, activeObjects);
	}
	
	/**
	 * Create new IProjectExtRole row.
	 * @param attachExtentions
	 * @param displayMessage
	 * @param isWhiteList
	 * @return
	 */
	public IProjectExtRole newProjectExtRole(String attachExtentions, String displayMessage, int isWhiteList, int isEnabled) {
		
		// The row is saved only after its values are set, so it is never stored half filled.
		IProjectExtRole iProjectExtRole = newEntity();
		
		setProjectExtRoleValues(iProjectExtRole, attachExtentions, displayMessage, isWhiteList, isEnabled);
		iProjectExtRole.save();
		
		return iProjectExtRole;
	}
	
	/**
	 * Update IProjectExtRole row properties.
	 * @param iProjectExtRole
	 * @param attachExtentions
	 * @param displayMessage
	 * @param isWhiteList
	 */
	public void updateProjectExtRole(IProjectExtRole iProjectExtRole, String attachExtentions, String displayMessage, int isWhiteList, int isEnabled) {
		// A null row is ignored and nothing is saved.
		if(iProjectExtRole != null) {
			setProjectExtRoleValues(iProjectExtRole, attachExtentions, displayMessage, isWhiteList, isEnabled);
			iProjectExtRole.save();			
		}
	}
	
	/**
	 * Copy project id and project key from one IRuledProject to another.
	 * 
	 * @param copyFromRuledProject
	 * @param copyToRuledProject
	 */
	public void copyRuledProject(IRuledProject copyFromRuledProject, IRuledProject copyToRuledProject) {
		// The rule link is not copied, only the project id and key.
		if(copyFromRuledProject != null && copyToRuledProject != null) {			
			copyToRuledProject.setProjectId(copyFromRuledProject.getProjectId());
			copyToRuledProject.setProjectKey(copyFromRuledProject.getProjectKey());
		}
	}
	
	/**
	 * Find appropriate IProjectExtRole object from database for the role id.
	 * @param projectExtRoleId
	 * @return
	 */
	public IProjectExtRole findProjectExtRole(int projectExtRoleId) {
		return findEntityByCondition(FLD_ID, projectExtRoleId);
	}
	
	/**
	 * Update attributes of an IProjectExtRole row.
	 * @param iProjectExtRole
	 * @param attachExtentions
	 * @param displayMessage
	 * @param isWhiteList
	 */
	private void setProjectExtRoleValues(IProjectExtRole iProjectExtRole, String attachExtentions, String displayMessage, int isWhiteList, int isEnabled) {
		if(iProjectExtRole  != null) {
			iProjectExtRole.setAttachmentsExtentions(attachExtentions);
			iProjectExtRole.setDisplayMessage(displayMessage);
			iProjectExtRole.setIsWhiteList(isWhiteList);
			iProjectExtRole.setIsEnabled(isEnabled);
		}
	}
	
	/**
	 * Return all ProjectExtRoles as array
	 * 
	 * @return
	 */
	public IProjectExtRole[] getProjectExtRolesArray() {
		return getEntitiesArray();
	}
	
	/**
	 * Return is the rule enabled for the project key.
	 * @param projectKey
	 * @return
	 */
	public boolean isEnabled( String projectKey ) {
		
		boolean isEnabled = false;
		
		if( projectKey  == null || projectKey.isEmpty() ) {
			return isEnabled;
		}
		
		// A temporary helper. It is disposed before returning.
		RuledProject ruledProject = new RuledProject(this.getActiveObjects());
		
		IRuledProject iRuledProject = ruledProject.getRuledProjectForProjectKey(projectKey);
		
		if( iRuledProject != null ) {
			if( iRuledProject.getProjectExtRole() != null ) {
				isEnabled = iRuledProject.getProjectExtRole().getIsEnabled() == 1 ? true : false;
			}
		}
		
		ruledProject.dispose();
		ruledProject = null;
		
		return isEnabled;
	}
	
	/**
	 * Return is extension of a released attachment is compatible with the rules.
	 * 
	 * @param attachmentName
	 * @return
	 */
	public synchronized IProjectExtRole isAttachmentExtensionValid(String attachmentName, String projectKey) {
		
		IProjectExtRole iProjectExtRole = null;
		
		if( attachmentName  == null || attachmentName.isEmpty() ) {
			return iProjectExtRole;
		}
				
		// Takes the text after the last dot: "report.PDF" gives "PDF". A name with no dot gives
		// the whole name, because lastIndexOf returns -1.
		String currentAttachmentExtension = attachmentName.substring( (attachmentName.lastIndexOf(".")+1) , attachmentName.length());
		
		RuledProject ruledProject = new RuledProject(this.getActiveObjects());
		
		IRuledProject[] ruledProjectsArray = ruledProject.getRuledProjectsForProjectKey(projectKey);
		
		if( ruledProjectsArray != null && ruledProjectsArray.length > 0 ) {
			for( int ruledProjectIndex = 0; ruledProjectIndex < ruledProjectsArray.length; ruledProjectIndex ++ ) {
				
				// Stops at the first enabled blocking rule; later rules are not checked.
				if( iProjectExtRole != null ) {
					break;
				}
				
				IRuledProject iRuledProject = ruledProjectsArray[ruledProjectIndex];
				
				// A disabled rule is skipped, so it hides none of the rules after it.
				if( iRuledProject == null || iRuledProject.getProjectExtRole() == null || iRuledProject.getProjectExtRole().getIsEnabled() == 0 ) {
					continue;
				}				
				
				String attachmentsExtensions = iRuledProject.getProjectExtRole().getAttachmentsExtentions();
				
				// Entries are trimmed and compared ignoring case, so "pdf, doc" holds "doc". A rule
				// with no extensions is skipped.
				String[] extensionArray = ((attachmentsExtensions  != null && !attachmentsExtensions.isEmpty() ) ? attachmentsExtensions.trim().split("\\s*,\\s*") : null );
				
				if( extensionArray == null ) {
					continue;
				}
				
				boolean doesCurrentAttachmentIncludedInTheExtensions = false;
				
				for( int extensionIndex= 0; extensionIndex < extensionArray.length; extensionIndex ++ ) {
					if( doesCurrentAttachmentIncludedInTheExtensions ) {
						break;
					}else {
						
						String fileExtension = extensionArray[extensionIndex];
						
						if( currentAttachmentExtension.equalsIgnoreCase(fileExtension) ) {
							doesCurrentAttachmentIncludedInTheExtensions = true;
						}
					}					
				}				
				
				// A whitelist value other than 0 or 1 matches no branch, so such a rule blocks
				// every file.
				boolean isAllowedToUpload = false;
				
				/*Uploaded attachment is allowed, if one of the following entries is met...
				 * 1. In white list attachment settings, user is trying to upload the same extension that is in white list settings...
				 * 2. In black list attachment settings, user is trying to upload the extension that is not listed in the settings...
				 **/
				
				if( doesCurrentAttachmentIncludedInTheExtensions && iRuledProject.getProjectExtRole().getIsWhiteList() == 1 ) { //1. Entry
					isAllowedToUpload = true;
				}else
				if( doesCurrentAttachmentIncludedInTheExtensions && iRuledProject.getProjectExtRole().getIsWhiteList() == 0 ) { 
					isAllowedToUpload = false;
				}else
				if( !doesCurrentAttachmentIncludedInTheExtensions && iRuledProject.getProjectExtRole().getIsWhiteList() == 1 ) {
					isAllowedToUpload = false;
				}else
				if( !doesCurrentAttachmentIncludedInTheExtensions && iRuledProject.getProjectExtRole().getIsWhiteList() == 0 ) { //2. Entry
					isAllowedToUpload = true;
				}
				
				if( !isAllowedToUpload ) {
					iProjectExtRole = iRuledProject.getProjectExtRole();
				} 
			}			
		}
		
		//We have to make sure that there is no other reference to the object...
		if( ruledProject != null ) {
			ruledProject.dispose();
			ruledProject = null;
		}
		
		return iProjectExtRole;
	}
}
