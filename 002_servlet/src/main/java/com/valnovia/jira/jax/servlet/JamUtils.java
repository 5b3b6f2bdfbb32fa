/*
 * Static helpers around Jira's ComponentAccessor that find projects, issues, users, groups,
 * project roles and attachments, read attachment content into byte arrays, check and carry out
 * attachment deletion, and bulk-create issues and attachments in a project. Most lookups catch
 * every exception and return null, or an empty or partly filled list, so callers must check their
 * results. Attachment export is a two-step path: getAttachmentsByProjectKey collects a project's
 * attachments into an iterator, and getAttachmentsAsBytesArrayList turns that iterator into
 * AttachmentData records holding name, bytes and source. Deletion first goes through
 * AttachmentService and falls back to a permission check plus AttachmentManager. The class keeps
 * no fields; only attachmentToByteArray is synchronized.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentConfigManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.AttachmentUtils;
import com.valnovia.jira.jax.servlet.utilities.AttachmentData;
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.IOUtils;

/**
 * Every member is static and the class has no fields, so each call reads its Jira components
 * through ComponentAccessor.
 */
public class JamUtils {

	/**
	 * Hard-wired to false, so any code that gates debug logging on this flag never logs.
	 */
	public static boolean isDebugLogsEnabled() {
		return false;
    }
    
	/**
	 * Hard-wired to false, so development-only branches that check this flag never run.
	 */
	public static boolean isDevelopment() {
      return false;
	}
    
    /**
     * A null iterator yields an empty list. An attachment is added only when the file check
     * passes. Any exception ends the loop, is logged, and the records collected so far are
     * returned.
     */
    public static List<AttachmentData> getAttachmentsAsBytesArrayList(Iterator<Attachment> attachmentsItr){
	
		List<AttachmentData> attachmentBytesList = new ArrayList<AttachmentData>();
		
		try{
			if (attachmentsItr != null) {
				
				Attachment  attachment       = null;
				AttachmentManager attachmentManager  = ComponentAccessor.getAttachmentManager();
				
                while (attachmentsItr.hasNext()) {
					
					attachment = attachmentsItr.next();
                    // The version string is fetched and parsed again for each attachment.
                    String jiraVersionStr = JiraUtils.getJiraVersionNumber();
                    
                    // The major version is the text before the first dot: "8.20.1" gives 8 and
                    // "9.4.0" gives 9. A non-numeric first part throws NumberFormatException,
                    // which the outer catch logs, ending the whole loop.
                    String str[] = jiraVersionStr.split("\\.");
                    int    jiraVersion = Integer.parseInt(str[0]);
                    
                    File attachmentFile = null;
                    
                    // Jira 8 and older: check the attachment file itself; newer versions: check the temporary attachment directory
                    if(jiraVersion <= 8){

                        attachmentFile = AttachmentUtils.getAttachmentFile(attachment);
                    }
                    else {

                        AttachmentConfigManager attachmentConfigManager = ComponentAccessor.getComponent(AttachmentConfigManager.class);
                        // On versions above 8 the existence check below tests this directory
                        // rather than a file belonging to the attachment, so every attachment
                        // passes while the directory exists.
                        attachmentFile = attachmentConfigManager.getTemporaryAttachmentDirectory();
                    }

					if (attachmentFile != null && attachmentFile.exists()) {
						// streamAttachmentContent opens the stored content, hands the stream to
						// this consumer and returns whatever the consumer returns.
						byte [] attachmentBytesArray = attachmentManager.streamAttachmentContent(attachment, new com.atlassian.jira.util.io.InputStreamConsumer<byte []>() {
						
							public byte[] withInputStream(InputStream inputStream) throws IOException {
							
								byte []	bytesArray		= null; 
                        		
                        		if (inputStream != null) {
									
									ByteArrayOutputStream attachmentByteArrayOutputStream = new ByteArrayOutputStream();
        
                                	// available() is only an estimate, so it sizes the buffer but
                                	// not the loop. With available() at 0 the buffer is 4096
                                	// bytes, and the loop keeps reading until read returns -1.
                                	byte[] data = new byte[Math.max(inputStream.available(), 4096)];
                                	
                                	int nRead;
                                	
                                	while ((nRead = inputStream.read(data, 0, data.length)) != -1) { 
    
                                    	attachmentByteArrayOutputStream.write(data, 0, nRead);
                                	}
            						
									attachmentByteArrayOutputStream.flush();
                            
                            	    bytesArray	= attachmentByteArrayOutputStream.toByteArray();
								}
								
								// Null when no stream was supplied; the AttachmentData built below
								// then carries null bytes.
								return bytesArray;
							}
						});
						           			 
						AttachmentData attachmentData = new AttachmentData();

						attachmentData.setAttachmentBytes(attachmentBytesArray);					
						attachmentData.setAttachmentName(attachment.getFilename());
						attachmentData.setAttachment(attachment);
					 	attachmentBytesList.add(attachmentData);
					}
			   }
		   }
		}
		catch(Exception exception) {
			
			ISLogger.getLogger().writeExceptionLog(exception, null);
		}
		
		return attachmentBytesList;		
	}

	/**
	 * Returns an iterator over the attachments of every issue in the project. An unaccepted key,
	 * an unknown project or an early error gives an empty iterator. An error partway through
	 * returns the attachments gathered up to that point, after logging.
	 */
	public static Iterator<Attachment> getAttachmentsByProjectKey(String projectKey) {
		
		List<Attachment> attachmentsList = new ArrayList<Attachment>();
		
		try{
			
			// Nothing is looked up unless Utilities.isStringValid accepts the key.
			if(Utilities.isStringValid(projectKey)){
				
				Project project = JamUtils.findProjectByKey(projectKey);
				
				if(project != null){
				
					IssueManager   issueManager   			= ComponentAccessor.getIssueManager();
					AttachmentManager attachmentManager  	= ComponentAccessor.getAttachmentManager();
					
					Collection<Long> issueIdsCollection		= issueManager.getIssueIdsForProject(project.getId());
					
					if(issueIdsCollection != null){
						
						Issue currentIssue = null;
						Long  issueId      = 0L;
						
						for(Iterator<Long> itr = issueIdsCollection.iterator(); itr.hasNext();){
							
							issueId = itr.next();
							
							// Issues are loaded one id at a time. An id that resolves to null is
							// skipped rather than ending the scan.
							currentIssue = issueManager.getIssueObject(issueId);
							
							if(currentIssue != null){

					 			attachmentsList.addAll(attachmentManager.getAttachments(currentIssue));
							}
						}
					}
				}
			}
		}
		catch(Exception exception){
			
		   ISLogger.getLogger().writeExceptionLog(exception, null);
		}
		
		return attachmentsList.iterator();
	}
	
	/**
	 * Returns null, not an empty iterator, when the key is null, the project is not found or the
	 * lookup throws; errors are not logged.
	 */
	public static Iterator<IssueType> getIssueTypesIteratorForProjectKey(String projectKey){
		
		Iterator<IssueType> iterator = null;
		
		try{
			
			Project project = (projectKey != null) ? JamUtils.findProjectByKey(projectKey) : null;
		
			iterator = (project != null) ? ComponentAccessor.getIssueTypeSchemeManager().getIssueTypesForProject(project).iterator() : null;
		}
		catch(Exception exception){
		}
		
		return iterator;
	}
	
	/**
	 * Same as the key-based variant but takes the project directly; a null project gives null.
	 */
	public static Iterator<IssueType> getIssueTypesIteratorForProject(Project project){
		
		Iterator<IssueType> iterator = null;
		
		try{			
			iterator = (project != null) ? ComponentAccessor.getIssueTypeSchemeManager().getIssueTypesForProject(project).iterator() : null;
		}
		catch(Exception exception){
		}
		
		return iterator;
	}
	
	/**
	 * Like the other iterator getters below, returns null on any exception and logs nothing, so
	 * callers must null-check before calling hasNext.
	 */
	public static Iterator<Project> getProjectsIterator(){
		
		Iterator<Project> iterator = null;
		
		try{			
			iterator = ComponentAccessor.getProjectManager().getProjects().iterator();
		}
		catch(Exception exception){
		}
		
		return iterator;
	}
		
	public static Iterator<IssueType> getIssueTypesIterator(){
		
		Iterator<IssueType> iterator = null;
		
		try{			
			iterator = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects().iterator();
		}
		catch(Exception exception){
  		}
		
		return iterator;
	}
	
	public static Iterator<Group> getGroupsIterator(){
		
		Iterator<Group> iterator = null;
		
		try{			
			iterator = ComponentAccessor.getGroupManager().getAllGroups().iterator();
		}
		catch(Exception exception){
		}
		
		return iterator;
	}
		
	public static Iterator<ProjectRole> getProjectRolesIterator(){
		
		Iterator<ProjectRole> iterator = null;
		
		try{			
			iterator = ComponentAccessor.getComponentOfType(ProjectRoleManager.class).getProjectRoles().iterator();
		}
		catch(Exception exception){
		}
		
		return iterator;
	}
		
	public static Iterator<ApplicationUser> getApplicationUsersIterator(){
		
		Iterator<ApplicationUser> iterator = null;
		
		try{			
			iterator = ComponentAccessor.getUserManager().getAllApplicationUsers().iterator();
		}
		catch(Exception exception){
		}
		
		return iterator;
	}
	/**
	 * Returns false when the attachment id is unknown or any step throws. Otherwise the answer
	 * comes from AttachmentService.canDeleteAttachment, using a service context built for the
	 * given user.
	 */
	public static boolean canDeleteAttachmentPermission(ApplicationUser applicationUser, long attachmentId){
        
		boolean canDeleteAttachment = false;
		
        try{

            if(JamUtils.isAttachmentFound(attachmentId)){

                AttachmentService          attachmentService  = ComponentAccessor.getComponent(AttachmentService.class);
                JiraServiceContext         jiraServiceContext = new JiraServiceContextImpl(applicationUser);
                canDeleteAttachment = attachmentService.canDeleteAttachment(jiraServiceContext, attachmentId);

                jiraServiceContext = null;
            }
        }
        catch(Exception exception){

            canDeleteAttachment = false;
        }
        
        return canDeleteAttachment;
	}
	
	public static boolean hasAttachmentsDeletePermission(Issue issue, ApplicationUser applicationUser) {

	   // True when the user holds the delete-all or the delete-own permission on the issue.
	   return hasPermission(ProjectPermissions.DELETE_ALL_ATTACHMENTS.permissionKey(), issue, applicationUser)  	     ||
	          hasPermission(ProjectPermissions.DELETE_OWN_ATTACHMENTS.permissionKey() , issue, applicationUser);
	}
	
	/**
	 * Unlike most helpers here this has no try block, so exceptions from the permission manager
	 * reach the caller. The plain string key is wrapped in a ProjectPermissionKey.
	 */
	public static boolean hasPermission(String permissionKey, Issue issue, ApplicationUser applicationUser) {

		PermissionManager permissionManager = ComponentAccessor.getPermissionManager();		
		
		return permissionManager.hasPermission(new ProjectPermissionKey(permissionKey), issue, applicationUser);
	}
	
	/**
	 * Linear scan over all users, comparing numeric ids and stopping at the first match. If the
	 * user iterator came back null, the hasNext call throws, the catch swallows it, and null is
	 * returned.
	 */
	public static ApplicationUser findApplicationUserById(long id){

		ApplicationUser foundApplicationUser = null;
		
		try{		
			Iterator<ApplicationUser> itr = JamUtils.getApplicationUsersIterator();
			
			ApplicationUser currentApplicationUser = null;
			
	        while(itr.hasNext() && foundApplicationUser == null){
	        	
	        	currentApplicationUser = itr.next();
	        	
	        	if(currentApplicationUser.getId().longValue() == id){

	        		foundApplicationUser = currentApplicationUser;
	        	}	        	 	
	        }
		}
		catch(Exception exception){
		}
		
		return foundApplicationUser;
	}
		
	public static ApplicationUser findApplicationUserByUsername(String username){

		ApplicationUser applicationUser = null;
		
		try{		
			// Returns whatever getUserByName returns; exceptions become null.
			applicationUser = ComponentAccessor.getUserManager().getUserByName(username);
		}
		catch(Exception exception){
		}
		
		return applicationUser;
	}
	
	/**
	 * Linear scan with an exact, case-sensitive name match. A null groupName never matches,
	 * because equals(null) is false.
	 */
	public static Group findGroupByName(String groupName){

		Group foundGroup = null;
		
		try{		
			Iterator<Group> itr = JamUtils.getGroupsIterator();
			
			Group currentGroup = null;
			
	        while(itr.hasNext() && foundGroup == null){
	        	
	        	currentGroup = itr.next();
	        	
	        	if(currentGroup.getName().equals(groupName)){

	        		foundGroup = currentGroup;
	        	}
	        	
	        }
		}
		catch(Exception exception){
		}
		
		return foundGroup;
	}
	
	public static Project findProjectByKey(String projectKey){
		
		Project project = null;
				
		try{		
			// Exceptions from the project manager are swallowed, so an error and a missing key
			// both give null.
			project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
		}
		catch(Exception exception) {
	    }
		
		return project;
	}	
	
	public static Project findProjectById(long projectId){
		
		Project project = null;
				
		try{		
			project = ComponentAccessor.getProjectManager().getProjectObj(projectId);
		}
		catch(Exception exception){
		}
		
		return project;
	}
	
	/**
	 * The issue-key match ignores case, so a lower-case form of a key finds the same issue.
	 */
	public static Issue findIssueByKey(String issueKey){
	
		Issue issue = null;
		
		try{		
			issue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(issueKey);	
		}
		catch(Exception exception){
		}
		
		return issue;
	}

    public static Issue findIssueById(long issueId){
	
		Issue issue = null;
		
		try{		
			issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);	
		}
		catch(Exception exception){
		}
		
		return issue;
	}
	
	/**
	 * Returns null on error after logging, so callers cannot tell an error apart from having no
	 * iterator at all.
	 */
	public static Iterator<Long> findIssueIdsForProject(long projectId){
		
		Iterator<Long> issuesIds = null;
		
		try {
			
		        issuesIds = ComponentAccessor.getIssueManager().getIssueIdsForProject(projectId).iterator();
		}
		catch(Exception exception){
			                    
			    ISLogger.getLogger().writeExceptionLog(exception, null);                         
		}
		
		return issuesIds;
	}
		
    /**
     * Exceptions are turned into null, so callers see the same result as for an unknown id.
     */
    public static Attachment findAttachmentById(long attachmentId) {

        Attachment attachment = null;
        
        try{
            
            attachment = ComponentAccessor.getAttachmentManager().getAttachment(attachmentId);	
        }
        catch(Exception exception){
            attachment = null;	
        } 	
            
        return attachment;
    }
    
    /**
     * The starting value of true is overwritten on every path, so the result depends only on
     * whether findAttachmentById returns an attachment.
     */
    public static boolean isAttachmentFound(long attachmentId) {

        boolean isAttachmentFound = true;
        
        try{
            
            isAttachmentFound = findAttachmentById(attachmentId) != null ? true : false;	
        }
        catch(Exception exception){

            isAttachmentFound = false;	
        } 	
        
        return isAttachmentFound;
    }	

	/**
	 * Deletion needs a logged-in user. With none, nothing happens and the fallback does not run,
	 * because the fallback lives only in the catch. If the service call throws, the fallback
	 * reloads the attachment, rechecks permission through canDeleteAttachmentPermission, and
	 * deletes through the attachment manager. Errors in the fallback are ignored.
	 */
	public static void deleteAttachmentById(long attachmentId){
		
       try{
		
			ApplicationUser applicationUser		= UserUtils.getLoggedInUser();
				
			if(applicationUser != null){
					
					AttachmentService 		   attachmentService  = ComponentAccessor.getComponent(AttachmentService.class);
					JiraServiceContext         jiraServiceContext = new JiraServiceContextImpl(applicationUser);
					attachmentService.delete(jiraServiceContext, attachmentId);					
			}
		}
		catch(Exception exception){
		
				// fall back to deleting directly through the attachment manager
				try{
		
						Attachment attachment = JamUtils.findAttachmentById(attachmentId);
						ApplicationUser applicationUser = UserUtils.getLoggedInUser();
				
						if(attachment != null && applicationUser != null && JamUtils.canDeleteAttachmentPermission(applicationUser, attachmentId)){
		
							ComponentAccessor.getAttachmentManager().deleteAttachment(attachment);
						}																		
		    	} 
				catch(Exception ex1){
		    	}
			}
		}
		
		/**
		 * Linear scan over all project roles by numeric id, stopping at the first match. A null
		 * roles iterator makes hasNext throw, which is swallowed, so null is returned.
		 */
		public static ProjectRole findProjectRoleById(long projectRoleId){

		ProjectRole foundProjectRole = null;
		
		try{		
			Iterator<ProjectRole> itr = JamUtils.getProjectRolesIterator();
			
			ProjectRole currentProjectRole = null;
			
	        while(itr.hasNext() && foundProjectRole == null){
	        	
	        	currentProjectRole = itr.next();
	        	
	        	if(currentProjectRole.getId().longValue() == projectRoleId){

	        		foundProjectRole = currentProjectRole;
	        	}        	 	
	        }
		}
		catch(Exception exception){
		}
		
		return foundProjectRole;
	}
	
	/**
	 * Synchronized on JamUtils.class, so only one thread reads attachment content through this
	 * method at a time. Returns null for a zero-size attachment or on any error, including a null
	 * attachment, and logs the error. The read loop matches getAttachmentsAsBytesArrayList.
	 */
	public static synchronized byte [] attachmentToByteArray(Attachment attachment){
		
		byte []	attachmentBytesArray = null; 
		
		try {
		
			if(attachment.getFilesize() > 0){
				
				attachmentBytesArray = ComponentAccessor.getAttachmentManager().streamAttachmentContent(attachment, new com.atlassian.jira.util.io.InputStreamConsumer<byte []>() {
				
					public byte[] withInputStream(InputStream inputStream) throws IOException {
					
						byte []	bytesArray	= null; 
						
						if (inputStream != null) {
							
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					 
							byte[] data = new byte[Math.max(inputStream.available(), 4096)];
							
							int nRead;
							
							while ((nRead = inputStream.read(data, 0, data.length)) != -1) { 
	
								buffer.write(data, 0, nRead);
							}
						
							buffer.flush();
						
							bytesArray	= buffer.toByteArray();
						}
				
						return bytesArray;
					}
				});
			}
		}
		catch(Exception e){
			
			ISLogger.getLogger().writeExceptionLog(e, null);
			attachmentBytesArray = null;
		} 
		
		return attachmentBytesArray;
	}
    
    /**
     * For each issue in the project, copies one fixed local image to a temp file and attaches it
     * under a numbered name. The logged-in user is the author. The counter starts at 0, so the
     * third issue gets "Small-Crystal-Mill(2).jpg". An exception stops the remaining issues;
     * attachments already created stay.
     */
    public static void addBulkAttachments(String userName, String projectKey) {
        
        try {
            
            ProjectManager projectManager = ComponentAccessor.getProjectManager();
            IssueManager   issueManager   = ComponentAccessor.getIssueManager();
            
            Project project = projectManager.getProjectByCurrentKey(projectKey);
            
            // All issues of the project are loaded in one call from their ids. An unknown key
            // makes project null, and the resulting exception is caught and logged.
            List<Issue> issuesList = issueManager.getIssueObjects(issueManager.getIssueIdsForProject(project.getId()));
            Iterator<Issue>  issuesItr = issuesList.iterator();
            int i = 0;
            
            while(issuesItr.hasNext()) {
                
                Issue issue = issuesItr.next();
                
                InputStream attachmentInputStream = new FileInputStream(new File("C:/**/******/Pictures/Saved Pictures/Small-Crystal-Mill.jpg"));
                // The null suffix makes createTempFile use ".tmp", and the prefix keeps the image
                // name for easy recognition.
                File attachmentTempFile           = File.createTempFile("temp-Small-Crystal-Mill.jpg", null);
                FileOutputStream attachmentOutPutStream = new FileOutputStream(attachmentTempFile);
                
                IOUtils.copy(attachmentInputStream, attachmentOutPutStream);
                attachmentInputStream.close();
                attachmentOutPutStream.close();
                
                // The MIME type comes from the file-name extension only, looked up in the default
                // MimetypesFileTypeMap.
                MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
                
                String attachmentType = mimeTypesMap.getContentType("Small-Crystal-Mill.jpg");
               
                CreateAttachmentParamsBean newAttachment = new CreateAttachmentParamsBean.Builder(attachmentTempFile, "Small-Crystal-Mill("+i+").jpg", attachmentType, UserUtils.getLoggedInUser(), issue).build();
                
                ComponentAccessor.getAttachmentManager().createAttachment(newAttachment);
                
                // The temp file is deleted only after createAttachment returns. If that call
                // throws, the catch ends the run and that issue's temp file is left in place.
                attachmentTempFile.delete();
				i++;
            }
        }
        catch(Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        }
    }
    
    /**
     * Creates numberOfIssues issues in the project, with the named user as reporter and creator.
     * Summaries and descriptions are numbered from 0, so a count of 3 gives "(0)", "(1)" and
     * "(2)". A count of zero or less creates nothing. Any exception stops the rest, leaves the
     * earlier issues in place, and is logged.
     */
    public static void createBulkIssues(String userName, String projectKey, int numberOfIssues){
	    
	    try {
		    
		    UserManager userManager = ComponentAccessor.getUserManager();
		    
		    ApplicationUser applicationUser = userManager.getUserByName(userName);
		    
		    ProjectManager projectManager = ComponentAccessor.getProjectManager();
		    Project        project        = projectManager.getProjectByCurrentKey(projectKey);
		    
		    IssueManager   issueManager   = ComponentAccessor.getIssueManager();
		    IssueFactory   issueFactory   = ComponentAccessor.getIssueFactory();
		    
		    
		    for(int i = 0; i < numberOfIssues; i++) {
		    
				// A fresh MutableIssue from the factory is filled in on each pass, so no field
				// carries over between issues.
				MutableIssue issueObject = issueFactory.getIssue();
				
				issueObject.setProjectId(project.getId());
				issueObject.setIssueTypeId("10001");
				issueObject.setReporter(applicationUser);
				issueObject.setSummary("Auto Generated Issue (" + i + ")");
				issueObject.setDescription("Auto Generated Issue Description (" + i + ")");
			
				// The issue is persisted here, on behalf of applicationUser; an unknown user name
				// leaves it null.
				issueManager.createIssueObject(applicationUser, issueObject);
		    }
	    }
	    catch(Exception e) {
		   ISLogger.getLogger().writeExceptionLog(e, null);
	    }
    }
      

}
