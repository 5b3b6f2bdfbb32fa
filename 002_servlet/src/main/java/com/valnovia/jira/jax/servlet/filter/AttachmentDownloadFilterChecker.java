/*
 * Decides whether a Jira attachment passes each of three download filters held by a container:
 * category, file extension and size. Each check reads its criterion from the container given to
 * the constructor. An empty criterion lets every attachment pass; for size, that means a value of
 * zero or less. A check returns false when the attachment or the container is null, and also when
 * an exception is thrown, which is logged. The category check also looks up the attachment's
 * category record through Active Objects, using the project, issue and attachment ids. After
 * dispose drops the container, every check returns false.
 */
package com.valnovia.jira.jax.servlet.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.servlet.attachmentFilter.AttachmentDownloadFilterContainer;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.util.List;

public class AttachmentDownloadFilterChecker {
	private AttachmentDownloadFilterContainer attachmentDownloadFilterContainer =null;
	private ActiveObjects activeObjects =null;
	
	public AttachmentDownloadFilterChecker(AttachmentDownloadFilterContainer attachmentDownloadFilterContainer,ActiveObjects activeObjects){
		this.attachmentDownloadFilterContainer=attachmentDownloadFilterContainer;
		this.activeObjects =activeObjects;
	}

	public void dispose(){
		attachmentDownloadFilterContainer=null;
	}
	
	/**
	 * An attachment with no category record passes only when the filter list contains
	 * "Uncategorized", in any letter case. A categorized attachment passes when its category name
	 * equals any filter entry, ignoring case. A record whose category is null or has no valid name
	 * never passes.
	 */
	public boolean isAttachmentCategoryValid(Attachment attachment){
		boolean isAttachmentCategoryValid =false;
		try{
			if(attachment!=null && getAttachmentDownloadFilterContainer()!=null){
				List<String> categoriesFilterList = getAttachmentDownloadFilterContainer().getCategoriesList();
				if(categoriesFilterList!=null && categoriesFilterList.size()>0){
					Issue issue = attachment.getIssue();
					Project project = issue.getProjectObject();
					// A new lookup helper is created on each call and disposed below once the
					// category has been decided.
					CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());
					ICategorizedAttach iCategorizedAttach = categorizedAttachments.findCategorizedAttachmentBy(project.getId(),issue.getId(), attachment.getId());
					if(iCategorizedAttach==null){
						for(int i=0;i<categoriesFilterList.size();i++){
							if(categoriesFilterList.get(i).equalsIgnoreCase("Uncategorized")){
								isAttachmentCategoryValid=true;
								break;
							}
						}
					}else{
						IAttachmentCategory iAttachmentCategory = iCategorizedAttach.getAttachmentCategory();
						if(iAttachmentCategory!=null){
							for(int i=0;i<categoriesFilterList.size();i++){
								String categoryName =categoriesFilterList.get(i);
								if(iAttachmentCategory!=null && Utilities.isStringValid(iAttachmentCategory.getCategoryName()) && iAttachmentCategory.getCategoryName().equalsIgnoreCase(categoryName)){
									isAttachmentCategoryValid=true;
									break;
								}
							}
						}
					}
					categorizedAttachments.dispose();
					categorizedAttachments =null;
				}else{
					isAttachmentCategoryValid=true;
				}
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return isAttachmentCategoryValid;
	}
	
	public boolean isAttachmentTypeValid(Attachment attachment){
		boolean isAttachmentTypeValid =false;
		try{
			if(attachment!=null && getAttachmentDownloadFilterContainer()!=null){
				List<String> attachmentsTypesList = getAttachmentDownloadFilterContainer().getAttachmentTypesList();
				if(attachmentsTypesList.size()>0){
					// The extension is the text after the last dot, so "report.tar.gz" gives "gz".
					// A name with no dot gives the whole name, because lastIndexOf returns -1 and
					// adding 1 starts the substring at 0.
					String currentAttachmentType = attachment.getFilename().substring(attachment.getFilename().lastIndexOf(".")+1);
					for(int i=0;i<attachmentsTypesList.size();i++){
						String filterAttachmentType = attachmentsTypesList.get(i);
						// Both sides are trimmed and compared ignoring case, so a configured "
						// PDF" matches "file.pdf".
						if(filterAttachmentType.trim().equalsIgnoreCase(currentAttachmentType.trim())){
							isAttachmentTypeValid =true;
							break;
						}
					}
				}else{
					isAttachmentTypeValid=true;
				}
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return isAttachmentTypeValid;
	}
	
	public boolean isAttachmentSizeValid(Attachment attachment){
		boolean isAttachmentSizeValid =false;
		try{
			if(attachment!=null && getAttachmentDownloadFilterContainer()!=null){
				int sizeFilter = getAttachmentDownloadFilterContainer().getAttachmentSize();
				if(sizeFilter>0){
					// Integer division by 1,000,000 truncates. 2,500,000 bytes counts as 2, so
					// with a filter of 2 it fails the strict greater-than test below, while
					// 3,000,000 bytes (3) passes.
					long currentAttachmentSize= attachment.getFilesize()/1000000; //Filesize in MB
					if(currentAttachmentSize>sizeFilter){
						isAttachmentSizeValid=true;
					}
				}else{
					isAttachmentSizeValid=true;
				}
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return isAttachmentSizeValid;
	}
	
	private AttachmentDownloadFilterContainer getAttachmentDownloadFilterContainer() {
		return attachmentDownloadFilterContainer;
	}
	
	private ActiveObjects getActiveObjects() {
		return activeObjects;
	}
}
