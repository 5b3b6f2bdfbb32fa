/*
 * Serves the attachment-category settings of a project over HTTP, storing them through handler
 * classes that each wrap the ActiveObjects instance. A GET with request=initTableValues returns
 * one JSON object that bundles the project's issue types, groups, project roles, application
 * users, one table row per category and the project's category config, each value being a JSON
 * string. A POST dispatches on actionType to add, update or delete a category, or to update the
 * project config and its restrictions. Building the table can itself write to the database: it
 * creates a missing config with a default category and saves a colour for any category that has
 * none. Every request path catches and logs its exceptions, so a failure produces no error status
 * except the forbidden answer from delete.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.config;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttCatIssueType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatRestrict;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachCatAccessRestriction;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachCatIssueType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategoryConfig;
import com.valnovia.jira.jax.servlet.utilities.JiraToJson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Configures the attachment categories of a project.
 *
 * The following objects give the user the options (groups, project roles, users) for restrictions:
 * 		JSONArray groupsJsonArray = JiraToJson.newGroupsJsonArray();
		JSONArray projectRolesJsonArray = JiraToJson.newProjectsRoleJsonArray();
		JSONArray applicationUsersJsonArray = JiraToJson.newApplicationUsersJsonArray(true);
 *
 * Each category is returned with its name, color, default flag, selected issue types
 * and selected restrictions; categories can be added, updated and deleted.
 * 
 */
public class JamAttachmentCategoryConfig_Servlet extends HttpServlet{

	/**
	 * Request parameter names and the fixed values compared against them; ATT_PROJECT_KEY also
	 * serves as a JSON key in each table row.
	 */
	private static final	String	ATT_UPDATE_TYPE					=	"updateType";
	private static final	String	VAL_ATTACHMENT_CATEGORY			=	"attachmentCategory";
	private static final	String	VAL_RESTRICTED_PARTIES			=	"restrictedParties";
	private static final	String	ATT_ACTION_TYPE					=	"actionType";
	private static final	String	ATT_PROJECT_KEY					=	"projectKey";
	private static final	String	ATT_PRE_CATEGORY_NAME			=	"previousCategoryName";
	private static final	String	VAL_ACTION_TYPE_ADD				=	"add";
	private static final	String	VAL_ACTION_TYPE_UPDATE			=	"update";
	private static final	String	VAL_ACTION_TYPE_DELETE			=	"delete";
	private static final 	String 	ATT_REQUEST						=	"request";
	private static final 	String 	VAL_REQUEST						=	"initTableValues";
	
	/**
	 * Keys of the JSON sent to the client; the three public ones name the option lists offered for
	 * restrictions and the selected restrictions of a row.
	 */
	public static final 	String	KEY_GROUPS						=	"groups";
	public static final 	String	KEY_PROJECT_ROLES				=	"projectRoles";
	public static final 	String	KEY_APPLICATION_USERS			=	"applicationUsers";
	private	static final 	String	KEY_ATTACHMENT_CONFIG			=	"attchCatConfig";
	private	static final 	String	KEY_ATT_CONF_TABLE_DATA			=	"attConfigTableData";
	private	static final 	String	KEY_SELECTED_ISSUE_TYPES		=	"selectedIssueTypes";
	private	static final 	String	KEY_ISSUE_TYPES					=	"issueTypes";
	private	static final 	String	KEY_ATTACHMENT_CATEGORY_COLOR	=	"color";
	private	static final 	String	KEY_ATT_CATEGORY_RESULTS		=	"attCatResults";
	private	static final 	String	KEY_ATTACHMENT_CATEGORY_ID		=	"attCatId";
	private	static final 	String	KEY_ATTACHMENT_CATEGORY_NAME	=	"attCatName";
	private	static final 	String	KEY_ATTACH_CAT_IS_DEFAULT		=	"isDefault";
	private	static final 	String	KEY_NEW_ATTACHMENT_CAT			=	"newAttachCat";
	public	static final 	String	KEY_SELECTED_RESTRICTED_FOR		=	"selectedRestrictedFor";
	
	/**
	 * Shared by every request this servlet instance serves; each handler object created below is
	 * built around it.
	 */
	private final ActiveObjects activeObjects;
 	/**
 	 * Keeps the ActiveObjects instance so each method can create its own short-lived handler
 	 * objects from it.
 	 */
 	public JamAttachmentCategoryConfig_Servlet(final ActiveObjects ao) {
 		this.activeObjects = ao;
    }
 	
 	/**
 	 * Wipes the rows of all four handler tables. The order goes from access restrictions and
 	 * issue-type links, which categories expose as child arrays, through categories, which configs
 	 * expose, to configs. Everything runs in one try, so if one step throws, the later tables are
 	 * left untouched and the exception is only logged.
 	 */
 	public void deleteEverything() {
 		try {
 			AttachCatAccessRestriction attachCatAccessRestriction		=	new AttachCatAccessRestriction(activeObjects);
			attachCatAccessRestriction.deleteAllFromDatabase();
			AttachCatIssueType attachCatIssueType						=	new AttachCatIssueType(activeObjects);
			attachCatIssueType.deleteAllFromDatabase();
			AttachmentCategory attachmentCategory						=	new AttachmentCategory(activeObjects);
			attachmentCategory.deleteAllFromDatabase();
			AttachmentCategoryConfig attachmentCategoryConfigHandler	=	new AttachmentCategoryConfig(activeObjects);
			attachmentCategoryConfigHandler.deleteAllFromDatabase();
 		} catch (Exception e) {
 			ISLogger.getLogger().writeExceptionLog(e, null);
 		}
 	}
 
    /**
     * An absent, empty or unrecognised actionType does nothing and writes no body. Only add writes
     * JSON back; update writes nothing; delete writes only when it refuses.
     */
    @Override
    protected void doPost(HttpServletRequest req,	HttpServletResponse response) throws ServletException, IOException {
        try{
        	// The null check on req lets a null request fall through to the empty-action case
        	// instead of throwing.
        	String actionType	=	(req!=null?req.getParameter(ATT_ACTION_TYPE):null);
        	if(actionType!=null && !actionType.isEmpty()) {
        		if(VAL_ACTION_TYPE_ADD.equals(actionType))
        			addAttachmentCategory(req,response);
        		else if(VAL_ACTION_TYPE_UPDATE.equals(actionType))
        			updateAttachmentCategory(req);
        		else if(VAL_ACTION_TYPE_DELETE.equals(actionType))
        			deleteAttachmentCategory(req,response);
        	}
        } catch (Exception e) { ISLogger.getLogger().writeExceptionLog(e, null); }
    }
    
    /**
     * The writer is opened before the parameter check, so a GET without request=initTableValues
     * still gets an empty, flushed and closed response.
     */
    @Override
    protected void doGet(HttpServletRequest req,	HttpServletResponse response) throws ServletException, IOException {
        try {
        	PrintWriter	printWriter							=	response.getWriter();
        	String request									=	(req!=null?req.getParameter(ATT_REQUEST):null);
        	if(request!=null && VAL_REQUEST.equals(request)) {
        		// The project key is passed on unchecked; each builder handles an unknown or null
        		// key in its own way.
        		String projectKey							=	req.getParameter(ATT_PROJECT_KEY);
	        	JSONArray issueTypesJsonArray				=	AttachCatIssueType.newIssueTypesJsonArrayForProjectKey(projectKey);
	        	JSONArray groupsJsonArray					=	JiraToJson.newGroupsJsonArray();
	 			JSONArray projectRolesJsonArray				=	JiraToJson.newProjectsRoleJsonArray();
	 			JSONArray applicationUsersJsonArray			=	JiraToJson.newApplicationUsersJsonArray(true);
	 			// Must run before getAttachmentCategoryJsonObjectAsString: building the table
	 			// creates an enabled config for a project that has none, which the later lookup
	 			// then finds instead of creating a second time.
	 			JSONArray attConfigTableItemsJsonArray		=	newProjectAttachmentConfigurationDataJsonArray(projectKey);
	        	JSONObject resultsJsonObject				=	new JSONObject();
	        	
	 			// Each value is stored as a string holding JSON, not as a nested array, so the
	 			// client must parse each field again, e.g. {"issueTypes":"[...]"}.
	 			resultsJsonObject.put(KEY_ISSUE_TYPES,				issueTypesJsonArray.toString());
	 			resultsJsonObject.put(KEY_GROUPS,					groupsJsonArray.toString());
	 			resultsJsonObject.put(KEY_PROJECT_ROLES,			projectRolesJsonArray.toString());
	 			resultsJsonObject.put(KEY_APPLICATION_USERS,		applicationUsersJsonArray.toString());
	 			resultsJsonObject.put(KEY_ATT_CONF_TABLE_DATA,		attConfigTableItemsJsonArray.toString());
	 			resultsJsonObject.put(KEY_ATTACHMENT_CONFIG,		getAttachmentCategoryJsonObjectAsString(projectKey));
	
	 			printWriter.append(resultsJsonObject.toString());
        	}
        	printWriter.flush();
			printWriter.close();
        } catch (Exception e) { ISLogger.getLogger().writeExceptionLog(e, null); }
    }
    
    /**
     * Returns the project's config as a JSON string, or "" when no JSON object was built or an
     * exception was logged.
     */
    private	String getAttachmentCategoryJsonObjectAsString(String projectKey){
    	JSONObject attachmentCategoryConfigJsonObject	=	null;
    	try {
			AttachmentCategoryConfig attachmentCategoryConfig		=	new AttachmentCategoryConfig(activeObjects);
	    	IAttachCatConfig iAttachmentCategoryConfig				=	attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(projectKey);
			// A missing config is created, and enabled, only when the key names an existing
			// project; for an unknown key the null config goes straight to the JSON builder.
			if(iAttachmentCategoryConfig==null && JamUtils.findProjectByKey(projectKey)!=null){
				iAttachmentCategoryConfig							=	attachmentCategoryConfig.createOrUpdateAttachmentCategoryConfig(true,projectKey);
			}
			attachmentCategoryConfigJsonObject						=	AttachmentCategoryConfig.newAttachmentCategoryConfigJsonObject(iAttachmentCategoryConfig);
			if(attachmentCategoryConfig!=null){
				// Releases the handler once the JSON has been built from the config it returned.
				attachmentCategoryConfig.dispose();
				attachmentCategoryConfig							=	null;
			}
		}catch (Exception e) { ISLogger.getLogger().writeExceptionLog(e, null); }
    	return attachmentCategoryConfigJsonObject!=null?attachmentCategoryConfigJsonObject.toString():"";
    }
    
    /**
     * Passing -1 as the ID turns the filter off, so every category of the project becomes a row.
     */
    private	JSONArray newProjectAttachmentConfigurationDataJsonArray(String projectKey){
    	return newProjectAttachmentConfigurationDataJsonArray(-1, projectKey);
    }
    
    /**
     * Builds one row per category of the project, each row a JSON string; any ID other than -1
     * keeps only the category with that ID, e.g. the single new category after an add. Rows carry
     * project key, ID, default flag, name, colour and a nested string with the selected issue
     * types and restrictions.
     */
    private	JSONArray newProjectAttachmentConfigurationDataJsonArray(long attachmentCategoryId, String projectKey){
    	JSONArray	mainJsonArray								=	new JSONArray();
    	try {
			AttachmentCategoryConfig attachmentCategoryConfig	=	new AttachmentCategoryConfig(activeObjects);
	    	IAttachCatConfig iAttachmentCategoryConfig			=	attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(projectKey);
	    	// First access for a project: an enabled config is created and a default category is
	    	// attached to it, so the loop below finds at least that category.
	    	if(iAttachmentCategoryConfig==null){
				iAttachmentCategoryConfig						=	attachmentCategoryConfig.createOrUpdateAttachmentCategoryConfig(true,projectKey);
				AttachmentCategory attachmentCategory			=	new AttachmentCategory(activeObjects);
				attachmentCategory.createDefaultAttachmentCategory(iAttachmentCategoryConfig,projectKey);
				attachmentCategory.dispose();
				attachmentCategory								=	null;
	    	}
			IAttachmentCategory[] iAttachmentCategoriesArray	=	iAttachmentCategoryConfig.getAttachmentCategoryArray();
			if(iAttachmentCategoriesArray!=null){
				// Starts at -1 so the first colourless category gets index 0. Only categories
				// without a colour advance it, wrapping to 0 past the end of DEFAULT_COLORS_ARRAY;
				// with three entries, the first four colourless categories would get indexes 0, 1,
				// 2, 0.
				int colorIndex									=	-1;
				AttachmentCategory attachmentCategory			=	new AttachmentCategory(activeObjects);
				// Runs once per table build, before any category is turned into a row, using a
				// handler that is disposed right away.
				attachmentCategory.checkIssueTypesForDefaultCategoryAndCreateIfIssueTypeIsMissing(projectKey);
				attachmentCategory.dispose();
				attachmentCategory								=	null;
				for (IAttachmentCategory iAttachmentCategory : iAttachmentCategoriesArray) {
					// Skips every category but the requested one when a filter ID was given.
					if(attachmentCategoryId!=-1 && iAttachmentCategory.getID()!=attachmentCategoryId)
						continue;
					String categoryColor						=	iAttachmentCategory.getColor();
					String attachmentCategoryName				=	iAttachmentCategory.getCategoryName();
					
					// A missing colour is chosen from the defaults and saved, so later reads
					// return that stored colour and it is not reassigned on the next listing.
					if(categoryColor==null || categoryColor.isEmpty()){
						colorIndex++;
						if(colorIndex>=(AttachmentCategory.DEFAULT_COLORS_ARRAY.length))
							colorIndex				=	0;
						categoryColor				=	AttachmentCategory.DEFAULT_COLORS_ARRAY[colorIndex];
						iAttachmentCategory.setColor(categoryColor);
						iAttachmentCategory.save();
					}
					JSONObject attachmentCategoryJsonObject						=	new JSONObject();
					JSONObject issueType_RestrictedFor_JsonObject				=	new JSONObject();
					JSONArray issueTypesJsonArrayForClientSide					=	new JSONArray();
					IAttCatIssueType[] attCatIssueTypesArray					=	iAttachmentCategory.getIAttachCatIssueTypeArray();
					// A category with no issue-type links yields an empty array, sent as "[]".
					if(attCatIssueTypesArray!=null && attCatIssueTypesArray.length>0){
						for (IAttCatIssueType iAttCatIssueType : attCatIssueTypesArray)
							issueTypesJsonArrayForClientSide.put(iAttCatIssueType.getIssueTypeId());
					}
					// Issue types and restrictions share one object, which is then stored in the
					// row as a string under KEY_ATT_CATEGORY_RESULTS.
					issueType_RestrictedFor_JsonObject.put(KEY_SELECTED_ISSUE_TYPES,		issueTypesJsonArrayForClientSide.toString());
					IAttachCatRestrict[] iAttachCatRestrictsArray						=	iAttachmentCategory.getIAttachCatAccessRestriction();
					JSONArray attachCatRestrictsJsonArray								=	AttachCatAccessRestriction.newSelectedRestrictionJsonArray(iAttachCatRestrictsArray);
					issueType_RestrictedFor_JsonObject.put(KEY_SELECTED_RESTRICTED_FOR,	attachCatRestrictsJsonArray.toString());
					
					// The key reuses the request parameter name, so the client reads the project
					// key back under the same name it sent.
					attachmentCategoryJsonObject.put(ATT_PROJECT_KEY,						projectKey);
					attachmentCategoryJsonObject.put(KEY_ATTACHMENT_CATEGORY_ID,			iAttachmentCategory.getID());
					attachmentCategoryJsonObject.put(KEY_ATTACH_CAT_IS_DEFAULT,				iAttachmentCategory.getIsDefault());
					attachmentCategoryJsonObject.put(KEY_ATTACHMENT_CATEGORY_NAME,			attachmentCategoryName);
					attachmentCategoryJsonObject.put(KEY_ATTACHMENT_CATEGORY_COLOR,			categoryColor);
					attachmentCategoryJsonObject.put(KEY_ATT_CATEGORY_RESULTS,				issueType_RestrictedFor_JsonObject.toString());
					
					// Rows are added as strings, so the array holds JSON text items rather than
					// objects.
					mainJsonArray.put(attachmentCategoryJsonObject.toString());
				}
			}
    	}catch(Exception e){
    		// An exception part way through is logged and the rows built so far are returned.
    		ISLogger.getLogger().writeExceptionLog(e, null);
    	}
    	return mainJsonArray;
    }
    
    /**
     * Turns a JSON array string of party IDs into a list, e.g. '["a","b"]' becomes [a, b]. Null or
     * empty input gives an empty list; on a parse error the exception is logged and the items
     * added before it are returned.
     */
    private List<String>	attachmentViewPermissionGrantedIdsStringToList(String selectedRestrictedForIdsValue){
    	List<String> selectedRestrictedForIdsList	=	new ArrayList<>();
    	try {
    		if(selectedRestrictedForIdsValue!=null && !selectedRestrictedForIdsValue.isEmpty()) {
    			JSONArray jsonArray							=	new JSONArray(selectedRestrictedForIdsValue);
    			for(int i=0; i<jsonArray.length(); i++)
    				selectedRestrictedForIdsList.add(jsonArray.getString(i));
    		}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
    	return selectedRestrictedForIdsList;
    }
    
    /**
     * Adds a category only when a name is sent and the project key resolves to a project;
     * otherwise nothing is written to the response.
     */
    private	void addAttachmentCategory(HttpServletRequest req,	HttpServletResponse response){
    	try {
			String attachmentCategoryName						=	(req!=null?req.getParameter(KEY_ATTACHMENT_CATEGORY_NAME):null);
			if(attachmentCategoryName!=null){
				String categoryColor							=	req.getParameter(KEY_ATTACHMENT_CATEGORY_COLOR);
				String projectKey								=	req.getParameter(ATT_PROJECT_KEY);
				Project project									=	JamUtils.findProjectByKey(projectKey);	
				if(project!=null){
					AttachmentCategoryConfig attachmentCategoryConfig	=	new AttachmentCategoryConfig(activeObjects);
					IAttachCatConfig iAttachmentCategoryConfig			=	attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(projectKey);
					// Creates an enabled config when the project has none, so the new category
					// always has a parent config.
					if(iAttachmentCategoryConfig==null){
						iAttachmentCategoryConfig	=	attachmentCategoryConfig.createOrUpdateAttachmentCategoryConfig(true,projectKey);
					}
					AttachmentCategory attachmentCategory				=	new AttachmentCategory(activeObjects);
					IAttachmentCategory iAttachmentCategory				=	attachmentCategory.createAttachmentCategory(iAttachmentCategoryConfig,projectKey,attachmentCategoryName,categoryColor);
					
					// Issue types arrive as repeated parameter values under "issueTypes", while
					// restrictions arrive as one JSON array string.
					String[] selectedIssueTypeIdsArray					=	req.getParameterValues(KEY_ISSUE_TYPES);
					createAttachmentCategoryIssueType(selectedIssueTypeIdsArray,iAttachmentCategory);
					
					String selectedRestrictedForIdsValue				=	(req.getParameter(KEY_SELECTED_RESTRICTED_FOR));
					List<String> selectedRestrictedForIdsList			=	attachmentViewPermissionGrantedIdsStringToList(selectedRestrictedForIdsValue);
					// Restrictions sent here are attached to the category, with the config
					// argument left null.
					createAttachmentCategoryRestrict(selectedRestrictedForIdsList.toArray(new String[0]),null,iAttachmentCategory);
					
					// The answer has the same shape as the GET response, except that the table
					// holds only the new category's row and a newAttachCat entry gives its project
					// key, ID and name.
					JSONArray issueTypesJsonArray						=	AttachCatIssueType.newIssueTypesJsonArrayForProjectKey(projectKey);
					JSONArray groupsJsonArray							=	JiraToJson.newGroupsJsonArray();
					JSONArray projectRolesJsonArray						=	JiraToJson.newProjectsRoleJsonArray();
					JSONArray applicationUsersJsonArray					=	JiraToJson.newApplicationUsersJsonArray(true);
					// Filtering by the new ID returns just the row of the category created above.
					JSONArray attConfigTableItemsJsonArray				=	newProjectAttachmentConfigurationDataJsonArray(iAttachmentCategory.getID(),projectKey);
					JSONObject resultsJsonObject						=	new JSONObject();
					
					resultsJsonObject.put(KEY_ISSUE_TYPES,					issueTypesJsonArray.toString());
					resultsJsonObject.put(KEY_GROUPS,						groupsJsonArray.toString());
					resultsJsonObject.put(KEY_PROJECT_ROLES,				projectRolesJsonArray.toString());
					resultsJsonObject.put(KEY_APPLICATION_USERS,			applicationUsersJsonArray.toString());
					resultsJsonObject.put(KEY_ATT_CONF_TABLE_DATA,			attConfigTableItemsJsonArray.toString());
					resultsJsonObject.put(KEY_ATTACHMENT_CONFIG,			getAttachmentCategoryJsonObjectAsString(projectKey));
					
					JSONObject newAttachmentCategoryJsonObject	=	new JSONObject();
					newAttachmentCategoryJsonObject.put(ATT_PROJECT_KEY,						projectKey);
					newAttachmentCategoryJsonObject.put(KEY_ATTACHMENT_CATEGORY_ID,				iAttachmentCategory.getID());
					newAttachmentCategoryJsonObject.put(KEY_ATTACHMENT_CATEGORY_NAME,			iAttachmentCategory.getCategoryName());
					resultsJsonObject.put(KEY_NEW_ATTACHMENT_CAT,	newAttachmentCategoryJsonObject.toString());
					PrintWriter printWriter	=	response.getWriter();
					printWriter.append(resultsJsonObject.toString());
					printWriter.flush();
					printWriter.close();
				}
			}
		} catch (Exception e) { ISLogger.getLogger().writeExceptionLog(e, null); }
    }
    
    /**
     * Creates one issue-type link per entry, with no de-duplication here; a null array creates
     * none.
     */
    private void createAttachmentCategoryIssueType(String[] selectedIssueTypeIdsArray,IAttachmentCategory iAttachmentCategory){
    	try{
    		if(selectedIssueTypeIdsArray!=null){
		    	AttachCatIssueType attachCatIssueType	=	new AttachCatIssueType(activeObjects);
		    	for(int i=0; i<selectedIssueTypeIdsArray.length; i++)
		    		attachCatIssueType.createAttachmentCategoryIssueType(iAttachmentCategory,selectedIssueTypeIdsArray[i]);
		    	// The handler is released only when it was created, that is for a non-null array.
		    	attachCatIssueType.dispose();
		    	attachCatIssueType	=	null;
    		}
	    } catch (Exception e) { ISLogger.getLogger().writeExceptionLog(e, null); }
    }
    
    /**
     * Either the config or the category is passed, the other being null: add and category edits
     * attach restrictions to a category, while the restrictedParties update attaches them to the
     * project config. Returns the last restriction created, or null when the array is null or
     * empty.
     */
    private IAttachCatRestrict createAttachmentCategoryRestrict(String[] selectedRestrictedForIdsArray,IAttachCatConfig attachmentCategoryConfig,IAttachmentCategory iAttachmentCategory){
    	IAttachCatRestrict attachCatRestrict			=	null;
    	try{
    		if(selectedRestrictedForIdsArray!=null){
    			AttachCatAccessRestriction attachCatAccessRestriction	=	null;
		        for(int i=0; i<selectedRestrictedForIdsArray.length; i++){
		        	String restrictedElementId				=	selectedRestrictedForIdsArray[i];
		        	// A new handler is created for each ID before its restriction is stored.
		        	attachCatAccessRestriction				=	new AttachCatAccessRestriction(activeObjects);
		        	attachCatRestrict						=	attachCatAccessRestriction.createAttachmentCategoryAccessRestriction(attachmentCategoryConfig,iAttachmentCategory,restrictedElementId);
		        }
    		}
	    } catch (Exception e) { ISLogger.getLogger().writeExceptionLog(e, null); }
    	return					attachCatRestrict;
    }
    
    /**
     * Synchronized on the servlet instance, as is updateAttachmentCategoryConfig, so these updates
     * run one at a time. An updateType of "attachmentCategory" edits a single category; any other
     * value rewrites the config's enabled flag, and "restrictedParties" also replaces the
     * project-level restrictions.
     */
    private	synchronized void updateAttachmentCategory(HttpServletRequest req){
    	try {
    		String updateType					=	req.getParameter(ATT_UPDATE_TYPE);
    		if(VAL_ATTACHMENT_CATEGORY.equals(updateType)){
    			updateAttachmentCategoryConfig(req);
    		}else{
	    		String projectKey								=	req.getParameter(ATT_PROJECT_KEY);
	    		String isEnabled								=	req.getParameter("isEnabled");
	    		String selectedRestrictedForIdsValue			=	req.getParameter(KEY_SELECTED_RESTRICTED_FOR);
	    		List<String> selectedRestrictedForIdsList		=	attachmentViewPermissionGrantedIdsStringToList(selectedRestrictedForIdsValue);
	    		String[] selectedRestrictedForIdsArray			=	selectedRestrictedForIdsList.toArray(new String[0]);
	    		AttachmentCategoryConfig attachmentCategoryConfig	=	new AttachmentCategoryConfig(activeObjects);
	    		if(projectKey!=null && !projectKey.isEmpty())
	    			attachmentCategoryConfig.createOrUpdateAttachmentCategoryConfig(isEnabled.trim().equals("1"),projectKey);
	    		// Both branches first delete all restrictions held by the config, so the sent list
	    		// fully replaces the old set; an empty list leaves the project with none.
	    		if(VAL_RESTRICTED_PARTIES.equals(updateType)){
		    		
		    		if(selectedRestrictedForIdsArray!=null && selectedRestrictedForIdsArray.length>0){
						IAttachCatConfig iAttachCatConfig		=	attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(projectKey);
		    			IAttachCatRestrict[] iAttachCatRestrictsArray	=	(iAttachCatConfig!=null?iAttachCatConfig.getIAttachCatAccessRestriction():null);
		    			if(iAttachCatRestrictsArray!=null){
		    				AttachCatAccessRestriction attachCatAccessRestriction	=	new AttachCatAccessRestriction(activeObjects);
		    				for(IAttachCatRestrict iAttachCatRestrict:iAttachCatRestrictsArray)
		    					attachCatAccessRestriction.deleteFromDatabase(iAttachCatRestrict);
		    				attachCatAccessRestriction.dispose();
			    			attachCatAccessRestriction			=	null;
		    			}
		    			iAttachCatRestrictsArray					=	null;
							
		    			// Stored against the config with a null category, making them restrictions
		    			// of the whole project rather than of one category.
		    			createAttachmentCategoryRestrict(selectedRestrictedForIdsArray,iAttachCatConfig,null);
		    		} else {
						IAttachCatConfig iAttachCatConfig		=	attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(projectKey);
						
		    			IAttachCatRestrict[] iAttachCatRestrictsArray	=	(iAttachCatConfig!=null?iAttachCatConfig.getIAttachCatAccessRestriction():null);
		    			if(iAttachCatRestrictsArray!=null) {
		    				AttachCatAccessRestriction attachCatAccessRestriction	=	new AttachCatAccessRestriction(activeObjects);
		    				for(IAttachCatRestrict iAttachCatRestrict:iAttachCatRestrictsArray)
		    					attachCatAccessRestriction.deleteFromDatabase(iAttachCatRestrict);
		    				attachCatAccessRestriction.dispose();
		    				attachCatAccessRestriction			=	null;
		    			}
			    		iAttachCatRestrictsArray					=	null;
		    		}
	    		}
	    		// The handler is released on both the restrictedParties path and the plain
	    		// enabled-flag path.
	    		if(attachmentCategoryConfig!=null){
	    			attachmentCategoryConfig.dispose();
	    			attachmentCategoryConfig					=	null;
	    		}
    		}
		} catch (Exception e) { ISLogger.getLogger().writeExceptionLog(e, null); }
    }
    
    /**
     * Finds the category by its previous name, so a rename works, then writes the new name,
     * default flag and colour. Its issue-type links and restrictions are all deleted and recreated
     * from the request, so the sent lists replace the old ones. Issue types here come under
     * "selectedIssueTypes", not "issueTypes" as in add. Nothing changes when no category has the
     * previous name.
     */
    public	synchronized void updateAttachmentCategoryConfig(HttpServletRequest req){
    	try {
    		String projectKey					=	req.getParameter(ATT_PROJECT_KEY);
    		String attachmentCategoryColor		=	req.getParameter(KEY_ATTACHMENT_CATEGORY_COLOR);
    		String attachmentCategoryName		=	req.getParameter(KEY_ATTACHMENT_CATEGORY_NAME);
    		String preAttachmentCategoryName	=	req.getParameter(ATT_PRE_CATEGORY_NAME);
    		String isDefaultCategory			=	req.getParameter(KEY_ATTACH_CAT_IS_DEFAULT);
    		String[] selectedIssueTypesArray	=	req.getParameterValues(KEY_SELECTED_ISSUE_TYPES);
    		String selectedRestrictedForIdsValue			=	req.getParameter(KEY_SELECTED_RESTRICTED_FOR);
    		List<String> selectedRestrictedForIdsList		=	attachmentViewPermissionGrantedIdsStringToList(selectedRestrictedForIdsValue);
    		String[] selectedRestrictedForArray				=	selectedRestrictedForIdsList.toArray(new String[0]);
    		
    		
    		
			AttachmentCategory attachmentCategory		=	new AttachmentCategory(activeObjects);
			IAttachmentCategory iAttachmentCategory		=	attachmentCategory.findAttachmentCategoryByNameForProjectKey(projectKey,preAttachmentCategoryName);
			if(iAttachmentCategory!=null){
				attachmentCategory.delete(iAttachmentCategory,false,true,false);
				attachmentCategory.updateAttachmentCategory(iAttachmentCategory,attachmentCategoryName,projectKey,isDefaultCategory,attachmentCategoryColor);
				// Old links and restrictions must be removed before the new ones are created
				// below; otherwise the old and new sets would both remain.
				attachmentCategory.deleteAttCatIssueTypes(iAttachmentCategory);
				attachmentCategory.deleteAttachCatRestrict(iAttachmentCategory);
				createAttachmentCategoryIssueType(selectedIssueTypesArray,iAttachmentCategory);
				createAttachmentCategoryRestrict(selectedRestrictedForArray,null,iAttachmentCategory);
			}
    	} catch (Exception e) { ISLogger.getLogger().writeExceptionLog(e, null); }
    }
    
    /**
     * Does nothing when no project key is sent. Otherwise the category is deleted only if one with
     * the sent name exists in the project, its ID equals the sent ID and no attachments are
     * categorized under it.
     */
    private	void deleteAttachmentCategory(HttpServletRequest req,	HttpServletResponse response){
    	try {
			String projectKey							=	req.getParameter(ATT_PROJECT_KEY);
			if(projectKey!=null) {
				String attachmentCategoryId				=	req.getParameter(KEY_ATTACHMENT_CATEGORY_ID);
				String attachmentCategoryName			=	req.getParameter(KEY_ATTACHMENT_CATEGORY_NAME);
				AttachmentCategory attachmentCategory	=	new AttachmentCategory(activeObjects);
				IAttachmentCategory iAttachmentCategory	=	attachmentCategory.findAttachmentCategoryByNameForProjectKey(projectKey,attachmentCategoryName);
				// The ID is sent as a string and parsed here for the comparison; a name lookup
				// alone is not enough, since the sent ID must match as well.
				if(iAttachmentCategory!=null && iAttachmentCategory.getID()==Integer.valueOf(attachmentCategoryId) && iAttachmentCategory.getICategorizedAttachments().length==0){
					attachmentCategory.delete(iAttachmentCategory);
				}else{
					// Any failed check gives 403 with this fixed message, including a name that is
					// not found or an ID that does not match.
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					PrintWriter printWriter	=	response.getWriter();
					printWriter.append("This category can't be deleted since it has attachments that are categorized under it.");
					printWriter.flush();
					printWriter.close();
				}
			}
		} catch (Exception e) { ISLogger.getLogger().writeExceptionLog(e, null); }
    }
    
}
