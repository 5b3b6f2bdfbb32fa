/*
 * Turns a delegate list of issue ids into a JamJQLDataContainer that groups issues by project key.
 * newJamJQlFunctionData always builds a fresh instance and stores it in a public static field, so
 * that field holds the most recently created one. The caller sets the delegate, then calls
 * getJamJQLDataContainer, which loads each issue and files it under its project.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JamJQlFunctionData {
	
	/**
	 * Shared across all callers; each factory call overwrites it.
	 */
	public static JamJQlFunctionData jamJQlFunctionData = null;
	
	private JamOperandListDelegate jamOperandListDelegate = null;
	
	private JamJQlFunctionData(){}
	
	public static JamJQlFunctionData newJamJQlFunctionData()
	{
	   if(jamJQlFunctionData == null)
	   {
	   }
	   // This runs whatever the check above found, so every call returns a new instance.
	   jamJQlFunctionData = new JamJQlFunctionData();
	   return jamJQlFunctionData;
	}
	
	/**
	 * Once the delegate is cleared, getJamJQLDataContainer returns null.
	 */
	public void dispose(){
		jamOperandListDelegate = null;
	}
	
	public void setJamOperandListDelegate(JamOperandListDelegate jamOperandListDelegate){
		this.jamOperandListDelegate = jamOperandListDelegate;
	}
	
	private JamOperandListDelegate getJamOperandListDelegate(){
		return jamOperandListDelegate;
	}

	/**
	 * Returns null when no delegate is set; otherwise it returns a container, even for an empty id
	 * list.
	 */
	public JamJQLDataContainer getJamJQLDataContainer(){
		JamJQLDataContainer jamJQLDataContainer = null;
		if(getJamOperandListDelegate() != null){
			jamJQLDataContainer = new JamJQLDataContainer();
			HashMap<String, List<Issue>> projectIssuesHashMap = new HashMap<String, List<Issue>>();
			List<Project> projectsList = new ArrayList<Project>();
			IssueManager issueManager = ComponentAccessor.getIssueManager();
			Project project = null;
			MutableIssue issue = null;
			long issueId = 0;
			List<Issue> issuesList = null;
			// Example: ids 10, 11, 12, where 10 and 12 are in project ABC and 11 is in XYZ, give
			// the map ABC->[10,12], XYZ->[11] and the project list [ABC, XYZ].
			for(int i=0; i<getJamOperandListDelegate().size(); i++){
				issueId = getJamOperandListDelegate().getLongValue(i);
				issue = issueManager.getIssueObject(issueId);
				project = issue.getProjectObject();
				issuesList = projectIssuesHashMap.get(project.getKey());
				// A project is added to projectsList only when its first issue creates its list,
				// so the list has no duplicates and keeps first-seen order.
				if(issuesList == null){
					issuesList = new ArrayList<Issue>();
					issuesList.add(issue);
					projectIssuesHashMap.put(project.getKey(), issuesList);
					projectsList.add(project);
				}else{
					issuesList.add(issue);
				}
			}
			jamJQLDataContainer.setProjectIssuesHashMap(projectIssuesHashMap);
			jamJQLDataContainer.setProjectList(projectsList);
		}
		return jamJQLDataContainer;
	}
}
