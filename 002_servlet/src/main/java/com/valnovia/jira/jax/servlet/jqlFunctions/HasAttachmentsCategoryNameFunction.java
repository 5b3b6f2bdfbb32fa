/*
 * Matches issues that have attachments filed under one or more named attachment categories. The
 * search loads every category, keeps the enabled ones whose name equals an argument ignoring case,
 * and groups them by lower-cased project key. It then walks the issues from
 * newIssuesInHistoryIterator and, for each kept category of the issue's project, asks the
 * categorized attachment store for rows with that category, project and issue. Exceptions are
 * logged and the ids found so far are returned.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HasAttachmentsCategoryNameFunction extends JamJQLFunctionsDelegate
{
	/**
	 * Used both to load the categories and to look up categorized attachments.
	 */
	private final ActiveObjects activeObjects;
	
	public static final int MIN_NUMBER_OF_ARG = 1;
	/**
	 * validate accepts up to this many arguments; the search itself compares every argument it is
	 * given.
	 */
	public static final int MAX_NUMBER_OF_ARG = 3;
	
	public HasAttachmentsCategoryNameFunction(final PluginLicenseManager pluginLicenseManager, final ActiveObjects activeObjects)
    {
        super(pluginLicenseManager);
        this.activeObjects = activeObjects;
    }
    
    @Override
    public JiraDataType getDataType() 
    {
        return JiraDataTypes.ISSUE;
    }
    
    @Override
    public int getMinimumNumberOfExpectedArguments() 
    {
    	return MIN_NUMBER_OF_ARG;
    }

    @Override
    public ArrayList<QueryLiteral> getQueryLiteralValuesList(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause)
    {
    	return newIssuesIdsQueryLiteralList(functionOperand, getCurrentUsername());
    }
    
    @Override
	public MessageSet validate(boolean isLicenseValid, ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause) 
	{
    	dispose_Content();
    	
    	return validateNumberOfArgs(operand, MAX_NUMBER_OF_ARG);
	}
    
    @Override
    protected MessageSet validateNumberOfArgs(FunctionOperand operand, int expected)
    {
    	MessageSet messageSet = new MessageSetImpl();
    	
    	try
		{
    		List<String> argsList = operand.getArgs();
    	    	    		
    		if (argsList != null && argsList.size() != 0)
            {
    			int numberOfArguments = argsList.size();
    			    			
    			if (numberOfArguments > expected)
    	    	{
    	    		messageSet = super.validateNumberOfArgs(operand, expected);
    	    	}
            }
		}
    	catch(Exception ex)
		{
			ISLogger.getLogger().writeExceptionLog(ex, null);
		}
    	
    	return messageSet;
    }
    
    
    private ArrayList<QueryLiteral> newIssuesIdsQueryLiteralList(FunctionOperand functionOperand, String username)
    {
    	ArrayList<QueryLiteral> issuesIdsList = new ArrayList<QueryLiteral>();
		
		try
		{
			List<String> argsList = functionOperand.getArgs();
			
	    	if (argsList != null)
	    	{
				AttachmentCategory attachmentCategory = new AttachmentCategory(activeObjects);
				
				IAttachmentCategory[] iAttachmentCategoriesArray = attachmentCategory.getAttachmentCategoriesArray();
	    		
				if (iAttachmentCategoriesArray != null)
				{
					
					// Lower-cased project keys make the later lookup case-insensitive: a category
					// stored under 'abc' serves project 'ABC'.
					HashMap<String, List<IAttachmentCategory>> iAttachmentCategoryMap = new HashMap<String, List<IAttachmentCategory>>();
					List<IAttachmentCategory> iAttachmentCategoriesList = new ArrayList<IAttachmentCategory>();
					String categoryName = null;
					String arg = null;
					
					for (IAttachmentCategory iAttachmentCategory : iAttachmentCategoriesArray)
					{
						categoryName = iAttachmentCategory.getCategoryName();
						
						// getIsEnabled must equal 1; a category with no config, or with any other
						// value, is never matched.
						if (categoryName != null && !categoryName.isEmpty() && iAttachmentCategory.getAttachmentCategoryConfig() != null && iAttachmentCategory.getAttachmentCategoryConfig().getIsEnabled() == 1)
						{
							for (int i = 0; i < argsList.size(); i++)
							{
								arg = argsList.get(i);
								
								// Every argument is compared, so repeating a name, as in ('Docs',
								// 'docs'), adds the same category twice and doubles its matches.
								if (arg != null && !arg.isEmpty() && arg.equalsIgnoreCase(categoryName))
								{
									iAttachmentCategoriesList.add(iAttachmentCategory);
									
									// A category with a null project key throws here and ends the
									// search before any issue is scanned, so no ids are returned.
									List<IAttachmentCategory> iAttachmentCategories = iAttachmentCategoryMap.get(iAttachmentCategory.getProjectKey().toLowerCase());
									
									if (iAttachmentCategories == null)
									{
										iAttachmentCategories = new ArrayList<IAttachmentCategory>();
										
										iAttachmentCategoryMap.put(iAttachmentCategory.getProjectKey().toLowerCase(), iAttachmentCategories);
									}
									
									iAttachmentCategories.add(iAttachmentCategory);
								}
							}
						}
					}
					
					// The categories are grouped before the issue loop, so the category table is
					// read once per search rather than once per issue.
					Iterator<Issue> issuesItr = newIssuesInHistoryIterator(functionOperand);
					
					if (issuesItr != null)
					{
						Issue issue = null;
						Project project = null;
						List<IAttachmentCategory> iAttachmentCategories = null;
						ICategorizedAttach[] iCategorizedAttachsArray = null;
						CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());
						
						while(issuesItr.hasNext())
						{
							issue = issuesItr.next();
				        	project = issue.getProjectObject();
				        	
				        	// Issues in projects with no matching category are skipped without a
				        	// store lookup.
				        	iAttachmentCategories = iAttachmentCategoryMap.get(project.getKey().toLowerCase());
				        	
				        	if (iAttachmentCategories != null && iAttachmentCategories.size() > 0)
				        	{
				        		for (IAttachmentCategory iAttachmentCategory : iAttachmentCategories)
					        	{
				        			// Any non-empty result adds the issue; the loop does not stop
				        			// there, so each further matching category adds it again.
				        			iCategorizedAttachsArray = categorizedAttachments.findCategorizedAttachmentsBy(iAttachmentCategory.getID(), project.getId(), issue.getId());
				        		
				        			if (iCategorizedAttachsArray != null && iCategorizedAttachsArray.length > 0)
				        			{
				        				issuesIdsList.add(new QueryLiteral(functionOperand, issue.getId()));
				        			}
					        	}
				        	}
						}
					}
				}
	    	}
		}
		catch(Exception ex)
		{
			ISLogger.getLogger().writeExceptionLog(ex, null);
		}
			
		return issuesIdsList;
    }
	
	private ActiveObjects getActiveObjects()
    {
    	return this.activeObjects;
    }
}
