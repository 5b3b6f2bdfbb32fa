/*
 * Manages a project's attachment-category records stored through ActiveObjects, using the query
 * and delete helpers inherited from GeneralEntity. A category belongs to a project key and may
 * link to an IAttachCatConfig. It owns child rows: categorized attachments, issue-type links and
 * access restrictions. Each method that removes children creates its own AttachCatIssueType,
 * CategorizedAttachments or AttachCatAccessRestriction helper, uses it and disposes it before
 * returning. One category per project is meant to carry the IS_DEFAULT flag; it is created with
 * links to the project's issue types, and delete skips it unless told otherwise. Most methods log
 * and swallow exceptions, leaving null, an empty result or a partly applied change, and results
 * can be turned into JSON for filter lists or full views.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttCatIssueType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatConfig;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachCatRestrict;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.ICategorizedAttach;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categoryFilter.object.CategoryFilter;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.userSettings.categorySorting.object.CategorySorting;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentCategory extends GeneralEntity<IAttachmentCategory> {

    public static final String DEFAULT_COLOR_LEVEL_1 = "#14892C";

    public static final String DEFAULT_COLOR_LEVEL_2 = "#0080FF";

    public static final String DEFAULT_COLOR_LEVEL_3 = "#8080FF";

    public static final String DEFAULT_COLOR_LEVEL_4 = "#355E3B";

    public static final String DEFAULT_COLOR_LEVEL_5 = "#E25822";

    /**
     * Lists the default colors in level order, so index 0 holds level 1 and index 4 holds level 5.
     */
    public static final String[] DEFAULT_COLORS_ARRAY = {DEFAULT_COLOR_LEVEL_1, DEFAULT_COLOR_LEVEL_2, DEFAULT_COLOR_LEVEL_3, DEFAULT_COLOR_LEVEL_4, DEFAULT_COLOR_LEVEL_5};

    /**
     * The FLD_ constants are column names, used as keys in the Condition objects and field maps
     * passed to the inherited query helpers.
     */
    public static final String FLD_ATTACHMENT_CATEGORY_CONFIG_ID = "ATTACHMENT_CATEGORY_CONFIG_ID";

    public static final String FLD_CATEGORY_NAME = "CATEGORY_NAME";

    public static final String FLD_COLOR = "COLOR";

    public static final String FLD_ID = "ID";

    public static final String FLD_IS_DEFAULT = "IS_DEFAULT";

    public static final String FLD_PROJECT_KEY = "PROJECT_KEY";

    /**
     * Every FLD_ column, in the order getSelectAllFieldsNames joins them.
     */
    private static String[] ALL_FIELDS_NAMES = {
            FLD_ATTACHMENT_CATEGORY_CONFIG_ID,
            FLD_CATEGORY_NAME,
            FLD_COLOR,
            FLD_ID,
            FLD_IS_DEFAULT,
            FLD_PROJECT_KEY
    };

    /**
     * Name given to the default category by createDefaultAttachmentCategory;
     * getUncategorizedAttachmentCategory searches by this name, not by the flag.
     */
    public static final String DEFAULT_CATEGORY_NAME = "Uncategorized";

    /**
     * Value stored in IS_DEFAULT for the default category; every other category created or updated
     * here gets 0.
     */
    public static final int DEFAULT_CATEGORY_FLAG = 1;

    /**
     * The JSON_KEY_ constants are the keys toJsonObject writes.
     */
    public static final String JSON_KEY_IS_DEFAULT = "isDefault";

    public static final String JSON_KEY_CATEGORY_NAME = "categoryName";

    public static final String JSON_KEY_PROJECT_KEY = "projectKey";

    public static final String JSON_KEY_COLOR = "color";

    public static final String JSON_KEY_ATTACH_CAT_CONFIG_ID = "attachCatConfigId";

    /**
     * Binds the inherited helpers to the IAttachmentCategory entity type; the child helpers built
     * in this class reuse the same ActiveObjects instance through getActiveObjects.
     */
    public AttachmentCategory(ActiveObjects activeObjects) {
        super(IAttachmentCategory.class, activeObjects);
    }

    /** Deletes the categories of the given project that have no AttachCategoryConfig link,
     * together with their AttachCatIssueType entities */
    public void fixPreviousVersion(String projectKey) {
        try {
            // A null or empty key does nothing. Categories that already have a config link are
            // left alone, and unlike delete this removes only issue-type links, not categorized
            // attachments or access restrictions.
            if (projectKey != null && !projectKey.isEmpty()) {
                //First: take all the entities of the project
                Condition condition = new Condition();
                condition.addCondition(FLD_PROJECT_KEY, projectKey);
                IAttachmentCategory[] iAttachmentCategory = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
                if (iAttachmentCategory != null && iAttachmentCategory.length > 0) {
                    // One helper serves every category in the loop and is disposed once the loop
                    // ends.
                    AttachCatIssueType attachCatIssueType = new AttachCatIssueType(this.getActiveObjects());
                    for (int i = 0; i < iAttachmentCategory.length; i++) {
                        //I have to fix only if I don't have the AttachCategoryConfig link
                        if (iAttachmentCategory[i].getAttachmentCategoryConfig() == null) {
                            // The id is read before anything is deleted; the links found by it are
                            // removed before the category row, so no link row is left pointing at
                            // a deleted category.
                            int attachmentCategoryNullableId = iAttachmentCategory[i].getID();
                            //Take all the IssuType created for this AttachCat and delete them
                            IAttCatIssueType[] attCatIssueTypesArrayToUpdate =
                                    attachCatIssueType.getAttCatIssueTypeByAttachmentCategoryId(attachmentCategoryNullableId);
                            if (attCatIssueTypesArrayToUpdate != null) {
                                for (int j = 0; j < attCatIssueTypesArrayToUpdate.length; j++) {
                                    IAttCatIssueType iAttCatIssueType = attCatIssueTypesArrayToUpdate[j];
                                    attachCatIssueType.deleteFromDatabase(iAttCatIssueType);
                                    iAttCatIssueType = null;
                                }
                            }
                            //Now I can delete attachmentCategories
                            this.deleteFromDatabase(iAttachmentCategory[i]);
                            attCatIssueTypesArrayToUpdate = null;
                        }
                    }

                    attachCatIssueType.dispose();
                    attachCatIssueType = null;
                }
                condition.dispose();
                condition = null;
                iAttachmentCategory = null;
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, and rows deleted before the failure stay deleted.
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
    }

    public IAttachmentCategory createDefaultAttachmentCategory(IAttachCatConfig iAttachmentCategoryConfig, String projectKey) {
        IAttachmentCategory iAttachmentCategory = null;

        try {
            // The category is saved before any links are made, so the issue-type links below are
            // created against a persisted entity. No color is set here, unlike
            // createAttachmentCategory.
            iAttachmentCategory = newEntity();
            iAttachmentCategory.setAttachmentCategoryConfig(iAttachmentCategoryConfig);
            iAttachmentCategory.setCategoryName(AttachmentCategory.DEFAULT_CATEGORY_NAME);
            iAttachmentCategory.setProjectKey(projectKey);
            iAttachmentCategory.setIsDefault(AttachmentCategory.DEFAULT_CATEGORY_FLAG);
            iAttachmentCategory.save();

            // Each non-null issue type of the project gets one link; when the iterator is null,
            // the category is saved with no links at all.
            Iterator<IssueType> issueTypesItr = JamUtils.getIssueTypesIteratorForProjectKey(projectKey);
            if (issueTypesItr != null) {
                //Link this Attachment Category to IssueTypes (AttachmentCategoryIssueType)
                AttachCatIssueType attachCatIssueType = new AttachCatIssueType(getActiveObjects());
                while (issueTypesItr.hasNext()) {
                    IssueType issueType = issueTypesItr.next();
                    if (issueType != null) {
                        attachCatIssueType.createAttachmentCategoryIssueType(iAttachmentCategory, issueType.getId());
                    }
                }
                attachCatIssueType.dispose();
                attachCatIssueType = null;
            }
        }
        catch (Exception ex) {
            // On failure the entity is still returned, possibly saved with only some of its links,
            // or null if newEntity itself failed.
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }

        return iAttachmentCategory;
    }

    /**
     * Creates a non-default category (IS_DEFAULT 0) with the given name and color and creates no
     * issue-type links for it. If newEntity fails the result is null; if save fails an unsaved
     * entity is returned.
     */
    public IAttachmentCategory createAttachmentCategory(IAttachCatConfig iAttachmentCategoryConfig, String projectKey, String attachmentCategoryName, String color) {
        IAttachmentCategory iAttachmentCategory = null;

        try {
            iAttachmentCategory = newEntity();
            iAttachmentCategory.setAttachmentCategoryConfig(iAttachmentCategoryConfig);
            iAttachmentCategory.setCategoryName(attachmentCategoryName);
            iAttachmentCategory.setProjectKey(projectKey);
            iAttachmentCategory.setColor(color);
            iAttachmentCategory.setIsDefault(0);
            iAttachmentCategory.save();
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }

        return iAttachmentCategory;
    }

    public void updateAttachmentCategory(IAttachmentCategory iAttachmentCategory, String newAttachmentCategoryName, String projectKey, String isDefaultCategory, String attachmentCategoryColor) {
        try {
            // A null category is ignored.
            if (iAttachmentCategory != null) {
                iAttachmentCategory.setCategoryName(newAttachmentCategoryName);
                iAttachmentCategory.setAttachmentCategoryConfig(iAttachmentCategory.getAttachmentCategoryConfig());
                iAttachmentCategory.setProjectKey(projectKey);
                iAttachmentCategory.setColor(attachmentCategoryColor);
                // The flag is parsed loosely: null, or a value that trims to "0", gives 0, and any
                // other string, for example "1", "true" or " 2 ", gives DEFAULT_CATEGORY_FLAG.
                // Other categories of the project keep their flag; with two flagged categories,
                // getDefaultAttachmentCategory returns the first and
                // findUncategorizedAttachmentCategory returns null.
                if (isDefaultCategory != null && !isDefaultCategory.trim().equals("0")) {
                    iAttachmentCategory.setIsDefault(DEFAULT_CATEGORY_FLAG);
                }
                else {
                    iAttachmentCategory.setIsDefault(0);
                }
                iAttachmentCategory.save();
            }
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
    }

    /**
     * Looks up by the IS_DEFAULT flag and creates only when nothing is found.
     * getDefaultAttachmentCategory also returns null after a logged failure, so a failed lookup
     * leads to a new default category being created too.
     */
    public IAttachmentCategory getDefaultAttachmentCategoryAndCreateIfNeeded(IAttachCatConfig iAttachmentCategoryConfig, String projectKey) {
        IAttachmentCategory iAttachmentCategory = getDefaultAttachmentCategory(projectKey);
        if (iAttachmentCategory == null) {
            iAttachmentCategory = createDefaultAttachmentCategory(iAttachmentCategoryConfig, projectKey);
        }
        return iAttachmentCategory;
    }

    public IAttachmentCategory getDefaultAttachmentCategory(String projectKey) {
        //Search for the default category of the project, if I find, return it
        IAttachmentCategory[] attachmentCategoriesArray = null;
        try {
            Condition condition = new Condition();
            condition.addCondition(FLD_PROJECT_KEY, projectKey);
            condition.addCondition(FLD_IS_DEFAULT, AttachmentCategory.DEFAULT_CATEGORY_FLAG);
            attachmentCategoriesArray = this.getEntitiesArrayWithConditions(OP_EQUAL, condition, null);

            condition.dispose();
            condition = null;
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }

        // With several flagged categories, the first element of the result is returned; an empty
        // or failed query gives null.
        return (attachmentCategoriesArray != null && attachmentCategoriesArray.length > 0) ?
                attachmentCategoriesArray[0] :
                null;
    }

    public IAttachmentCategory getUncategorizedAttachmentCategory(String projectKey) {
        //Search for the category of the project named as the default one, if I find, return it
        IAttachmentCategory[] attachmentCategoriesArray = null;
        try {
            Condition condition = new Condition();
            condition.addCondition(FLD_PROJECT_KEY, projectKey);
            // Matches on the name "Uncategorized" rather than the IS_DEFAULT flag, so a renamed
            // default category is not found here, while a non-default category with that name is.
            condition.addCondition(FLD_CATEGORY_NAME, AttachmentCategory.DEFAULT_CATEGORY_NAME);
            attachmentCategoriesArray = this.getEntitiesArrayWithConditions(OP_EQUAL, condition, null);

            condition.dispose();
            condition = null;
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }

        return (attachmentCategoriesArray != null && attachmentCategoriesArray.length > 0) ?
                attachmentCategoriesArray[0] :
                null;
    }

    /**
     * Looks up by the ID column, passing the long id to the inherited helper unchanged.
     */
    public IAttachmentCategory findAttachmentCategory(long attachmentCategoryId) {
        return this.findEntityByCondition(FLD_ID, attachmentCategoryId);
    }

    public IAttachmentCategory[] getAttachmentsCategoriesForProject(String projectKey) {
        // A plain project filter with no exception handling, unlike
        // getAttachmentCategoriesArray(String), which falls back to all categories for a null or
        // empty key.
        Condition condition = new Condition();
        condition.addCondition(FLD_PROJECT_KEY, projectKey);
        return getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
    }

    public IAttachmentCategory findAttachmentCategoryByNameForProjectKey(String projectKey, String categoryName) {
        IAttachmentCategory foundIAttachmentCategory = null;
        try {
            // Goes through getAttachmentCategoriesArray(String), so a null or empty project key
            // searches the categories of every project.
            IAttachmentCategory[] attachmentCategoriesArray = this.getAttachmentCategoriesArray(projectKey);
            if (attachmentCategoriesArray != null) {
                for (int i = 0; i < attachmentCategoriesArray.length && foundIAttachmentCategory == null; i++) {
                    IAttachmentCategory iAttachmentCategory = attachmentCategoriesArray[i];
                    // The comparison is exact and case-sensitive, and the loop stops at the first
                    // match. A null categoryName never matches, because equals(null) is false.
                    if (iAttachmentCategory.getCategoryName() != null && iAttachmentCategory.getCategoryName().equals(categoryName))
                        foundIAttachmentCategory = iAttachmentCategory;
                }
            }
        } catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
        return foundIAttachmentCategory;
    }

    public IAttachmentCategory findUncategorizedAttachmentCategory(String projectKey) {
        IAttachmentCategory foundIAttachmentCategory = null;
        try {
            // Despite the method name, this matches on the IS_DEFAULT flag, not on the category
            // name.
            if (projectKey != null && !projectKey.isEmpty()) {
                Condition condition = new Condition();
                condition.addCondition(FLD_PROJECT_KEY, projectKey);
                condition.addCondition(FLD_IS_DEFAULT, DEFAULT_CATEGORY_FLAG);
                IAttachmentCategory[] iAttachmentCategoriesArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);

                //If I have only one Uncategorized found it, otherwise null;
                if (iAttachmentCategoriesArray != null && iAttachmentCategoriesArray.length == 1) {
                    foundIAttachmentCategory = iAttachmentCategoriesArray[0];
                }
            }
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
        return foundIAttachmentCategory;
    }

    public IAttachmentCategory[] getAttachmentCategoriesArray() {
        // Returns the categories of every project, with no filter.
        return getEntitiesArray();
    }

    /**
     * Joins ALL_FIELDS_NAMES with commas and no spaces, giving
     * "ATTACHMENT_CATEGORY_CONFIG_ID,CATEGORY_NAME,COLOR,ID,IS_DEFAULT,PROJECT_KEY".
     */
    private String getSelectAllFieldsNames() {
        StringBuilder fieldsStringBuilder = new StringBuilder();
        try {
            for (int i = 0; i < ALL_FIELDS_NAMES.length; i++) {
                if (i > 0)
                    fieldsStringBuilder.append(",");

                fieldsStringBuilder.append(ALL_FIELDS_NAMES[i]);
            }
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex);
        }
        return fieldsStringBuilder.toString();
    }


    /** Returns list of IAttachmentCategory.<br>
     * This method has the purpose to get only one AttachmentCategory with the same name.
     * In this version I approssimate the getting the first id for the category name
     * */
    public IAttachmentCategory[] getAttachmentCategoriesArrayGroupedByName() {
        try {
        Map<String, IAttachmentCategory> categoryByNameMap = new HashMap<String, IAttachmentCategory>();

        IAttachmentCategory[] iAttachmentCategories = getEntitiesArray();
        if (iAttachmentCategories != null) {
            for (IAttachmentCategory iAttachmentCategory : iAttachmentCategories) {
                // Spans every project. For each name, the first entity in the order
                // getEntitiesArray returns is kept and later ones are dropped, so [A#1, B#2, A#3]
                // gives A#1 and B#2.
                IAttachmentCategory currentAttachmentCategory = categoryByNameMap.get(iAttachmentCategory.getCategoryName());
                if (currentAttachmentCategory == null)
                    categoryByNameMap.put(iAttachmentCategory.getCategoryName(), iAttachmentCategory);
            }
        }
        // The result follows HashMap iteration order, not input order, and a null name is kept as
        // one entry because HashMap allows a null key. Null is returned only when an exception is
        // caught.
        return categoryByNameMap.values().toArray(new IAttachmentCategory[0]);
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex);
        }
        return null;
    }

    public IAttachmentCategory[] getAttachmentCategoriesArray(String projectKey) {
        IAttachmentCategory[] attachmentCategoriesArray = null;
        try {
            // A null or empty key returns all categories of all projects instead of none;
            // otherwise the map form of the condition helper filters by project key.
            if (projectKey != null && !projectKey.isEmpty()) {
                HashMap<String, Object> fieldNameValueMap = new HashMap<String, Object>();
                fieldNameValueMap.put(FLD_PROJECT_KEY, projectKey);
                attachmentCategoriesArray = getEntitiesArrayWithConditions(OP_EQUAL, fieldNameValueMap, null);
            }
            else {
                attachmentCategoriesArray = getAttachmentCategoriesArray();
            }
        } catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }

        return attachmentCategoriesArray;
    }

    public void delete(IAttachmentCategory iAttachmentCategory) {
        // Deletes the categorized attachments, the other children and the category row, but leaves
        // a default category untouched.
        delete(iAttachmentCategory, true, false, false);
    }

    /**
     * deleteCategorizedAttachments governs only the first step. deleteOnlyChildrens keeps the
     * category row along with its sorting and filter entries. deleteDefaultCategory lets a default
     * category be processed at all.
     */
    public void delete(IAttachmentCategory iAttachmentCategory, boolean deleteCategorizedAttachments, boolean deleteOnlyChildrens, boolean deleteDefaultCategory) {
        try {
            // A category whose IS_DEFAULT equals DEFAULT_CATEGORY_FLAG is skipped entirely unless
            // deleteDefaultCategory is true. In that case none of its children are touched
            // either. A null category is also a no-op.
            if (iAttachmentCategory != null && (iAttachmentCategory.getIsDefault() != AttachmentCategory.DEFAULT_CATEGORY_FLAG || deleteDefaultCategory)) {
                //First: search for ICategorizedAttach to delete
                ICategorizedAttach[] iCategorizedAttachsArray = deleteCategorizedAttachments ? iAttachmentCategory.getICategorizedAttachments() : null;
                // Each non-null categorized attachment is deleted through one shared helper.
                if (iCategorizedAttachsArray != null) {
                    CategorizedAttachments categorizedAttachments = new CategorizedAttachments(getActiveObjects());
                    for (int i = 0; i < iCategorizedAttachsArray.length; i++) {
                        ICategorizedAttach iCategorizedAttach = iCategorizedAttachsArray[i];
                        if (iCategorizedAttach != null) {
                            categorizedAttachments.deleteFromDatabase(iCategorizedAttach);
                        }
                    }
                    categorizedAttachments.dispose();
                    categorizedAttachments = null;
                }

                //Second: take Issuetype linked to it and delete it
                IAttCatIssueType[] attCatIssueTypesArray = iAttachmentCategory.getIAttachCatIssueTypeArray();
                // Once the category passes the guard, its issue-type links and access restrictions
                // are always removed, whatever deleteCategorizedAttachments says.
                if (attCatIssueTypesArray != null) {
                    AttachCatIssueType attachCatIssueType = new AttachCatIssueType(this.getActiveObjects());
                    for (IAttCatIssueType iAttCatIssueType : attCatIssueTypesArray) {
                        attachCatIssueType.deleteFromDatabase(iAttCatIssueType);
                        iAttCatIssueType = null;
                    }
                    attachCatIssueType.dispose();
                    attachCatIssueType = null;
                }
                attCatIssueTypesArray = null;

                //Third: take the AttachCatAccessRestriction and delete it
                IAttachCatRestrict[] iAttachCatRestrictsArray = iAttachmentCategory.getIAttachCatAccessRestriction();
                if (iAttachCatRestrictsArray != null) {
                    AttachCatAccessRestriction attachCatAccessRestriction = new AttachCatAccessRestriction(this.getActiveObjects());
                    for (IAttachCatRestrict iAttachCatRestrict : iAttachCatRestrictsArray) {
                        attachCatAccessRestriction.deleteFromDatabase(iAttachCatRestrict);
                        iAttachCatRestrict = null;
                    }
                    attachCatAccessRestriction.dispose();
                    attachCatAccessRestriction = null;
                }

                //Forth: delete the attachmentCategory
                if ((deleteOnlyChildrens == false) && (iAttachmentCategory.getIsDefault() != AttachmentCategory.DEFAULT_CATEGORY_FLAG || deleteDefaultCategory) && (iAttachmentCategory != null)) {
                    //Now I have to delete the CategorySorting for this category and this user
                    CategorySorting categorySorting = new CategorySorting(this.getActiveObjects());
                    // The sorting and filter entries are removed with the logged-in user's key
                    // before the category row. If getLoggedInUser() returns null, getKey() throws;
                    // the exception is caught below, the category row stays and the children
                    // removed above stay removed.
                    categorySorting.deleteCategorySorting(iAttachmentCategory.getProjectKey(), UserUtils.getLoggedInUser().getKey(), iAttachmentCategory.getID());
                    categorySorting.dispose();
                    categorySorting = null;

                    //Now I have to delete the CategoryFilter for this category and this user
                    CategoryFilter categoryFilter = new CategoryFilter(this.getActiveObjects());
                    categoryFilter.deleteCategoryFilter(iAttachmentCategory.getProjectKey(), UserUtils.getLoggedInUser().getKey(), iAttachmentCategory.getID());
                    categoryFilter.dispose();
                    categoryFilter = null;

                    //Finally I have to delete the category
                    this.deleteFromDatabase(iAttachmentCategory);
                }
            }
        }
        catch (Exception ex) {
            // Any failure is logged and swallowed, and steps finished before it are not undone by
            // this method.
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
    }

    /** This method is used to associate all existing IssueTypes to the Default AttachmentCategory
     * and to create the missing AttachCatIssueType.*/
    public void checkIssueTypesForDefaultCategoryAndCreateIfIssueTypeIsMissing(String projectKey) {
        try {
            if (projectKey != null && !projectKey.isEmpty()) {
                // Only the default category found by the IS_DEFAULT flag is checked. When there is
                // none, or its link array is null, nothing is created.
                IAttachmentCategory iAttachmentCategory = getDefaultAttachmentCategory(projectKey);
                if (iAttachmentCategory != null) {
                    IAttCatIssueType[] attCatIssueTypesArray = iAttachmentCategory.getIAttachCatIssueTypeArray();
                    if (attCatIssueTypesArray != null) {
                        Iterator<IssueType> issueTypesItr = JamUtils.getIssueTypesIteratorForProjectKey(projectKey);
                        if (issueTypesItr != null) {
                            while (issueTypesItr.hasNext()) {
                                IssueType issueType = issueTypesItr.next();
                                boolean isFound = false;
                                // A linear search of the existing links by issue-type id with
                                // Objects.equals. With links for types 10000 and 10001 and project
                                // types 10000, 10001 and 10002, only 10002 gets a new link.
                                for (int issueTypeIndex = 0; issueTypeIndex < attCatIssueTypesArray.length && !isFound; issueTypeIndex++) {
                                    if (Objects.equals(issueType.getId(), attCatIssueTypesArray[issueTypeIndex].getIssueTypeId())) {
                                        isFound = true;
                                    }
                                }
                                if (!isFound) {
                                    //Not Found, I have to create it
                                    AttachCatIssueType attachCatIssueType = new AttachCatIssueType(getActiveObjects());
                                    attachCatIssueType.createAttachmentCategoryIssueType(iAttachmentCategory, issueType.getId());
                                    attachCatIssueType.dispose();
                                    attachCatIssueType = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
    }

    /**
     * This method is used to delete IAttCatIssueType
     */
    public void deleteAttCatIssueTypes(IAttachmentCategory iAttachmentCategory) {
        try {
            // Removes only the issue-type links; the category row and its other children stay. A
            // null category does nothing.
            IAttCatIssueType[] attCatIssueTypesArray = (iAttachmentCategory != null) ? iAttachmentCategory.getIAttachCatIssueTypeArray() : null;
            if (attCatIssueTypesArray != null) {
                AttachCatIssueType attachCatIssueType = new AttachCatIssueType(this.getActiveObjects());
                for (IAttCatIssueType iAttCatIssueType : attCatIssueTypesArray) {
                    attachCatIssueType.deleteFromDatabase(iAttCatIssueType);
                    iAttCatIssueType = null;
                }
                attachCatIssueType.dispose();
                attachCatIssueType = null;
            }
            attCatIssueTypesArray = null;
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
    }

    public void deleteAttachCatRestrict(IAttachmentCategory iAttachmentCategory) {
        try {
            // Removes only the access restrictions; the category row and its other children stay.
            // A null category does nothing.
            IAttachCatRestrict[] iAttachCatRestrictsArray = (iAttachmentCategory != null) ? iAttachmentCategory.getIAttachCatAccessRestriction() : null;
            if (iAttachCatRestrictsArray != null) {
                AttachCatAccessRestriction attachCatAccessRestriction = new AttachCatAccessRestriction(this.getActiveObjects());
                for (IAttachCatRestrict iAttachCatRestrict : iAttachCatRestrictsArray) {
                    attachCatAccessRestriction.deleteFromDatabase(iAttachCatRestrict);
                    iAttachCatRestrict = null;
                }
                attachCatAccessRestriction.dispose();
                attachCatAccessRestriction = null;
            }
            iAttachCatRestrictsArray = null;
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
    }


    public void deleteAllFromDatabase() {
        try {
            // Deletes every category row of every project one by one, without first clearing the
            // child rows that delete(...) removes.
            IAttachmentCategory[] iAttachmentCategoriesArray = getEntitiesArray();
            if (iAttachmentCategoriesArray != null) {
                for (IAttachmentCategory iAttachmentCategory : iAttachmentCategoriesArray) {
                    deleteFromDatabase(iAttachmentCategory);
                }
            }
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
    }

    public JSONArray toFilterJsonArray(IAttachmentCategory[] iAttachmentCategories) {
        JSONArray attachmentsCategoryJsonArray = new JSONArray();

        try {
            // Null input gives an empty array, and each element becomes a label/value pair.
            if (iAttachmentCategories != null) {
                for (IAttachmentCategory iAttachmentCategory : iAttachmentCategories) {
                    attachmentsCategoryJsonArray.put(toFilterJsonObject(iAttachmentCategory));
                }
            }
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex);
        }

        return attachmentsCategoryJsonArray;
    }

    public JSONObject toFilterJsonObject(IAttachmentCategory iAttachmentCategory) {
        JSONObject attachmentsCategoryJsonObject = new JSONObject();

        try {
            if (iAttachmentCategory != null) {
                // For example, a category named "Contracts" with ID 7 becomes
                // {"label":"Contracts","value":7}; a null category yields an empty object.
                attachmentsCategoryJsonObject.put("label", iAttachmentCategory.getCategoryName());
                attachmentsCategoryJsonObject.put("value", iAttachmentCategory.getID());
            }
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }

        return attachmentsCategoryJsonObject;
    }

    public JSONArray toJsonArray(IAttachmentCategory[] iAttachmentCategories) {
        JSONArray attachmentsCategoryJsonArray = new JSONArray();

        try {
            // Null input gives [], and a null element becomes {}.
            if (iAttachmentCategories != null) {
                for (IAttachmentCategory iAttachmentCategory : iAttachmentCategories) {
                    attachmentsCategoryJsonArray.put(toJsonObject(iAttachmentCategory));
                }
            }
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }

        return attachmentsCategoryJsonArray;
    }

    public JSONObject toJsonObject(IAttachmentCategory iAttachmentCategory) {
        JSONObject attachmentsCategoryJsonObject = new JSONObject();

        try {
            if (iAttachmentCategory != null) {
                // The category's own ID is not written, only the ID of its config.
                attachmentsCategoryJsonObject.put(JSON_KEY_IS_DEFAULT, iAttachmentCategory.getIsDefault());
                attachmentsCategoryJsonObject.put(JSON_KEY_CATEGORY_NAME, iAttachmentCategory.getCategoryName());
                attachmentsCategoryJsonObject.put(JSON_KEY_PROJECT_KEY, iAttachmentCategory.getProjectKey());
                attachmentsCategoryJsonObject.put(JSON_KEY_COLOR, iAttachmentCategory.getColor());

                //Add AttachmentConfig to link
                IAttachCatConfig iAttachCatConfig = iAttachmentCategory.getAttachmentCategoryConfig();
                // attachCatConfigId appears only when the category is linked to a config, so
                // readers must treat it as optional.
                if (iAttachCatConfig != null) {
                    attachmentsCategoryJsonObject.put(JSON_KEY_ATTACH_CAT_CONFIG_ID, iAttachCatConfig.getID());
                }
            }
        }
        catch (Exception ex) {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }

        return attachmentsCategoryJsonObject;
    }
}
