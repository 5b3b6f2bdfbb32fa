/*
 * Serves the issue attachment-category panel. GET builds one JSON document with the project's
 * categories, the issue's attachments grouped into them, version chains, the user's filter and
 * sort settings and permission flags. POST moves attachments between categories. Before answering,
 * GET makes sure each attachment of the issue has a categorized-attachment record, filing
 * unrecorded ones in the project's default category, and it refreshes the stored attachment count
 * and size. POST decodes a nested JSON request, creates or updates the record for each attachment,
 * then chooses a renumbering routine by comparing the source and target with the project's
 * uncategorized category. Storage goes through short-lived ActiveObjects helpers that each method
 * creates and disposes, and exceptions are generally written to ISLogger rather than passed to the
 * caller.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.JiraUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttCatIssueType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachCatAccessRestriction;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategoryConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.VersionSettings;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.entity.ICategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.object.CategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.entity.ICategorySorting;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.object.CategorySorting;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.entity.IUserCatSettings;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.object.UserCategorySettings;
import com.valnovia.jira.jax.servlet.attachmentCategory.issueAttachmentCategoryPanel.wrapper.AttachmentJsonObjectWrapper;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.AttachmentCounter;
import com.valnovia.jira.jax.servlet.servlet.WebServlet_General;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A simple servlet used as a REST endpoint
 */

public class JamIssueAttachmentCategory_Servlet extends WebServlet_General {
	private static final long serialVersionUID = 1L;

	/**
	 * POST reads KEY_ATTS_JSON_ARRAY, KEY_NEW_CATEGORY_ID, KEY_CATEGORIZED_ATTACHMENTS,
	 * KEY_PRE_CATEGORY_ID and KEY_WITH_CHILDRENS from the request. GET writes all the other keys
	 * into its response, either at the top level or inside each category or attachment entry.
	 */
	public static final String KEY_VERSIONING = "versioning";
    public static final String KEY_CATEGORIZED_ATTACHMENTS = "categorizedAttachments";
    public static final String KEY_ATTS_JSON_ARRAY = "attachmentsJsonArray";
    public static final String KEY_CATEGORIES_NAME = "categoriesName";
    public static final String KEY_HAS_ATTACHMENTS = "hasAttachments";
    public static final String KEY_PRE_CATEGORY_ID = "preCategoryId";
    public static final String KEY_NEW_CATEGORY_ID = "newCategoryId";
    public static final String KEY_CATEGORY_NAME = "categoryName";
    public static final String KEY_CATEGORY_COLOR = "categoryColor";
    public static final String KEY_IS_VERSIONING_ENABLED = "isVersioningEnabled";
    public static final String KEY_IS_DEFAULT = "isDefault";
    public static final String KEY_IS_ENABLED = "isEnabled";
    public static final String KEY_CATEGORIZED_ATT = "categorizedAtt";
    public static final String KEY_ATTACH_CATEG_VIEW_PERMISSION = "hasCategoryViewPermission";
    public static final String KEY_ATTACH_MANAGEMENT_PERMISSION = "hasCategoryManagementPermission";
    public static final String KEY_WITH_CHILDRENS = "withChildrens";

    /**
     * Created lazily by getAttachmentJsonObjectWrapper and then reused by every request this
     * servlet instance handles. Go through the getter rather than this field, because the getter
     * also refreshes the wrapper's ActiveObjects reference.
     */
    private AttachmentJsonObjectWrapper attachmentJsonObjectWrapper = null;

    public JamIssueAttachmentCategory_Servlet(PluginLicenseManager pluginLicenseManager,
            ActiveObjects activeObjects) {
        // WebServlet_General takes ActiveObjects first, so the two arguments are handed on in the
        // reverse of this constructor's order.
        super(activeObjects, pluginLicenseManager);
    }

    /**
     * Runs two repair steps on categorized-attachment records, removeGhostLines and then the name
     * update, but only inside a plugin-version window. Example: an installed 3.1.5 passes both
     * checks and 3.2.1 passes through the equality test, while 3.2.2 and 3.0.9 skip both steps.
     */
    private void maintenance () {
        try {
            // True for any version below 3.2.1 and for exactly 3.2.1. Combined with the inner
            // check, the window is 3.1.0 to 3.2.1 inclusive. The same pair of checks guards
            // fixPreviousVersion in doGet.
            if (( ! JiraUtils.isGreaterThanOrEqualTo_Plugin("3.2.1")) || ("3.2.1".equals(JiraUtils.getPluginVersion()))) {
                if (JiraUtils.isGreaterThanOrEqualTo_Plugin("3.1.0")) {
                    CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());
                    categorizedAttachments.removeGhostLines();
                    categorizedAttachments.updateCategorizedAttachments_AttachmentsNames_ForPluginPreviousVersionCompatibility();
                    categorizedAttachments.dispose();
                    categorizedAttachments = null;
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Brings the stored attachment count and total size for the issue in line with the live issue,
     * and writes only the values that differ. Example: the issue now holds 3 attachments while the
     * stored count is 2, so the count is rewritten to 3. If the stored size already equals
     * getTotalIssueAttachmentsSize, the size is left alone. A null issue does nothing.
     */
    private void resetAttachmentsCounter (Issue issue) {
        try {
            if (issue!= null) {
                // A null attachment collection counts as zero, so an issue without attachments
                // resets a nonzero stored count to 0.
                int numberOfAttachments = ((issue.getAttachments() != null) ? issue.getAttachments().size() : 0);
                AttachmentCounter attachmentCounter = new AttachmentCounter(getActiveObjects());
                // The size is computed from the issue object, while the stored count and size are
                // read and written by issue key.
                long totalSize = attachmentCounter.getTotalIssueAttachmentsSize(issue);
                int numberOfAttachmentsDB = attachmentCounter.getAttachmentsCount(issue.getKey());

                if (numberOfAttachmentsDB != numberOfAttachments){
                    attachmentCounter.updateAttachmentCounter(issue.getKey(), numberOfAttachments);
                }
                if (totalSize != attachmentCounter.getAttachmentsSize(issue.getKey())) {
                    attachmentCounter.updateAttachmentSize(issue.getKey(), totalSize);
                }
                attachmentCounter.dispose();
                attachmentCounter = null;
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    //Post used for categories
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // isLicenseValid and isRequestAuthenticated both receive resp and run in that order, so
        // authentication is checked only once the license passes. Apart from the 403 below, this
        // method writes no response itself, on success or on a caught exception.
        try {
            if (isLicenseValid(resp) && isRequestAuthenticated(req, resp)) {
                // The parameter holds a JSON array whose entries are themselves JSON strings, one
                // per source category. Each object carries categoryId, newCategoryId and a
                // categorizedAttachments string, which in turn encodes an array of per-attachment
                // JSON strings. A missing or empty parameter makes the request do nothing.
                String manageCategoriesJsonArray_Strg = req.getParameter(KEY_ATTS_JSON_ARRAY);

                if ((manageCategoriesJsonArray_Strg != null) && (! manageCategoriesJsonArray_Strg.isEmpty())) {
                    try {
                        String issueKey = req.getParameter("issueKey");
                        // An issueKey that finds no issue gives null, and
                        // hasCategoryManagementPermission turns that into false. Such a request
                        // therefore gets 403 before any storage work.
                        Issue issue = JamUtils.findIssueByKey(issueKey);

                        // This is the same test GET reports as hasCategoryManagementPermission,
                        // based on the project-level access restriction of the issue's project.
                        if (! hasCategoryManagementPermission(issue)) {
                            sendClientErrorResponse(resp, HttpServletResponse.SC_FORBIDDEN, "You may not manage the attachment categories of this issue.", null);
                            return;
                        }
                        JSONArray manageCategoriesJsonArray = null;
                        JSONObject currentCategoryJsonObject = null;

                        // Both helpers are shared by every move in this request and are disposed
                        // once, after the outer loop.
                        CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());

                        AttachmentCategory attachmentCategory = new AttachmentCategory(getActiveObjects());

                        manageCategoriesJsonArray = new JSONArray(new JSONTokener(manageCategoriesJsonArray_Strg));

                        for (int manageCategoriesIndex = 0; manageCategoriesIndex < manageCategoriesJsonArray.length(); manageCategoriesIndex ++) {
                            // Each array entry arrives as a string rather than a nested object, so
                            // it has to be read with getString and then parsed again.
                            currentCategoryJsonObject = new JSONObject(new JSONTokener(manageCategoriesJsonArray.getString(manageCategoriesIndex)));

                            // optLong gives 0 when the key is missing, so an entry without
                            // categoryId or newCategoryId uses 0 as that id.
                            long categoryId = currentCategoryJsonObject.optLong("categoryId");
                            long newCategoryId = currentCategoryJsonObject.optLong(KEY_NEW_CATEGORY_ID);
                            // An entry with no categorizedAttachments key, or with an empty string
                            // there, moves nothing.
                            String categorizedAttachmentsJsonArray_Strg = ((currentCategoryJsonObject.has(KEY_CATEGORIZED_ATTACHMENTS)) ? currentCategoryJsonObject.getString(KEY_CATEGORIZED_ATTACHMENTS) : null);

                            if ((categorizedAttachmentsJsonArray_Strg != null) && (! categorizedAttachmentsJsonArray_Strg.isEmpty())) {
                            	JSONArray categorizedAttachmentsJsonArray = new JSONArray(new JSONTokener(categorizedAttachmentsJsonArray_Strg));

                                for (int categorizedAttachmentsIndex = 0; categorizedAttachmentsIndex < categorizedAttachmentsJsonArray.length(); categorizedAttachmentsIndex ++) {
                                    JSONObject attachmentJsonObject = new JSONObject(new JSONTokener(categorizedAttachmentsJsonArray.getString(categorizedAttachmentsIndex)));
                                    // preCategoryId is read as an int to match the int parameter
                                    // of moveAttachmentsFromCategoryToAnother, while the target id
                                    // stays a long. A missing key gives 0.
                                    int preCategoryId = attachmentJsonObject.optInt(KEY_PRE_CATEGORY_ID);
                                    long attachmentId = attachmentJsonObject.optLong("attachmentId");
                                    String attachmentName = ((attachmentJsonObject.has("attachmentName")) ? attachmentJsonObject.getString("attachmentName") : null);
                                    // Only the exact string "1" moves the whole version chain. Any
                                    // other value, or none, moves just the named attachment.
                                    String withChildrens = ((attachmentJsonObject.has(KEY_WITH_CHILDRENS)) ? attachmentJsonObject.getString(KEY_WITH_CHILDRENS) : null);

                                    // The father record is looked up by issue id, source category
                                    // and file name, not by attachment id. If no father exists,
                                    // the attachment is skipped entirely and is not moved at all.
                                    ICategorizedAttach fatherICategorizedAttach = categorizedAttachments.getFather(issue.getId(), categoryId, attachmentName);

                                    if (fatherICategorizedAttach != null) {
                                        // Children are fetched by the father's attachment id,
                                        // restricted to this issue's project and issue.
                                        ICategorizedAttach[] childsArray = categorizedAttachments.getVersionChildrensArray(fatherICategorizedAttach.getAttachmentId(), issue.getProjectId(), issue.getId());

                                        // A father whose attachment id is 0 never has its children
                                        // moved, even when withChildrens is "1".
                                        if ((withChildrens != null) && (childsArray != null) &&
                                        	(withChildrens.equals("1")) && (fatherICategorizedAttach.getAttachmentId() != 0) && (childsArray != null)) {
                                            //Move Every Versiong From Category To Other Category
                                            for (ICategorizedAttach iCategorizedAttach : childsArray) {
                                                long childAttachmentId = iCategorizedAttach.getAttachmentId();
                                                String childAttachmentName = iCategorizedAttach.getAttachmentName();
                                                // Each child moves out of its own stored category,
                                                // and 0 is used when the record has none. The
                                                // preCategoryId sent by the client is not used for
                                                // children.
                                                int childPreCategoryId = 0;

                                                if (iCategorizedAttach.getAttachmentCategory() != null) {
                                                    childPreCategoryId = iCategorizedAttach.getAttachmentCategory().getID();
                                                }

                                                // Each child goes through the same create-or-update
                                                // and renumbering as the father, one chain member
                                                // per call.
                                                moveAttachmentsFromCategoryToAnother(childPreCategoryId, newCategoryId, attachmentCategory, categorizedAttachments, issue, childAttachmentId, childAttachmentName);
                                            }
                                        }

                                        // The father moves last, so that it stays the latest version of the moved chain.
                                        moveAttachmentsFromCategoryToAnother(preCategoryId, newCategoryId, attachmentCategory, categorizedAttachments, issue, attachmentId, attachmentName);
                                    }
                                }
                            }
                        }

                        currentCategoryJsonObject = null;
                        manageCategoriesJsonArray = null;

                        if (categorizedAttachments != null) {
                            categorizedAttachments.dispose();
                            categorizedAttachments = null;
                        }

                        if (attachmentCategory != null) {
                            attachmentCategory.dispose();
                            attachmentCategory = null;
                        }
                    } catch (Exception e) {
                        ISLogger.getLogger().writeExceptionLog(e, null);
                    }
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /** The management permission that GET answers for the issue's project. */
    private boolean hasCategoryManagementPermission (Issue issue) {
        // Management is granted only when the issue's project has a category configuration and
        // that configuration's access restriction grants view to the logged-in user. A null issue,
        // or a project without a configuration, returns false without consulting the restriction.
        AttachmentCategoryConfig attachmentCategoryConfig = new AttachmentCategoryConfig(getActiveObjects());
        IAttachCatConfig iAttachCatConfig = ((issue != null) ? attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(issue.getProjectObject().getKey()) : null);
        AttachCatAccessRestriction attachCatAccessRestriction = new AttachCatAccessRestriction(getActiveObjects());
        // The check uses the project configuration's own restriction, not the restriction of any
        // single category.
        boolean haveManagementPermission = ((iAttachCatConfig != null) && attachCatAccessRestriction.isAttachmentCategoryViewGrantedForUser(UserUtils.getLoggedInUser(), iAttachCatConfig, iAttachCatConfig.getIAttachCatAccessRestriction(), issue));

        attachCatAccessRestriction.dispose();
        attachmentCategoryConfig.dispose();

        return haveManagementPermission;
    }

    /**
     * Puts one attachment's record into the target category and then renumbers the chains
     * involved. The record is searched in the source category by project, issue and attachment id.
     * If the source category or the record is not found, a new record is created directly in the
     * target. Otherwise the existing record is updated in place, with 0 as the last argument. A
     * target id that findAttachmentCategory does not resolve makes the whole call do nothing.
     */
    private void moveAttachmentsFromCategoryToAnother (int preCategoryId, long newCategoryId, AttachmentCategory attachmentCategory, CategorizedAttachments categorizedAttachments, Issue issue, long attachmentId, String attachmentName) {
        try {
            IAttachmentCategory preIAttachmentCategory = attachmentCategory.findAttachmentCategory(preCategoryId);
            IAttachmentCategory newIAttachmentCategory = attachmentCategory.findAttachmentCategory(newCategoryId);

            if (newIAttachmentCategory != null) {
                ICategorizedAttach iCategorizedAttach = ((preIAttachmentCategory != null) ? categorizedAttachments.findCategorizedAttachmentBy(preIAttachmentCategory.getID(), issue.getProjectId(), issue.getId(), attachmentId) : null);

                if (iCategorizedAttach == null) {
                    iCategorizedAttach = categorizedAttachments.createCategorizedAttachment(newIAttachmentCategory, issue.getProjectId(), issue.getId(), attachmentId, attachmentName);
                } else {
                    categorizedAttachments.updateCategorizedAttachment(iCategorizedAttach, newIAttachmentCategory, issue.getProjectId(), issue.getId(), attachmentId, attachmentName, 0);
                }

                // Receives the resolved category objects, with a source that may be null, and
                // picks the renumbering path from them. The target is never null here, because of
                // the check above.
                moveAttachments(issue, preIAttachmentCategory, newIAttachmentCategory, iCategorizedAttach, attachmentName);
            }
        }  catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    //Get used for render Attachment Categories GUI
    @Override
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // doGet is synchronized, so one servlet instance renders one panel at a time; this also
        // serializes use of the shared wrapper field. Without a valid license, a logged-in user or
        // a projectKey parameter, nothing is sent from this method.
        if (isLicenseValid(resp)){
            try {
                ApplicationUser currentLoggedInUser = UserUtils.getLoggedInUser();

                if (currentLoggedInUser != null) {
                    String projectKey = req.getParameter("projectKey");
                    String issueKey = req.getParameter("issueKey");

                    if (projectKey != null) {
                        AttachmentCategory attachmentCategory = new AttachmentCategory(getActiveObjects());

                        // The same 3.1.0 to 3.2.1 window as maintenance. In that window,
                        // fixPreviousVersion runs on every GET for the requested project.
                        if (( ! JiraUtils.isGreaterThanOrEqualTo_Plugin("3.2.1")) || ("3.2.1".equals(JiraUtils.getPluginVersion()))) {
                            if (JiraUtils.isGreaterThanOrEqualTo_Plugin("3.1.0")) {
                                attachmentCategory.fixPreviousVersion(projectKey);
                            }
                        }

                        attachmentCategory.dispose();
                        attachmentCategory = null;
                        // issueKey may find no issue. currentIssue is then null:
                        // resetAttachmentsCounter does nothing, the category map comes back empty
                        // and hasAttachments is reported as 0.
                        Issue currentIssue = JamUtils.findIssueByKey(issueKey);
                        resetAttachmentsCounter (currentIssue);
                        JSONObject resultJsonObject = new JSONObject();
                        AttachmentCategoryConfig attachmentCategoryConfig = new AttachmentCategoryConfig(getActiveObjects());
                        // A project seen for the first time gets its configuration created here,
                        // with true as the first argument. The first GET for a project therefore
                        // stores its configuration.
                        IAttachCatConfig iAttachCatConfig = attachmentCategoryConfig.findAttachmentCategoryConfigByProjectKey(projectKey);

                        if (iAttachCatConfig == null) {
                            iAttachCatConfig = attachmentCategoryConfig.createOrUpdateAttachmentCategoryConfig(true, projectKey);
                        }

                        // isEnabled falls back to 0 when no configuration could be found or
                        // created.
                        resultJsonObject.put(KEY_IS_ENABLED, ((iAttachCatConfig != null) ? iAttachCatConfig.getIsEnabled() : 0));

                        // This runs before the enabled check, so unrecorded attachments are filed
                        // into the default category even when the panel is disabled for the
                        // project.
                        HashMap<Integer, List<CategorizedAttachmentData>> categoryAttachmentsHashMap = initAttachmentCategoriesMap(iAttachCatConfig, projectKey, currentIssue);
                        Thread.sleep(1000);

                        // Everything below, including the user's filter and sort rows, is built
                        // only for an enabled project. A disabled project is answered with
                        // isEnabled alone.
                        if ((iAttachCatConfig != null) && (iAttachCatConfig.getIsEnabled() == 1)) {
                            IAttachmentCategory[] iAttachmentCategoriesArray = ((iAttachCatConfig != null) ? iAttachCatConfig.getAttachmentCategoryArray() : null);

                            if (iAttachmentCategoriesArray != null) {
                                CategoryFilter categoryFilter = new CategoryFilter(getActiveObjects());
                                CategorySorting categorySorting = new CategorySorting(getActiveObjects());
                                UserCategorySettings userCategorySettings = new UserCategorySettings(getActiveObjects());

                                // Per-user settings are keyed by user key and project key and are
                                // created on the first visit. They must exist before the filter
                                // and sorting rows that are attached to them.
                                IUserCatSettings iUserCategorySettings = userCategorySettings.findIUserCategorySettings(currentLoggedInUser.getKey(), projectKey);

                                if (iUserCategorySettings == null) {
                                    iUserCategorySettings = userCategorySettings.newIUserCategorySettings(currentLoggedInUser.getKey(), projectKey);
                                }

                                // Both calls give every category of the configuration a filter row
                                // (value 1) and a sorting row when one is missing. They run ahead
                                // of the loop that reads those rows for each category.
                                initAttachmentCategoryFilterSetting(iUserCategorySettings, iAttachmentCategoriesArray, projectKey);
                                initAttachmentCategorySortingSetting(iUserCategorySettings, iAttachmentCategoriesArray, projectKey);
                                JSONArray categoriesJsonArray = new JSONArray();
                                JSONObject categoriesJsonObject = null;
                                CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());
                                // Counts colorless categories across the loop; see the wrap-around
                                // further down.
                                int colorIndex = 0;

                                for (IAttachmentCategory iAttachmentCategory : iAttachmentCategoriesArray) {
                                    // A category is listed when its issue-type restrictions admit
                                    // the issue or when it carries the default flag. The default
                                    // category is listed even when the issue is null, because the
                                    // compatibility test is false then.
                                    if ((isIssueCompatibleWithAttachmentCategoryIssueTypes(iAttachmentCategory, currentIssue)) || (iAttachmentCategory.getIsDefault() == AttachmentCategory.DEFAULT_CATEGORY_FLAG)) {
                                        // A category with no attachments gets null here but is
                                        // still listed, with an empty categorizedAtt array.
                                        List<CategorizedAttachmentData> categorizedAttachmentDataList = categoryAttachmentsHashMap.get(iAttachmentCategory.getID());
                                        JSONArray categorizedAttachmentsJsonArray = new JSONArray();

                                        if (categorizedAttachmentDataList != null) {
                                            for (CategorizedAttachmentData categorizedAttachmentData: categorizedAttachmentDataList) {
                                                Attachment attachment = categorizedAttachmentData.getAttachment();
                                                ICategorizedAttach iCategorizedAttach = categorizedAttachmentData.getCategorizedAttach();

                                                if ((iCategorizedAttach != null) && (attachment != null)) {
                                                    // The father is looked up by issue, the category
                                                    // being rendered and the attachment's file name.
                                                    // Children are read only when a father is found.
                                                    ICategorizedAttach fatherCategorizedAttach = categorizedAttachments.getFather(iCategorizedAttach.getIssueId(), iAttachmentCategory.getID(), attachment.getFilename());
                                                    ICategorizedAttach[] childrensCategorizedAttachsArray = ((fatherCategorizedAttach != null) ? categorizedAttachments.getChildrens(fatherCategorizedAttach) : null);
                                                    // The main entry is built from the record, the
                                                    // category, the user's settings, the filter and
                                                    // sorting helpers and the request.
                                                    JSONObject attachmentJsonObject = getAttachmentJsonObjectWrapper().toAttachmentJsonObject(iCategorizedAttach, iUserCategorySettings, iAttachmentCategory, attachment, categorySorting, categoryFilter, req);

                                                    // The entry is extended only when the father has
                                                    // children. fatherId holds the father's record id as
                                                    // a string, and the children array is stored under
                                                    // that same string as key. Example: a father with id
                                                    // 42 gives fatherId "42" and a key "42" holding the
                                                    // array.
                                                    if ((childrensCategorizedAttachsArray != null) && (childrensCategorizedAttachsArray.length > 0)) {
                                                        JSONArray childrensJsonArray = new JSONArray();

                                                        // Children are written in the order returned by
                                                        // sortByVersionNumber. The temporary list is cleared
                                                        // once the JSON array has been filled.
                                                        List<ICategorizedAttach> iCategorizedAttachList = categorizedAttachments.sortByVersionNumber(childrensCategorizedAttachsArray);

                                                        for (ICategorizedAttach childCategorizedAttach: iCategorizedAttachList) {
                                                            JSONObject childAttachmentJsonObject = getAttachmentJsonObjectWrapper().toChildAttachmentJsonObject(childCategorizedAttach, iUserCategorySettings, req);
                                                            childrensJsonArray.put(childAttachmentJsonObject);
                                                        }

                                                        iCategorizedAttachList.clear();
                                                        iCategorizedAttachList = null;
                                                        attachmentJsonObject.put("fatherId", (fatherCategorizedAttach.getID() + ""));
                                                        attachmentJsonObject.put((fatherCategorizedAttach.getID() + ""), childrensJsonArray);
                                                    }

                                                    categorizedAttachmentsJsonArray.put(attachmentJsonObject);
                                                } else {
                                                    JSONObject attachmentJsonObject = new JSONObject();

                                                    attachmentJsonObject.put("isFather", 0);

                                                    if (iCategorizedAttach.getAttachmentCategory() != null) {
                                                        attachmentJsonObject.put("categoryId", iCategorizedAttach.getAttachmentCategory().getID());
                                                    }

                                                    attachmentJsonObject.put("id", iCategorizedAttach.getID());
                                                    attachmentJsonObject.put("attachmentId", attachment.getId());
                                                    attachmentJsonObject.put("attachmentName", attachment.getFilename());
                                                    attachmentJsonObject.put("attachmentPath", getAttachmentJsonObjectWrapper().getAttachmentPath(attachment, attachmentJsonObject, req));
                                                    attachmentJsonObject.put("hasAttachDeletePermission", JamUtils.canDeleteAttachmentPermission(currentLoggedInUser, attachment.getId()));

                                                    if (iAttachmentCategory != null) {
                                                        attachmentJsonObject.put(KEY_IS_DEFAULT, iAttachmentCategory.getIsDefault());
                                                        attachmentJsonObject.put("isCategoryChecked", categoryFilter.isChecked(iUserCategorySettings, iAttachmentCategory.getID()));
                                                        attachmentJsonObject.put("categoryIndex", categorySorting.getSortingIndex(iUserCategorySettings, iAttachmentCategory.getID()));
                                                        attachmentJsonObject.put("categoryId", iAttachmentCategory.getID());
                                                    } else {
                                                        if (categoriesJsonObject != null) {
                                                            categoriesJsonObject.put(KEY_IS_DEFAULT, 1);
                                                        }
                                                    }

                                                    categorizedAttachmentsJsonArray.put(attachmentJsonObject);
                                                }
                                            }
                                        }

                                        // A category without a color gets one from
                                        // DEFAULT_COLORS_ARRAY, and the color is saved so later
                                        // GETs keep it. colorIndex is incremented before use and
                                        // reset to 0 when it reaches the array length. Example:
                                        // with five colors, successive colorless categories take
                                        // indexes 1, 2, 3, 4, 0, 1 and so on.
                                        if ((iAttachmentCategory.getColor() == null) || (iAttachmentCategory.getColor().isEmpty())) {
                                            colorIndex ++;

                                            if (colorIndex >= AttachmentCategory.DEFAULT_COLORS_ARRAY.length) {
                                                colorIndex = 0;
                                            }

                                            String categoryColor = AttachmentCategory.DEFAULT_COLORS_ARRAY[colorIndex];

                                            iAttachmentCategory.setColor(categoryColor);
                                            iAttachmentCategory.save();
                                        }

                                        // View permission here is checked against this category's
                                        // own access restriction. The management flag after the
                                        // loop uses the project configuration's restriction
                                        // instead.
                                        AttachCatAccessRestriction attachCatAccessRestriction = new AttachCatAccessRestriction(getActiveObjects());
                                        boolean hasViewPermission = attachCatAccessRestriction.isAttachmentCategoryViewGrantedForUser(currentLoggedInUser, iAttachCatConfig, iAttachmentCategory.getIAttachCatAccessRestriction(), currentIssue);

                                        attachCatAccessRestriction.dispose();
                                        attachCatAccessRestriction = null;

                                        categoriesJsonObject = newCategoriesJsonObject(iAttachmentCategory, categoryFilter, categorySorting, iUserCategorySettings, categorizedAttachmentsJsonArray, hasViewPermission);
                                        categoriesJsonArray.put(categoriesJsonObject);
                                    }
                                }

                                AttachCatAccessRestriction attachCatAccessRestriction = new AttachCatAccessRestriction(getActiveObjects());
                                // Reported under KEY_ATTACH_MANAGEMENT_PERMISSION. POST runs the
                                // same test through hasCategoryManagementPermission, except that
                                // there the configuration is found from the issue's project rather
                                // than from the projectKey parameter.
                                boolean haveViewPermission = attachCatAccessRestriction.isAttachmentCategoryViewGrantedForUser(currentLoggedInUser, iAttachCatConfig, iAttachCatConfig.getIAttachCatAccessRestriction(), currentIssue);

                                attachCatAccessRestriction.dispose();
                                attachCatAccessRestriction = null;

                                resultJsonObject.put(KEY_ATTACH_MANAGEMENT_PERMISSION, haveViewPermission);
                                // 1 when the issue has at least one attachment; 0 when it has none
                                // or when the issue was not found.
                                resultJsonObject.put(KEY_HAS_ATTACHMENTS, ((currentIssue != null) && (currentIssue.getAttachments().size() > 0) ? 1 : 0));
                                resultJsonObject.put(KEY_CATEGORIES_NAME, categoriesJsonArray);

                                VersionSettings versionSettings = new VersionSettings(getActiveObjects());
                                Issue issue = JamUtils.findIssueByKey(issueKey);
                                // The issue is looked up again by key. When it is missing,
                                // versioning counts as enabled (1).
                                int isVersioningEnabled = ((issue != null) ? versionSettings.isVersioningEnabled(issue.getProjectObject().getKey()) : 1);

                                if (isVersioningEnabled == 1) {
                                    // The version map is built for the issue key. The callback
                                    // adds the attachment's path and file name to each entry.
                                    // Entries whose attachment id no longer resolves, or that
                                    // arrive as null, are left without these fields.
                                    resultJsonObject.put(KEY_VERSIONING, categorizedAttachments.getVersionChildrensMapAsJsonObject(new CategorizedAttachments.IVersionChildrensExtraData() {

                                        @Override
                                        public void addExtraData(long attachmentId, JSONObject categorizedObject) throws Exception {
                                            if (categorizedObject != null) {
                                                Attachment attachment = JamUtils.findAttachmentById(attachmentId);

                                                if (attachment != null) {
                                                    categorizedObject.put("attachmentPath", getAttachmentJsonObjectWrapper().getAttachmentPath(attachment, categorizedObject, req));
                                                    categorizedObject.put("attachmentName", attachment.getFilename());
                                                }
                                            }
                                        }
                                    }, issueKey));
                                }

                                // The flag is sent in both cases, while the versioning key is
                                // present only when the flag is 1.
                                resultJsonObject.put(KEY_IS_VERSIONING_ENABLED, isVersioningEnabled);

                                if (categorizedAttachments != null) {
                                    categorizedAttachments.dispose();
                                    categorizedAttachments = null;
                                }

                                if (categorySorting != null) {
                                    categorySorting.dispose();
                                    categorySorting = null;
                                }

                                if (categoryFilter != null) {
                                    categoryFilter.dispose();
                                    categoryFilter = null;
                                }

                                if (userCategorySettings != null) {
                                    userCategorySettings.dispose();
                                    userCategorySettings = null;
                                }
                            }
                        }

                        // Reached for enabled and disabled projects alike. An exception earlier in
                        // the try skips this call and is only logged.
                        sendOkResponse(resp, resultJsonObject);
                    }
                }
            } catch (Exception e) {
                ISLogger.getLogger().writeExceptionLog(e, null);
            }
        }
    }

    /**
     * Builds the JSON object for one category from the user's filter state and sort index,
     * together with its id, name, color, default flag, attachment array and view flag. Returns
     * null after logging if any of these lookups throws.
     */
    private JSONObject newCategoriesJsonObject(IAttachmentCategory iAttachmentCategory, CategoryFilter categoryFilter, CategorySorting categorySorting, IUserCatSettings iUserCategorySettings, JSONArray categorizedAttachmentsJsonArray, boolean hasViewPermission) {
        try {
            JSONObject categoriesJsonObject = new JSONObject();

            categoriesJsonObject.put("isCategoryChecked", categoryFilter.isChecked(iUserCategorySettings, iAttachmentCategory.getID()));
            categoriesJsonObject.put("categoryIndex", categorySorting.getSortingIndex(iUserCategorySettings, iAttachmentCategory.getID()));
            categoriesJsonObject.put("categoryId", iAttachmentCategory.getID());
            categoriesJsonObject.put(KEY_CATEGORY_NAME, iAttachmentCategory.getCategoryName());
            categoriesJsonObject.put(KEY_CATEGORY_COLOR, iAttachmentCategory.getColor());
            categoriesJsonObject.put(KEY_IS_DEFAULT, iAttachmentCategory.getIsDefault());
            categoriesJsonObject.put(KEY_CATEGORIZED_ATT, categorizedAttachmentsJsonArray);
            categoriesJsonObject.put(KEY_ATTACH_CATEG_VIEW_PERMISSION, hasViewPermission);

            return categoriesJsonObject;
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
            return null;
        }
    }

    /**
     * Decides whether a category applies to the issue's type. Returns false if either argument is
     * null, and true if the category lists no issue types or the issue has no type id. Otherwise
     * it is true when any listed type id is null, the text "null" in any letter case, or equal to
     * the issue's type id after trimming. Example: listed ids "10001" and " 10002 " against issue
     * type "10002" match on the second entry after trimming.
     */
    private boolean isIssueCompatibleWithAttachmentCategoryIssueTypes(IAttachmentCategory iAttachmentCategory, Issue currentIssue) {
        boolean isIssueCompatible = false;

        try {
            if ((iAttachmentCategory != null) && (currentIssue != null)) {
                IAttCatIssueType[] iAttCatIssueTypesArray = iAttachmentCategory.getIAttachCatIssueTypeArray();

                if ((iAttCatIssueTypesArray != null) && (iAttCatIssueTypesArray.length != 0)) {
                    String currentIssueTypeId = currentIssue.getIssueTypeId();

                    if ((currentIssueTypeId != null) && (! currentIssueTypeId.isEmpty())) {
                        // The loop stops at the first match, through the isIssueCompatible test in
                        // its condition.
                        for (int i = 0; ((i < iAttCatIssueTypesArray.length) && (isIssueCompatible == false)); i ++) {
                            IAttCatIssueType iAttCatIssueType = iAttCatIssueTypesArray[i];
                            String issueTypeId = iAttCatIssueType.getIssueTypeId();

                            // A stored null or "null" issue type id acts as a wildcard for every
                            // issue type.
                            if ((issueTypeId == null) || (issueTypeId.equalsIgnoreCase("null"))) {
                                isIssueCompatible = true;
                            } else {
                                if ((issueTypeId != null) && (! issueTypeId.isEmpty()) && (issueTypeId.trim().equals(currentIssueTypeId.trim()))) {
                                    isIssueCompatible = true;
                                }
                            }
                        }
                    } else {
                        isIssueCompatible = true;
                    }
                } else {
                    isIssueCompatible = true;
                }
            }
        } catch (Exception e) {
            // On an exception, the value computed so far is returned: false, unless a match had
            // already been found.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return isIssueCompatible;
    }

    /**
     * Groups the issue's attachments by category id for rendering and creates a default-category
     * record for any attachment that has none. Records without a category are grouped under key 0.
     * A null issue gives an empty map, and an exception returns whatever had been grouped before
     * it.
     */
    private synchronized HashMap<Integer, List<CategorizedAttachmentData>> initAttachmentCategoriesMap(IAttachCatConfig iAttachmentCategoryConfig, String projectKey, Issue currentIssue) {
        HashMap<Integer, List<CategorizedAttachmentData>> categoryAttachmentsHashMap = new HashMap<>();

        try {
            Collection<Attachment> attachmentsCollection = ((currentIssue != null) ? currentIssue.getAttachments() : null);

            if (attachmentsCollection != null) {
                AttachmentCategory attachmentCategory = new AttachmentCategory(getActiveObjects());
                // Resolved once per call, so all attachments newly recorded in this pass share the
                // same default category.
                IAttachmentCategory defaultAttachmentCategory = attachmentCategory.getDefaultAttachmentCategoryAndCreateIfNeeded(iAttachmentCategoryConfig, projectKey);
                CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());

                for (Attachment attachment : attachmentsCollection) {
                    // The current user's delete permission is captured per attachment and stored
                    // alongside it.
                    boolean canDeleteAttachment = JamUtils.canDeleteAttachmentPermission(UserUtils.getLoggedInUser(), attachment.getId());
                    // The lookup is by project, issue and attachment id, with no category, so an
                    // attachment already filed in any category stays there.
                    ICategorizedAttach iCategorizedAttachment = categorizedAttachments.findCategorizedAttachmentBy(currentIssue.getProjectId(), currentIssue.getId(), attachment.getId());
                    int attachmentCategoryId = -1;

                    if (iCategorizedAttachment == null) {
                        // New records start in the default category with 0 as the last argument.
                        // rearrangeVersionsNumber then receives every default-category record of
                        // this issue with the same file name, with the new record as its second
                        // argument.
                        iCategorizedAttachment = categorizedAttachments.createOrUpdateCategorizedAttachment(defaultAttachmentCategory, currentIssue.getProjectId(), currentIssue.getId(), attachment.getId(), attachment.getFilename(), 0);
                        attachmentCategoryId = ((iCategorizedAttachment.getAttachmentCategory() != null) ? iCategorizedAttachment.getAttachmentCategory().getID() : 0);

                        categorizedAttachments.rearrangeVersionsNumber(categorizedAttachments.getCategorizedAttachmentArray(currentIssue.getId(), defaultAttachmentCategory.getID(), attachment.getFilename()), iCategorizedAttachment);
                    } else {
                        attachmentCategoryId = ((iCategorizedAttachment.getAttachmentCategory() != null) ? iCategorizedAttachment.getAttachmentCategory().getID() : 0);
                    }

                    // Lists are created on the first use of a category id, so the map holds only
                    // categories that have at least one attachment.
                    List<CategorizedAttachmentData> attachmentsList = categoryAttachmentsHashMap.get(attachmentCategoryId);

                    if (attachmentsList == null) {
                        attachmentsList = new ArrayList<>();
                        categoryAttachmentsHashMap.put(attachmentCategoryId, attachmentsList);
                    }

                    CategorizedAttachmentData categorizedAttachmentData = new CategorizedAttachmentData();

                    categorizedAttachmentData.setAttachment(attachment);
                    categorizedAttachmentData.setCategorizedAttach(iCategorizedAttachment);
                    categorizedAttachmentData.setCanDeleteAttachment(canDeleteAttachment);
                    attachmentsList.add(categorizedAttachmentData);
                }

                if (categorizedAttachments != null) {
                    categorizedAttachments.dispose();
                    categorizedAttachments = null;
                }

                if (attachmentCategory != null) {
                    attachmentCategory.dispose();
                    attachmentCategory = null;
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return categoryAttachmentsHashMap;
    }

    /**
     * Chooses the renumbering routine by comparing the source and target, by id, with the
     * project's uncategorized category. A non-null source that is not uncategorized goes to
     * moveFromCategoryToCategory when the target is not uncategorized, and to
     * moveFromCategoryToDefaultCategory when it is. A null or uncategorized source goes to
     * moveFromDefaultCategoryToCategory, including uncategorized to uncategorized. If the project
     * has no uncategorized category, nothing is renumbered.
     */
    private void moveAttachments(Issue issue, IAttachmentCategory preIAttachmentCategory, IAttachmentCategory newIAttachmentCategory, ICategorizedAttach newCategorizedAttach, String attachmentName) {
        try {
            if ((issue != null) && (issue.getProjectObject() != null)) {
                AttachmentCategory attachmentCategory = new AttachmentCategory(getActiveObjects());
                IAttachmentCategory defaultAttachmentCategory = attachmentCategory.findUncategorizedAttachmentCategory(issue.getProjectObject().getKey());

                if (defaultAttachmentCategory != null) {
                    if ((preIAttachmentCategory != null) && ((defaultAttachmentCategory == null) || (preIAttachmentCategory.getID() != defaultAttachmentCategory.getID()))) {
                        if ((preIAttachmentCategory != null) && (preIAttachmentCategory.getID() != defaultAttachmentCategory.getID()) && (newIAttachmentCategory != null) && (newIAttachmentCategory.getID() != defaultAttachmentCategory.getID())) {
                            moveFromCategoryToCategory(issue, preIAttachmentCategory, newIAttachmentCategory, newCategorizedAttach, attachmentName);
                        } else if ((preIAttachmentCategory != null) && (preIAttachmentCategory.getID() != defaultAttachmentCategory.getID()) && (newIAttachmentCategory != null) && (newIAttachmentCategory.getID() == defaultAttachmentCategory.getID())) {
                            moveFromCategoryToDefaultCategory(preIAttachmentCategory, newIAttachmentCategory, newCategorizedAttach, ((issue != null) ? issue.getId() : -1), attachmentName);
                        } else {
                            StringBuilder stringBuilder = new StringBuilder("Info: (");

                            stringBuilder.append("From Previous Category: ");
                            stringBuilder.append(preIAttachmentCategory.getCategoryName());
                            stringBuilder.append(" To New Category: ");
                            stringBuilder.append(newIAttachmentCategory.getCategoryName());
                            stringBuilder.append(")");
                        }
                    } else {
                        moveFromDefaultCategoryToCategory(preIAttachmentCategory, newIAttachmentCategory, newCategorizedAttach, ((issue != null) ? issue.getId() : -1), attachmentName);
                    }
                }

                if (attachmentCategory != null) {
                    attachmentCategory.dispose();
                    attachmentCategory = null;
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Renumbers the records with the attachment's file name in the target category, passing the
     * moved record as the second argument, and then renumbers those remaining in the source
     * category with no parent. When there is no source category, only the target's records are
     * renumbered, with no parent passed.
     */
    private void moveFromDefaultCategoryToCategory(IAttachmentCategory preIAttachmentCategory, IAttachmentCategory newIAttachmentCategory, ICategorizedAttach newCategorizedAttach, long issueId, String attachmentName) {
        try {
            if (newIAttachmentCategory != null) {
                CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());

                ICategorizedAttach[] iCategorizedAttachsArray = categorizedAttachments.findCategorizedAttachment(newIAttachmentCategory, issueId, attachmentName);
                ICategorizedAttach[] preCategorizedAttachsArray = categorizedAttachments.findCategorizedAttachment(preIAttachmentCategory, issueId, attachmentName);

                if (preIAttachmentCategory == null) {
                    manipulateCategorizedAttachments(iCategorizedAttachsArray, categorizedAttachments, null);
                } else {
                    manipulateCategorizedAttachments(iCategorizedAttachsArray, categorizedAttachments, newCategorizedAttach);
                    manipulateCategorizedAttachments(preCategorizedAttachsArray, categorizedAttachments, null);
                }

                categorizedAttachments.dispose();
                categorizedAttachments = null;
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Normalizes one category's same-name records. A lone record becomes version 1 with parent 0
     * and a display name from generateVersionDisplayName(1, false). Two or more records are handed
     * to rearrangeVersionsNumber with the given parent. A null or empty array writes nothing.
     */
    private void manipulateCategorizedAttachments(ICategorizedAttach[] iCategorizedAttachsArray, CategorizedAttachments categorizedAttachments, ICategorizedAttach parentCategorizedAttach) {
        try {
            if (iCategorizedAttachsArray != null) {
                if (iCategorizedAttachsArray.length == 1) {
                    ICategorizedAttach childCategorizedAttach = iCategorizedAttachsArray[0];

                    if (childCategorizedAttach != null) {
                        // setVersionNumber has to come before generateVersionDisplayName, because
                        // the display name is built from the number read back from the record.
                        childCategorizedAttach.setVersionNumber(1);
                        childCategorizedAttach.setParentId(0);

                        String versionDisplayName = categorizedAttachments.generateVersionDisplayName(childCategorizedAttach.getVersionNumber(), false);

                        childCategorizedAttach.setVersionDisplayName(versionDisplayName);
                        childCategorizedAttach.save();
                    }
                } else if (iCategorizedAttachsArray.length > 1) {
                    categorizedAttachments.rearrangeVersionsNumber(iCategorizedAttachsArray, parentCategorizedAttach);
                } else {
                    StringBuilder builder = new StringBuilder();

                    builder.append("Unknown error while moveing category from Default to Created Categry.");
                    builder.append("iCategorizedAttachsArray.length == 0, while it shouldn't equal zero (Error in creating new CategorizedAttach).");
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Handles a move between two regular categories in two halves. First the moved record is reset
     * as a chain head in the target, and the target's same-name records are renumbered around it.
     * Then the records left in the source are re-parented under their latest member and
     * renumbered.
     */
    private void moveFromCategoryToCategory(Issue issue, IAttachmentCategory preIAttachmentCategory, IAttachmentCategory newIAttachmentCategory, ICategorizedAttach newCategorizedAttach, String attachmentName) {
        try {
            if (preIAttachmentCategory != null) {
                CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());
                // The target's same-name records are read before the moved record is saved below.
                ICategorizedAttach[] newCategorizedAttachsArray = categorizedAttachments.findCategorizedAttachment(newIAttachmentCategory, ((issue != null) ? issue.getId() : -1), attachmentName);

                // Parent 0, version 0 and a null display name make sure the record carries nothing
                // over from the source chain.
                newCategorizedAttach.setAttachmentCategory(newIAttachmentCategory);
                newCategorizedAttach.setParentId(0);
                newCategorizedAttach.setVersionDisplayName(null);
                newCategorizedAttach.setVersionNumber(0);
                newCategorizedAttach.save();

                // A lone record in the target keeps version 0; renumbering runs only when there
                // are at least two records.
                if ((newCategorizedAttachsArray != null) && (newCategorizedAttachsArray.length > 1)) {
                    categorizedAttachments.rearrangeVersionsNumber(newCategorizedAttachsArray, newCategorizedAttach);
                }

                ICategorizedAttach[] preCategorizedAttachsArray = categorizedAttachments.findCategorizedAttachment(preIAttachmentCategory, ((issue != null) ? issue.getId() : -1), attachmentName);
                // getLatestCategorizedAttachment picks the new head from what remains in the
                // source. A null result skips the whole source half.
                ICategorizedAttach latestCategorizedAttach = categorizedAttachments.getLatestCategorizedAttachment(preCategorizedAttachsArray);

                if (latestCategorizedAttach != null) {
                    // The loop also points the latest record at its own attachment id, which is
                    // why its parent is reset to 0 right afterwards; swapping the two steps would
                    // leave the head pointing at itself. Example: remaining attachment ids 7 and
                    // 9, with 9 the latest, end as 7 with parent 9 and 9 with parent 0.
                    for (ICategorizedAttach iCategorizedAttach : preCategorizedAttachsArray) {
                        iCategorizedAttach.setParentId(latestCategorizedAttach.getAttachmentId());
                        iCategorizedAttach.save();
                    }

                    latestCategorizedAttach.setParentId(0);
                    latestCategorizedAttach.save();

                    categorizedAttachments.rearrangeVersionsNumber(preCategorizedAttachsArray, latestCategorizedAttach);
                }

                categorizedAttachments.dispose();
                categorizedAttachments = null;
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Renumbers the same-name records of the source category and then those of the default target,
     * each time passing no parent record. The target pass runs only when a moved record is given.
     */
    private void moveFromCategoryToDefaultCategory(IAttachmentCategory preIAttachmentCategory, IAttachmentCategory newIAttachmentCategory, ICategorizedAttach newCategorizedAttach, long issueId, String attachmentName) {
        try {
            CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());

            if (preIAttachmentCategory != null) {
                ICategorizedAttach[] previousCategorizedAttachsArray = categorizedAttachments.findCategorizedAttachment(preIAttachmentCategory, issueId, attachmentName);

                categorizedAttachments.rearrangeVersionsNumber(previousCategorizedAttachsArray, null);
            }

            if (newCategorizedAttach != null) {
                ICategorizedAttach[] newCategorizedAttachsArray = categorizedAttachments.findCategorizedAttachment(newIAttachmentCategory, issueId, attachmentName);

                categorizedAttachments.rearrangeVersionsNumber(newCategorizedAttachsArray, null);
            }

            if (categorizedAttachments != null) {
                categorizedAttachments.dispose();
                categorizedAttachments = null;
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Makes sure the logged-in user has a filter row, with value 1, for every category. The
     * settings record is read again from storage on each iteration, so the argument matters only
     * when it is null, in which case a new settings record is created first. A null or empty
     * project key, or a null category array, does nothing.
     */
    private synchronized void initAttachmentCategoryFilterSetting(IUserCatSettings iUserCategorySettings, IAttachmentCategory[] iAttachmentCategoriesArray, String projectKey) {
        try {
            if ((projectKey != null) && (! projectKey.isEmpty()) && (iAttachmentCategoriesArray != null)) {
                CategoryFilter categoryFilter = new CategoryFilter(getActiveObjects());
                UserCategorySettings userCategorySettings = new UserCategorySettings(getActiveObjects());

                if (iUserCategorySettings == null) {
                    iUserCategorySettings = userCategorySettings.newIUserCategorySettings(UserUtils.getLoggedInUser().getKey(), projectKey);
                }

                for (IAttachmentCategory iAttachmentCategory : iAttachmentCategoriesArray) {
                    iUserCategorySettings = userCategorySettings.findIUserCategorySettings(UserUtils.getLoggedInUser().getKey(), projectKey);

                    ICategoryFilter iCategoryFilter = categoryFilter.findCategoryFilter(iUserCategorySettings, iAttachmentCategory.getID());

                    if (iCategoryFilter == null) {
                        iCategoryFilter = categoryFilter.newCategoryFilter(iUserCategorySettings, iAttachmentCategory.getID(), 1);
                    }
                }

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
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Follows the same pattern as the filter setting, but for sort rows. Each category without a
     * row gets the index after getLatestSortingIndex. Example: a latest index of 4 gives the new
     * row index 5.
     */
    private synchronized void initAttachmentCategorySortingSetting(IUserCatSettings iUserCategorySettings, IAttachmentCategory[] iAttachmentCategoriesArray, String projectKey) {
        try {
            if ((projectKey != null) && (! projectKey.isEmpty()) && (iAttachmentCategoriesArray != null)) {
                CategorySorting categorySorting = new CategorySorting(getActiveObjects());
                UserCategorySettings userCategorySettings = new UserCategorySettings(getActiveObjects());

                if (iUserCategorySettings == null) {
                    iUserCategorySettings = userCategorySettings.newIUserCategorySettings(UserUtils.getLoggedInUser().getKey(), projectKey);
                }

                for (IAttachmentCategory iAttachmentCategory : iAttachmentCategoriesArray) {
                    iUserCategorySettings = userCategorySettings.findIUserCategorySettings(UserUtils.getLoggedInUser().getKey(), projectKey);

                    ICategorySorting iCategorySorting = categorySorting.findCategorySorting(iUserCategorySettings, iAttachmentCategory.getID());

                    if (iCategorySorting == null) {
                        int sortingIndex = categorySorting.getLatestSortingIndex(iUserCategorySettings, iAttachmentCategory.getID());

                        iCategorySorting = categorySorting.newCategorySorting(iUserCategorySettings, iAttachmentCategory.getID(), (sortingIndex + 1));
                    }
                }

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
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * Pairs a Jira attachment with its categorized-attachment record and the user's delete
     * permission. initAttachmentCategoriesMap collects these, and doGet reads them while rendering
     * entries.
     */
    private class CategorizedAttachmentData {
        private Attachment attachment = null;
        private ICategorizedAttach iCategorizedAttach = null;
        /**
         * Stays true until initAttachmentCategoriesMap sets the value computed for the current
         * user.
         */
        private boolean canDeleteAttachment = true;

        /**
         * Drops both object references; the permission flag is kept.
         */
        public void dispose () {
            iCategorizedAttach = null;
            attachment = null;
        }

        public Attachment getAttachment() {
            return attachment;
        }

        public void setAttachment(Attachment attachment) {
            this.attachment = attachment;
        }

        public ICategorizedAttach getCategorizedAttach() {
            return iCategorizedAttach;
        }

        public void setCategorizedAttach(ICategorizedAttach iCategorizedAttach) {
            this.iCategorizedAttach = iCategorizedAttach;
        }

        public boolean canDeleteAttachment() {
            return canDeleteAttachment;
        }

        public void setCanDeleteAttachment(boolean canDeleteAttachment) {
            this.canDeleteAttachment = canDeleteAttachment;
        }

        @Override
        public String toString () {
            // Walks from the attachment to its issue and then to the project, so the attachment
            // must be set and linked to an issue.
            return ("Project Key: " + getAttachment().getIssueObject().getProjectObject().getKey() + ", Project Id: " + getAttachment().getIssueObject().getProjectObject().getId() + ".\nIssue Key: " + getAttachment().getIssueObject().getKey() + ", Issue Id: " + getAttachment().getIssueObject().getId() + ".\nAttachment Name: " + getAttachment().getFilename() + ", Attachment Id: " + getAttachment().getId() + ".\n\n");
        }
    }

    /**
     * Creates the single wrapper for this servlet on first use and resets its ActiveObjects on
     * every call, so every caller gets it wired to the servlet's current instance. The versioning
     * callback in doGet also reaches the wrapper through this method.
     */
    private AttachmentJsonObjectWrapper getAttachmentJsonObjectWrapper() {
        if (attachmentJsonObjectWrapper == null) {
            attachmentJsonObjectWrapper = new AttachmentJsonObjectWrapper();
        }

        attachmentJsonObjectWrapper.setActiveObjects(getActiveObjects());

        return attachmentJsonObjectWrapper;
    }
}
