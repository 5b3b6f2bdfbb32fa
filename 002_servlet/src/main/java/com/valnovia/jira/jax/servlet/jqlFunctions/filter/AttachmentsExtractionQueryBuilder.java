/*
 * Turns attachment filter choices into JQL fragments and records them in an
 * AttachmentDownloadFilterContainer. fillAttachmentDownloadFilterContainer stores the size,
 * category labels and types in the container and discards the query strings. searchForIssues
 * parses a user JQL string and runs an unpaged search as the logged-in user. The deprecated
 * builders join size, category and type fragments with AND and parse the result. Failures are
 * logged and swallowed, and the method then returns null or its current value.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.parser.DefaultJqlQueryParser;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.servlet.attachmentFilter.AttachmentDownloadFilterContainer;
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utils.UserUtils;
import com.valnovia.jira.jax.servlet.wrapper.SearchServiceWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentsExtractionQueryBuilder {
	
	private static final String KEY_LABEL = "label";
	
	private static final String KEY_VALUE = "value";
	
	private static final String ISSUE_IN = "issue in";
	
	/**
	 * May be null; every write to it is guarded by a null check.
	 */
	private AttachmentDownloadFilterContainer attachmentDownloadFilterContainer = null;
	
	public AttachmentsExtractionQueryBuilder(AttachmentDownloadFilterContainer attachmentDownloadFilterContainer){
		this.attachmentDownloadFilterContainer = attachmentDownloadFilterContainer;
	}
	
	public void dispose(){
		
	}
	
	/**
	 * Parses the query first, so invalid JQL throws, is logged, and comes back unchanged. It then
	 * cuts each "issue in <function>" clause up to its first ")". E.g. `project = A AND issue in
	 * hasAttachmentsOfTypes("pdf")` becomes `project = A AND `. If the name appears without the
	 * exact "issue in " prefix, indexOf gives -1 and substring throws; the string modified so far
	 * is returned.
	 */
	private String removeAmjJqls(String userJqlQuery){
		try{
			JqlQueryParser jqlQueryParser = new DefaultJqlQueryParser();
			jqlQueryParser.parseQuery(userJqlQuery);
			SearchRequestManager searchRequestManager = ComponentAccessor.getComponentOfType(SearchRequestManager.class);
			if(Utilities.isStringValid(userJqlQuery)){
				if(userJqlQuery.contains("hasAttachmentCategoryName")){
					String hasAttachmentCategoryName;
					int firstIndex = userJqlQuery.indexOf("issue in hasAttachmentCategoryName");
					String subString = userJqlQuery.substring(firstIndex);
					StringTokenizer stringTokenizer = new StringTokenizer(subString, ")");
					if(stringTokenizer.hasMoreTokens()){
						hasAttachmentCategoryName = stringTokenizer.nextToken().concat(")");
						// When the clause is the whole query, the result is an empty string.
						if(hasAttachmentCategoryName.equals(userJqlQuery)){
							userJqlQuery = "";
						}else{
							// replace removes every occurrence of this exact fragment.
							userJqlQuery = userJqlQuery.replace(hasAttachmentCategoryName, "");
						}
					}
				}
				if(userJqlQuery.contains("hasAttachmentsOfTypes")){
					String hasAttachmentsOfTypes;
					int firstIndex = userJqlQuery.indexOf("issue in hasAttachmentsOfTypes");
					String subString = userJqlQuery.substring(firstIndex);
					StringTokenizer stringTokenizer = new StringTokenizer(subString, ")");
					if(stringTokenizer.hasMoreTokens()){
						hasAttachmentsOfTypes = stringTokenizer.nextToken().concat(")");
						if(hasAttachmentsOfTypes.equals(userJqlQuery)){
							userJqlQuery = "";
						}else{
							userJqlQuery = userJqlQuery.replace(hasAttachmentsOfTypes, "");
						}
					}
				}
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return userJqlQuery;
	}
	
	/**
	 * The size is stored even when it is 0. The two helpers are called only for their side effect
	 * of adding labels and types to the container.
	 */
	public void fillAttachmentDownloadFilterContainer(int attachmentsSize,
			JSONArray attachmentsCategoriesJsonArray, String attachmentsTypes){
		try{
			if(getAttachmentDownloadFilterContainer() != null){
				getAttachmentDownloadFilterContainer().setAttachmentSize(attachmentsSize); 
			}
			getUserSelectedCategoriesAsQuery(attachmentsCategoriesJsonArray);
			getUserHasAttachmentsType(attachmentsTypes);
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
	}
	
	/**
	 * Joins the non-empty fragments with AND in the order size, categories, types. E.g. size 100,
	 * categories [{"label":"Docs"}] and types "pdf,png" give `issue in
	 * hasAttachmentLargerThan("100") AND issue in hasAttachmentCategoryName("Docs") AND issue in
	 * hasAttachmentsOfTypes("pdf","png")`.
	 */
	@Deprecated
	private String customJqlQueryBuilder(String userJqlQuery,
			String attachmentsTypes, int attachmentsSize, JSONArray attachmentsCategoriesJsonArray){
		try{
			String jqlQuery;
			// With this flag false, userJqlQuery never enters the result.
			boolean addUserPreEnteredJql = false;//user pre-entered jqls are not included in the final query
			List<String> jqlQueries = new ArrayList<String>();

			// A size of zero or less adds no size clause.
			if(attachmentsSize > 0){
				jqlQuery = getUserAttachmentSizeQuery(attachmentsSize);
				if(Utilities.isStringValid(jqlQuery)){
					jqlQueries.add(jqlQuery);
				}
			}
			if(attachmentsCategoriesJsonArray != null && attachmentsCategoriesJsonArray.length() > 0){
				jqlQuery = getUserSelectedCategoriesAsQuery(attachmentsCategoriesJsonArray);
				if(Utilities.isStringValid(jqlQuery)){
					jqlQueries.add(jqlQuery);
				}
			}
			if(Utilities.isStringValid(attachmentsTypes)){
				jqlQuery = getUserHasAttachmentsType(attachmentsTypes);
				if(Utilities.isStringValid(jqlQuery)){
					jqlQueries.add(jqlQuery);
				}
			}
			StringBuilder jqlQueryBuilder = new StringBuilder();
			if(addUserPreEnteredJql){
				jqlQueryBuilder.append(userJqlQuery);
				if(jqlQueries.size() > 0){
					addAndOperator(jqlQueryBuilder);
				}
			}

			// The AND goes only between fragments, so a single fragment is returned alone and none
			// gives an empty string.
			for(int i=0; i<jqlQueries.size(); i++){
				jqlQuery = jqlQueries.get(i);
				if(i>0){
					addAndOperator(jqlQueryBuilder);
				}
				jqlQueryBuilder.append(jqlQuery);
			}
			return jqlQueryBuilder.toString();
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return null;
	}

	private void addOrOperator(StringBuilder jqlQueryBuilder){
		try{
			jqlQueryBuilder.append(" OR ");
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
	}
	
	private void addAndOperator(StringBuilder jqlQueryBuilder){
		try{
			jqlQueryBuilder.append(" AND ");
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
	}
	
	/**
	 * Splits on commas without trimming, so "pdf, png" quotes " png" with its space. Each piece is
	 * also added to the container's type list. Input "," splits into an empty array and gives
	 * null.
	 */
	private String getUserHasAttachmentsType(String attachmentsTypes){
		try{
			if(!Utilities.isStringValid(attachmentsTypes))
				return null;
			String hasAttachmentTypesArray[];
			StringBuilder hasAttachmentTypeQuery = new StringBuilder();
			hasAttachmentTypesArray = attachmentsTypes.split(",");
			StringBuilder hasAttachmentTypesBuilder = null;
			if(hasAttachmentTypesArray != null && hasAttachmentTypesArray.length > 0){
				hasAttachmentTypesBuilder = new StringBuilder();
				for(int i=0; i<hasAttachmentTypesArray.length; i++){
					if(i>0){
						hasAttachmentTypesBuilder.append(",");
					}
					if(getAttachmentDownloadFilterContainer() != null){
						getAttachmentDownloadFilterContainer().getAttachmentTypesList().add(hasAttachmentTypesArray[i]);
					}
					hasAttachmentTypesBuilder.append("\"").append(hasAttachmentTypesArray[i]).append("\"");
				}
				hasAttachmentTypeQuery.append(ISSUE_IN).append(" hasAttachmentsOfTypes(").append(hasAttachmentTypesBuilder.toString()).append(")");
				return hasAttachmentTypeQuery.toString();
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return null;
	}
	
	/**
	 * Also records the size in the container, so the container matches the returned clause.
	 */
	private String getUserAttachmentSizeQuery(int attachmentsSize){
		try{
			if(getAttachmentDownloadFilterContainer() != null){
				getAttachmentDownloadFilterContainer().setAttachmentSize(attachmentsSize);
			}
			StringBuilder attachmentSizeQuery = new StringBuilder();
			attachmentSizeQuery.append(ISSUE_IN).append(" hasAttachmentLargerThan").append("(\"").append(attachmentsSize).append("\")");
			return attachmentSizeQuery.toString();
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return null;
	}
	
	/**
	 * Only each object's label is used in the query. Elements that are not objects are skipped,
	 * and an empty array gives `issue in hasAttachmentCategoryName()`. A missing label becomes ""
	 * from optString.
	 */
	private String getUserSelectedCategoriesAsQuery(JSONArray attachmentsCategoriesJsonArray){
		try{
			if(attachmentsCategoriesJsonArray == null)
				return null;
			StringBuilder queryStringBuilder = new StringBuilder();
			queryStringBuilder.append(ISSUE_IN).append(" hasAttachmentCategoryName(");
			JSONObject categoryJsonObject;
			String label = null;
			int value;
			for(int i=0; i<attachmentsCategoriesJsonArray.length(); i++){
				categoryJsonObject = attachmentsCategoriesJsonArray.optJSONObject(i);
				if(categoryJsonObject != null){
					label = categoryJsonObject.optString(KEY_LABEL);
					value = categoryJsonObject.optInt(KEY_VALUE);
					if(getAttachmentDownloadFilterContainer() != null){
						getAttachmentDownloadFilterContainer().getCategoriesList().add(label);
					}
					if(i>0){
						queryStringBuilder.append(",");
					}
					queryStringBuilder.append("\"").append(label).append("\"");
				}
			}
			queryStringBuilder.append(")");
			return queryStringBuilder.toString();
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return null;
	}
	
	/**
	 * Returns null when the builder gives null or a blank string, or when parsing fails.
	 */
	@Deprecated
	private Query buildAndParseQuery(String userJqlQuery, String attachmentsTypes,
			int attachmentsSize, JSONArray attachmentsCategoriesJsonArray){
		Query query = null;
		try{
			String customJqlQuery = customJqlQueryBuilder(userJqlQuery, attachmentsTypes, attachmentsSize, attachmentsCategoriesJsonArray);
			if(Utilities.isStringValid(customJqlQuery)){
				DefaultJqlQueryParser defaultJqlQueryParser = new DefaultJqlQueryParser();  
				query = defaultJqlQueryParser.parseQuery(customJqlQuery);
			}
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return query;
	}
	
	/**
	 * Null or blank input is replaced by an empty string before parsing. The search is unpaged,
	 * and any parse or search failure is logged and returns null.
	 */
	public List<Issue> searchForIssues(String userJqlQuery){
		List<Issue> issues = null;
		try{
			JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
			if(!Utilities.isStringValid(userJqlQuery)){
				userJqlQuery = "";
			}
			Query query = jqlQueryParser.parseQuery(userJqlQuery);
			SearchServiceWrapper searchServiceWrapper = new SearchServiceWrapper();
			issues = searchServiceWrapper.searchForIssues(UserUtils.getLoggedInUser(), query, PagerFilter.getUnlimitedFilter());
		}catch(Exception e){
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return issues;
	}
	
	private AttachmentDownloadFilterContainer getAttachmentDownloadFilterContainer(){
		return attachmentDownloadFilterContainer;
	}
}
