/*
 * Stores a user's new ordering of attachment categories for the project of one issue. The posted
 * JSON array holds JSON strings, and each string gives a category id and its new index. Every
 * entry is passed to CategorySorting under the user-settings record found from the logged-in
 * user's key and the issue's project key. Unlike the category filter servlet, entries are not
 * checked for an existing row before the update call. Exceptions are logged and swallowed, and no
 * response body is written.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.userSettings.categorySorting;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.object.CategorySorting;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity.IUserCatSettings;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.object.UserCategorySettings;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servlet_CategorySorting extends HttpServlet {
    
    /**
     * ATT_SORTABLE_JSON_ARRAY and ATT_ISSUE_KEY are request parameters, while ATT_CATEGORY_ID and
     * ATT_NEW_CATEGORY_INDEX are keys read inside each array entry.
     */
    public static final String ATT_SORTABLE_JSON_ARRAY = "categoriesSortableJsonArray";
    public static final String ATT_NEW_CATEGORY_INDEX = "newCategoryIndex";
    public static final String ATT_PRE_CATEGORY_INDEX = "preCategoryIndex";
    public static final String ATT_CATEGORY_ID = "categoryId";
    public static final String ATT_ISSUE_KEY = "issueKey";
    
    /**
     * One ActiveObjects handle, passed to the per-request CategorySorting and UserCategorySettings
     * helpers.
     */
    private final ActiveObjects activeObjects; 
    
    public Servlet_CategorySorting(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String sortableJsonArray_Strg = req.getParameter(ATT_SORTABLE_JSON_ARRAY);
            String issueKey = req.getParameter(ATT_ISSUE_KEY);
            Issue issue = JamUtils.findIssueByKey(issueKey);
            
            // Only the array parameter is required here; without a non-empty array nothing is
            // parsed or written.
            if (sortableJsonArray_Strg != null && !sortableJsonArray_Strg.isEmpty()) {
                
                JSONArray sortableJsonArray = new JSONArray(sortableJsonArray_Strg);
                CategorySorting categorySorting = new CategorySorting(activeObjects);
                UserCategorySettings userCategorySettings = new UserCategorySettings(activeObjects);
                IUserCatSettings iUserCatSettings = userCategorySettings.findIUserCategorySettings(
                        UserUtils.getLoggedInUser().getKey(),
                        issue.getProjectObject().getKey()
                );

                for (int i = 0; i < sortableJsonArray.length(); i++) {
                    // Entries are JSON strings parsed a second time; for example
                    // "{"categoryId":3,"newCategoryIndex":0}" sets category 3 to index 0, and a
                    // missing key reads as 0 through optInt.
                    JSONObject categoryNewSortingIndexJsonObject = new JSONObject(sortableJsonArray.getString(i));
                    if (categoryNewSortingIndexJsonObject != null) {
                        int categoryId = categoryNewSortingIndexJsonObject.optInt(ATT_CATEGORY_ID);
                        int newCategoryIndex = categoryNewSortingIndexJsonObject.optInt(ATT_NEW_CATEGORY_INDEX);
                        // Updates run one per entry, in array order, each with the index exactly
                        // as sent.
                        categorySorting.updateCategoryIndex(
                                iUserCatSettings,
                                categoryId,
                                newCategoryIndex
                        );
                    }
                }

                // Both helpers are released after all entries have been written.
                if (userCategorySettings != null) {
                    userCategorySettings.dispose();
                    userCategorySettings = null;
                }
                if (categorySorting != null) {
                    categorySorting.dispose();
                    categorySorting = null;
                }
            }
        } catch (Exception e) {
            // Failures, including malformed JSON, are only logged, and the client receives the
            // default empty response.
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }
}
