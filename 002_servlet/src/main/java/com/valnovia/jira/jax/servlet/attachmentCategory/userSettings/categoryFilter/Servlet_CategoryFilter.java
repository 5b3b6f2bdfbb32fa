/*
 * Saves a logged-in user's checked or unchecked state for attachment categories in the project of
 * one issue. The request names the issue by key, and the categories arrive as a JSON array of JSON
 * strings. The user's key and the issue's project key select one user-settings record, and each
 * array entry updates a category-filter row under that record. Only categories that already have a
 * filter row are changed, and no rows are created. Any exception goes to the plugin log and no
 * response body is written, so the caller gets no error status.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.userSettings.categoryFilter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.entity.ICategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.object.CategoryFilter;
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

public class Servlet_CategoryFilter extends HttpServlet {
    
    /**
     * ATT_CATEGORY_FILTER_JSON_ARRAY and ATT_ISSUE_KEY are request parameters. ATT_IS_CHECKED is a
     * key inside each array entry, and ATT_CATEGORY_ID serves as both.
     */
    public static final String ATT_CATEGORY_FILTER_JSON_ARRAY = "categoryFilterJsonArray";
    public static final String ATT_CATEGORY_ID = "categoryId";
    public static final String ATT_IS_CHECKED = "isChecked";
    public static final String ATT_ISSUE_KEY = "issueKey";
    
    /**
     * One ActiveObjects handle, passed to the CategoryFilter and UserCategorySettings helpers that
     * each request creates and disposes.
     */
    private final ActiveObjects activeObjects; 
    
    public Servlet_CategoryFilter(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String categoryFilterValueJsonArray_Strg = req.getParameter(ATT_CATEGORY_FILTER_JSON_ARRAY);
            String categoryId_Strg = req.getParameter(ATT_CATEGORY_ID);
            String issueKey = req.getParameter(ATT_ISSUE_KEY);
            // The issue is looked up before the parameter checks because its project key selects
            // the settings record below.
            Issue issue = JamUtils.findIssueByKey(issueKey);

            // Both the categoryId parameter and the array must be non-empty, or nothing is
            // written. The categoryId parameter is only checked here; the ids actually used come
            // from the array entries.
            if (categoryId_Strg != null && !categoryId_Strg.isEmpty()
                    && categoryFilterValueJsonArray_Strg != null && !categoryFilterValueJsonArray_Strg.isEmpty()) {

                CategoryFilter categoryFilter = new CategoryFilter(activeObjects);
                UserCategorySettings userCategorySettings = new UserCategorySettings(activeObjects);
                IUserCatSettings iUserCatSettings = userCategorySettings.findIUserCategorySettings(
                        UserUtils.getLoggedInUser().getKey(),
                        issue.getProjectObject().getKey()
                );

                JSONArray categoryFilterValueJsonArray = new JSONArray(categoryFilterValueJsonArray_Strg);
                for (int i = 0; i < categoryFilterValueJsonArray.length(); i++) {
                    // Each array element is a JSON string rather than a nested object, so it is
                    // parsed a second time; for example "{"categoryId":7,"isChecked":1}" gives
                    // category 7 with isChecked 1.
                    JSONObject categoryFilterJsonObject = new JSONObject(categoryFilterValueJsonArray.getString(i));
                    // optInt gives 0 when a key is missing or not numeric, so an entry without
                    // isChecked stores 0 for an existing row.
                    int categoryId = categoryFilterJsonObject.optInt(ATT_CATEGORY_ID);
                    int isChecked = categoryFilterJsonObject.optInt(ATT_IS_CHECKED);
                    ICategoryFilter iCategoryFilter = categoryFilter.findCategoryFilter(
                            iUserCatSettings,
                            categoryId
                    );

                    // An unknown category id has no row and is skipped without an error.
                    if (iCategoryFilter != null) {
                        categoryFilter.updateCategoryCheckedValue(
                                iUserCatSettings,
                                categoryId,
                                isChecked
                        );
                    }
                }

                // Both helpers are released once every entry has been processed.
                if (userCategorySettings != null) {
                    userCategorySettings.dispose();
                    userCategorySettings = null;
                }
                if (categoryFilter != null) {
                    categoryFilter.dispose();
                    categoryFilter = null;
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

}
