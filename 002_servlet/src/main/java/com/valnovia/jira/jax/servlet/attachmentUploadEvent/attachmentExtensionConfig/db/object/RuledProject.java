package com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IRuledProject;

import java.util.List;

/**
 * Reads and writes the rows that link projects to extension rules.
 */
public class RuledProject extends GeneralEntity<IRuledProject> {

	private static final String FLD_PROJECT_KEY = "PROJECT_KEY";
	
	public RuledProject(ActiveObjects activeObjects) {
		super(IRuledProject.class, activeObjects);
	}

	/**
	 * Create new IRuledProject row.
	 * @param iProjectExtRole
	 * @param projectId
	 * @param projectKey
	 * @return
	 */
	public IRuledProject newRuledProject(IProjectExtRole iProjectExtRole, long projectId, String projectKey) {
	
		IRuledProject iRuledProject = newEntity();
		
        setRuledProjectValues(iRuledProject, iProjectExtRole, projectId, projectKey);
        iRuledProject.save();
        
        return iRuledProject;

	}
	
	/**
	 * Update IRuledProject row.
	 * @param iRuledProject
	 * @param iProjectExtRole
	 * @param projectId
	 * @param projectKey
	 */
	public void updateRuledProject(IRuledProject iRuledProject,IProjectExtRole iProjectExtRole, long projectId, String projectKey) {
	
		if(iRuledProject != null) {
			setRuledProjectValues(iRuledProject, iProjectExtRole, projectId, projectKey);		
			iRuledProject.save();
		}
	}
	
	/**
	 * Replace all ruled projects of a rule: the existing ones are deleted and new ones are created from the key list.
	 * @param iProjectExtRole
	 * @param iRuledProjectsArray
	 * @param projectKeysList
	 */
	public void updateRuledProjects(IProjectExtRole iProjectExtRole, IRuledProject[] iRuledProjectsArray, List<String> projectKeysList) {
		
		try {
			
			if(iRuledProjectsArray != null) {
				for(IRuledProject iRuledProject : iRuledProjectsArray) {        		
	        		//Delete every existing row; they are recreated from the key list below.
	        		deleteFromDatabase(iRuledProject);
	        		iRuledProject = null;
				}
				
				createRuledProjects(iProjectExtRole, projectKeysList);
			}
			
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Put into database multiple rules for multiple projects for this rule.
	 * @param iProjectExtRole
	 * @param projectKeysList
	 */
	public void createRuledProjects(IProjectExtRole iProjectExtRole, List<String> projectKeysList) {
		try {
			
			// Keys with no matching project are skipped. A repeated key creates a second row for
			// the same project.
			if(projectKeysList != null) {				
				for(String projectKey : projectKeysList) {
		    		
		    		Project project = JamUtils.findProjectByKey(projectKey);
		    		
		    		if( project != null ) {        			
		    			newRuledProject(iProjectExtRole, project.getId(), projectKey);
		    		}
		    	}
			}
			
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Get ruled project rows from database for a project key. Project key can be assigned to multiple rule.
	 * @param projectKey
	 * @return
	 */
	public IRuledProject[] getRuledProjectsForProjectKey(String projectKey) {
		
		IRuledProject[] ruledProjectsArray = null;
		
		try {
			
			if(projectKey != null && !projectKey.isEmpty()) {
				Condition condition = new Condition();		        
				condition.addCondition(FLD_PROJECT_KEY, projectKey);
				ruledProjectsArray = this.getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
			}
			
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
			
		return ruledProjectsArray;
	}
	
	/**
	 * Get appropriate IRuledProject row from database.
	 * @param projectKey
	 * @return
	 */
	public IRuledProject getRuledProjectForProjectKey(String projectKey) {
		
		IRuledProject ruledProject = null;
		
		try {		
			
			if(projectKey != null && !projectKey.isEmpty()) {
				Condition condition = new Condition();		        
		        condition.addCondition(FLD_PROJECT_KEY, projectKey);		        
		        IRuledProject[] ruledProjectsArray = this.getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
		        
		        if(ruledProjectsArray != null && ruledProjectsArray.length > 0) {
		        	ruledProject = ruledProjectsArray[0];
		        }
			}
				        
	    }catch(Exception e) {
	    	ISLogger.getLogger().writeExceptionLog(e, null);
	    }
		
		return ruledProject;		
	}
	
	/**
	 * Update attributes of an IRuledProject row.
	 * @param iRuledProject
	 * @param iProjectExtRole
	 * @param projectId
	 * @param projectKey
	 */
	private void setRuledProjectValues(IRuledProject iRuledProject, IProjectExtRole iProjectExtRole, long projectId, String projectKey) {
		
		try {
			
			if(iRuledProject  != null) {
				iRuledProject.setProjectExtRole(iProjectExtRole);
		        iRuledProject.setProjectId(projectId);
		        iRuledProject.setProjectKey(projectKey);
			}
			
		}catch(Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}		
	}
	
	/**
	 * Get extension rule of a project by its project key.
	 * @param projectKey
	 * @return
	 */
	public IProjectExtRole getProjectExtRoleByProjectKey(String projectKey) {
		
		IProjectExtRole iProjectExtRole = null;

		IRuledProject iRuledProject = getRuledProjectForProjectKey(projectKey);		
	
		// Null when the key has no row or the row has no rule.
		iProjectExtRole = iRuledProject != null ? iRuledProject.getProjectExtRole() : null;
	
		return iProjectExtRole;
	}
}
