/*
 * Removes every record the plugin stored for a Jira project once that project is deleted. Spring
 * calls afterPropertiesSet to register the instance with the event publisher, and destroy to
 * unregister it. Between those calls, onProjectDeleted receives each ProjectDeletedEvent. The
 * handler runs five cleanup steps in a fixed sequence, all keyed on the project key. Each step
 * catches and logs its own exceptions, so a failure in one step does not stop the later ones.
 * Within a step, child rows are deleted before the parent rows that own them, and each Active
 * Objects helper is disposed after use.
 */
package com.valnovia.jira.jax.servlet.globalListeners;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttCatIssueType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatRestrict;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachCatAccessRestriction;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachCatIssueType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategoryConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.entity.ICategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.object.CategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.entity.ICategorySorting;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.object.CategorySorting;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity.IUserCatSettings;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.object.UserCategorySettings;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IRuledProject;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object.ProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object.RuledProject;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentConfig.AttachmentConfigEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentConfig.IAttachmentConfig;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.AttachmentProjectConfigEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.IAttachProConfig;
import com.valnovia.jira.jax.servlet.db.objects.SchedulerProject;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ProjectDeleteListener implements InitializingBean, DisposableBean{

	private final ActiveObjects activeObjects;
	private final EventPublisher eventPublisher;


	public ProjectDeleteListener(ActiveObjects activeObjects,EventPublisher eventPublisher){
	  this.eventPublisher=eventPublisher;
	  this.activeObjects=activeObjects;
	}

	/**
	 * Does nothing when the event is null or carries no project. Otherwise it runs the steps in
	 * order: project configs, category data, user category settings, extension rules, then backup
	 * scheduler entries.
	 */
	@EventListener
	public void onProjectDeleted(ProjectDeletedEvent projectDeletedEvent){
		try{
			Project project = projectDeletedEvent!=null?projectDeletedEvent.getProject():null;
			if(project!=null){
				//Remove all data from Project Config objects
				removeAttachmentProjectConfig(project);
				//Remove all data from Category objects
				removeAttachmentCategoryConfig(project);
				//Remove all Category Settings User Objects
				removeUserCategorySettings(project);
				//Remove All Ruled Extensions for Projects
				removeRuledProject(project);
				//Remove the backup scheduler entries of the deleted Project
				removeAttachmentsBackupSchedulerProject(project);
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
	}

	/**
	 * Remove the attachment project configs of a project from the database
	 * @param project
	 */
	private void removeAttachmentProjectConfig(Project project){
		try{
			if(project!=null){
				AttachmentProjectConfigEntity attachmentProjectConfigEntity = new AttachmentProjectConfigEntity(activeObjects);
				// Finds every project config record stored under the key. Each record links to one
				// attachment config, which is removed along with it.
				IAttachProConfig[] iAttachProConfigsArray = attachmentProjectConfigEntity.findAttachProConfigArray(project.getKey());
				if(iAttachProConfigsArray!=null && iAttachProConfigsArray.length > 0){
					for(IAttachProConfig iAttachProConfig : iAttachProConfigsArray){
						// The linked attachment config is read from the project config before that
						// row is deleted, so it can still be deleted right afterwards.
						IAttachmentConfig iAttachmentConfig = iAttachProConfig.getAttachmentConfig();

						//Delete from Database
						attachmentProjectConfigEntity.deleteFromDatabase(iAttachProConfig);
						iAttachProConfig=null;
						
						// A separate attachment config helper is created and disposed on each pass
						// of the loop.
						AttachmentConfigEntity attachmentConfigEntity = new AttachmentConfigEntity(activeObjects);
						attachmentConfigEntity.deleteFromDatabase(iAttachmentConfig);
						iAttachmentConfig =null;

						//Dispose
						attachmentConfigEntity.dispose();
						attachmentConfigEntity=null;
					}
					iAttachProConfigsArray=null;
				}
				
				if(attachmentProjectConfigEntity!=null){
					attachmentProjectConfigEntity.dispose();
					attachmentProjectConfigEntity=null;
				}
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
	}
	
	/**
	 * Remove an AttachmentCategoryConfig from the database
	 * @param project
	 */
	private void removeAttachmentCategoryConfig(Project project){
		try{
			if(project!=null){
				AttachmentCategoryConfig attachmentCategoryConfig = new AttachmentCategoryConfig(activeObjects);
				// Looks up the single category config stored for the project key. If there is
				// none, this step only disposes the helper.
				IAttachCatConfig iAttachCatConfig = attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(project.getKey());
				if(iAttachCatConfig!=null){
					
					// Both arrays are read from the config before anything is deleted. The
					// config-level restrictions can therefore still be removed after the
					// categories are gone.
					IAttachmentCategory[] iAttachmentCategoryArray = iAttachCatConfig.getAttachmentCategoryArray();
					IAttachCatRestrict[] iAttachCatAccessRestrictArray = iAttachCatConfig.getIAttachCatAccessRestriction();
					
					//First, Remove all Categories attached with this Config File
					if(iAttachmentCategoryArray!=null){
						// The first pass removes three kinds of child rows from each category: its
						// access restrictions, its issue-type links, and its links to categorized
						// attachments. No category row is deleted until every category's child
						// rows are gone.
						for(IAttachmentCategory iAttachmentCategory : iAttachmentCategoryArray){
							//1. Remove Access Restrictions on the Category
							//2. Remove Attach Issue Type various on the Category
							//3. Remove Categories attached with Attachments
							
							IAttachCatRestrict[] iAttachCatRestrictsArray = iAttachmentCategory.getIAttachCatAccessRestriction();
							IAttCatIssueType[] iAttCatIssueTypesArray = iAttachmentCategory.getIAttachCatIssueTypeArray();
							ICategorizedAttach[] iCategorizedAttachsArray = iAttachmentCategory.getICategorizedAttachments();
							
							if(iAttachCatRestrictsArray!=null){
								AttachCatAccessRestriction attachCatAccessRestriction = new AttachCatAccessRestriction(activeObjects);
								for(IAttachCatRestrict iAttachCatRestrict : iAttachCatRestrictsArray){
									attachCatAccessRestriction.deleteFromDatabase(iAttachCatRestrict);
									iAttachCatRestrict=null;
								}
								attachCatAccessRestriction.dispose();
								attachCatAccessRestriction=null;
							}
							if(iAttCatIssueTypesArray!=null){
								AttachCatIssueType attachCatIssueType = new AttachCatIssueType(activeObjects);
								for(IAttCatIssueType iAttCatIssueType : iAttCatIssueTypesArray){
									attachCatIssueType.deleteFromDatabase(iAttCatIssueType);
									iAttCatIssueType=null;
								}
								attachCatIssueType.dispose();
								attachCatIssueType=null;
							}
							if(iCategorizedAttachsArray!=null){
								CategorizedAttachments categorizedAttachments = new CategorizedAttachments(activeObjects);
								for(ICategorizedAttach iCategorizedAttach : iCategorizedAttachsArray){
									categorizedAttachments.deleteFromDatabase(iCategorizedAttach);
									iCategorizedAttach=null;
								}
								categorizedAttachments.dispose();
								categorizedAttachments=null;
							}
						}
						
						//Remove all Attachment Categories individually
						AttachmentCategory attachmentCategory = new AttachmentCategory(activeObjects);
						for(IAttachmentCategory iAttachmentCategory : iAttachmentCategoryArray){
							attachmentCategory.deleteFromDatabase(iAttachmentCategory);
							iAttachmentCategory=null;
						}
						attachmentCategory.dispose();
						attachmentCategory=null;
						
						//Now Remove IAttachCatAccessRestriction from IAttachmentCategory config file
						if(iAttachCatAccessRestrictArray!=null){
							AttachCatAccessRestriction attachCatAccessRestriction = new AttachCatAccessRestriction(activeObjects);
							for(IAttachCatRestrict iAttachCatRestrict : iAttachCatAccessRestrictArray){
								attachCatAccessRestriction.deleteFromDatabase(iAttachCatRestrict);
								iAttachCatRestrict=null;
							}
							attachCatAccessRestriction.dispose();
							attachCatAccessRestriction=null;
						}
						
					}
					
					
					//Remove the IAttachmentCategory Config File
					attachmentCategoryConfig.deleteFromDatabase(iAttachCatConfig);
					iAttachCatConfig=null;
				}
				
				if(attachmentCategoryConfig!=null){
					attachmentCategoryConfig.dispose();
					attachmentCategoryConfig=null;
				}
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
	}
	
	private void removeUserCategorySettings(Project project){
		try{
			if(project!=null){
				UserCategorySettings userCategorySettings = new UserCategorySettings(activeObjects);
				// Returns every user settings record stored under the project key. Each one owns
				// sorting and filter rows.
				IUserCatSettings[] iUserCatSettingsArray = userCategorySettings.findIUserCategorySettings(project.getKey());
				
				if(iUserCatSettingsArray!=null){
					// A record's sorting and filter rows are deleted before the settings record
					// itself, so no child row is left pointing at a removed parent.
					for(IUserCatSettings iUserCatSettings : iUserCatSettingsArray){
						ICategorySorting[] iCategorySortingsArray = iUserCatSettings.getCategorySortingArray();
						ICategoryFilter[] iCategoryFiltersArray = iUserCatSettings.getCategoryFilterArray();
						
						if(iCategorySortingsArray!=null){
							CategorySorting categorySorting = new CategorySorting(activeObjects);
							for(ICategorySorting iCategorySorting : iCategorySortingsArray){
								categorySorting.deleteFromDatabase(iCategorySorting);
								iCategorySorting=null;
							}
							categorySorting.dispose();
							categorySorting=null;
						}
						if(iCategoryFiltersArray!=null){
							CategoryFilter categoryFilter = new CategoryFilter(activeObjects);
							for(ICategoryFilter iCategoryFilter : iCategoryFiltersArray){
								categoryFilter.deleteFromDatabase(iCategoryFilter);
								iCategoryFilter=null;
							}
							categoryFilter.dispose();
							categoryFilter =null;
						}
						
						//Delete the CategoryUserProjectSettings complete
						userCategorySettings.deleteFromDatabase(iUserCatSettings);
					}
				}
				
				if(userCategorySettings!=null){
					userCategorySettings.dispose();
					userCategorySettings=null;
				}
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
	}
	
	private void removeRuledProject(Project project){
		try{
			ProjectExtRole projectExtRole = new ProjectExtRole(activeObjects);
			RuledProject ruledProject = new RuledProject(activeObjects);
			// Every ruled-project link for this key. Each link ties the project to one extension
			// role.
			IRuledProject[] ruledProjectsArray = ruledProject.getRuledProjectsForProjectKey(project.getKey());
			if(ruledProjectsArray!=null){
				for(IRuledProject iRuledProject: ruledProjectsArray){
					// The role is taken from the link before the link is deleted, so the role can
					// be checked once its link to this project is gone.
					IProjectExtRole iProjectExtRole = iRuledProject.getProjectExtRole();
					
					//Remove this Project from ruled Project
					ruledProject.deleteFromDatabase(iRuledProject);
					iRuledProject =null;
					
					//Now remove the extension role if no project has it attached any more
					IRuledProject[] iRuledProjectsArray = iProjectExtRole.getIRuledProjectsArray();
					if(iRuledProjectsArray==null || iRuledProjectsArray.length==0){
						projectExtRole.deleteFromDatabase(iProjectExtRole);
						iProjectExtRole=null;
					}
				}	
			}
			
			if(projectExtRole!=null){
				projectExtRole.dispose();
				projectExtRole=null;
			}
			if(ruledProject!=null){
				ruledProject.dispose();
				ruledProject=null;
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
	}
	
	private void removeAttachmentsBackupSchedulerProject(Project project){
		try{
			if(project!=null){
				SchedulerProject schedulerProject = new SchedulerProject(activeObjects);
				// A single helper call removes every backup scheduler entry for the project key.
				schedulerProject.deleteAttachBackupSchedulerByProjectKey(project.getKey());
				schedulerProject.dispose();
				schedulerProject=null;
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e,null);
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registration is what makes the publisher deliver ProjectDeletedEvent to the
		// @EventListener method. Without it the cleanup never runs.
		eventPublisher.register(this);
		
	}

	@Override
	public void destroy() throws Exception {
		// Unregistering stops event delivery to this bean once Spring destroys it.
		eventPublisher.unregister(this);
		
	}
}
