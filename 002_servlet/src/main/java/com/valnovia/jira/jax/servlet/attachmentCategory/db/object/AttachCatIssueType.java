/*
 * Manages the links between attachment categories and issue type ids, and builds JSON descriptions
 * of Jira issue types. Instance methods read and write IAttCatIssueType rows through the
 * GeneralEntity helpers, using equality conditions on the FLD_ column names. getFieldTypeById
 * tells those helpers that the issue type id column holds strings. Static methods work on Jira's
 * issue types from JamUtils and do not touch the database. Each method logs its exceptions and
 * returns null, an empty result or a partial one instead of throwing.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.db.object;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.JiraUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttCatIssueType;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachCatIssueType extends GeneralEntity<IAttCatIssueType>
{
	/**
	 * Column names used as condition keys in the queries below.
	 */
	public static final String FLD_ATTACHMENT_CATEGORY_ID = "ATTACHMENT_CATEGORY_ID";
	public static final String FLD_ISSUE_TYPE_ID = "ISSUE_TYPE_ID";

	/**
	 * JSON keys written by newIssueTypeJsonObject.
	 */
	public static final String KEY_ISSUE_TYPE_ID = "issueTypeId";
	public static final String KEY_ISSUE_TYPE_NAME = "issueTypeName";
	public static final String KEY_ISSUE_TYPE_ICON_URL = "issueTypeIconUrl";
	public static final String KEY_IS_ISSUE_SELECTED = "isIssueSelected";
	
	public static final int GROUP_TYPE_GROUPS = 1;
	public static final int GROUP_TYPE_USERS = 2;
	public static final int GROUP_TYPE_PROJECT_ROLES = 3;
	
	public AttachCatIssueType(ActiveObjects activeObjects)
	{
		super(IAttCatIssueType.class, activeObjects);
	}

	/**
	 * Returns every link row for the category, whatever its issue type.
	 */
	public IAttCatIssueType[] getAttCatIssueTypeByAttachmentCategoryId(int attachmentCategoryId)
	{
		GeneralEntity.Condition condition = new GeneralEntity.Condition();
		condition.addCondition(FLD_ATTACHMENT_CATEGORY_ID, attachmentCategoryId);

		return getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
	}

	/**
	 * Reuses an existing link for the pair and creates a row only when none is found; the id is
	 * stored trimmed, as the lookup matches it. A null or empty issue type id never matches, so each
	 * such call adds a new row. A null category throws, and the exception is logged with null
	 * returned.
	 */
	public IAttCatIssueType createAttachmentCategoryIssueType(IAttachmentCategory attachmentCategory, String issueTypeId)
	{
		IAttCatIssueType iAttachCatIssueType = null;

		try
		{
			// The lookup also deletes duplicate rows for the pair, so this call can remove rows
			// before returning the one it kept.
			iAttachCatIssueType = findAttCatIssueType(attachmentCategory.getID(), issueTypeId);
			if (iAttachCatIssueType == null)
			{
				iAttachCatIssueType = newEntity();

				iAttachCatIssueType.setIssueTypeId(issueTypeId != null ? issueTypeId.trim() : null);
				iAttachCatIssueType.setAttachmentCategory(attachmentCategory);

				iAttachCatIssueType.save();
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return iAttachCatIssueType;
	}

	/**
	 * Stores newIssueTypeId exactly as given, without the trim that create applies. The lookups
	 * trim their argument, so an id saved with surrounding spaces is not found by them. A null row
	 * is ignored.
	 */
	public void updateAttachmentCategoryIssueType(IAttCatIssueType iAttCatIssueType, String newIssueTypeId)
	{
		try
		{
			if (iAttCatIssueType != null)
			{
				iAttCatIssueType.setIssueTypeId(newIssueTypeId);
				iAttCatIssueType.save();
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * Scans all issue types from JamUtils and stops at the first whose id equals the argument
	 * exactly; a null or empty id, or no match, gives null.
	 */
	public static IssueType findIssueTypeById(String id)
	{
		IssueType foundIssueType = null;

		try
		{
			if (id != null && !id.isEmpty())
			{
				Iterator<IssueType> issueTypesItr = JamUtils.getIssueTypesIterator();
				if (issueTypesItr != null)
				{
					IssueType issueType = null;
					while (issueTypesItr.hasNext() && foundIssueType == null)
					{
						issueType = issueTypesItr.next();
						if (issueType.getId().equals(id))
						{
							foundIssueType = issueType;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return foundIssueType;
	}

	/**
	 * Each element is the string form of an issue-type JSON object, not a nested object, so
	 * readers must parse each entry. A null iterator gives an empty array, and an exception keeps
	 * the types added so far.
	 */
	public static JSONArray newIssueTypesJsonArrayForProjectKey(String projectKey)
	{
		JSONArray issueTypesJsonArray = new JSONArray();

		try
		{
			Iterator<IssueType> issueTypesItr = JamUtils.getIssueTypesIteratorForProjectKey(projectKey);
			if (issueTypesItr != null)
			{
				IssueType issueType = null;

				while (issueTypesItr.hasNext())
				{
					issueType = issueTypesItr.next();
					JSONObject issueTypeJsonObject = newIssueTypeJsonObject(issueType);
					issueTypesJsonArray.put(issueTypeJsonObject.toString());
				}
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return issueTypesJsonArray;
	}

	/**
	 * The icon URL is Jira's base URL with the issue type's icon path appended, and
	 * isIssueSelected always starts as the string "0". A null issue type yields an empty object.
	 */
	public static JSONObject newIssueTypeJsonObject(IssueType issueType)
	{
		JSONObject issueTypeJsonObject = new JSONObject();

		try
		{
			if (issueType != null)
			{
				issueTypeJsonObject.put(KEY_ISSUE_TYPE_ID, issueType.getId());
				issueTypeJsonObject.put(KEY_ISSUE_TYPE_NAME, issueType.getName());
				issueTypeJsonObject.put(KEY_ISSUE_TYPE_ICON_URL, JiraUtils.getBaseUrl().concat(issueType.getIconUrl()));
				issueTypeJsonObject.put(KEY_IS_ISSUE_SELECTED, "0");
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return issueTypeJsonObject;
	}

	/**
	 * Matches on the category id and the trimmed issue type id, so " 10001 " and "10001" find the
	 * same rows. The lookup writes as well as reads, since matches after the first are deleted. A
	 * null or empty id returns null without querying.
	 */
	public IAttCatIssueType findAttCatIssueType(int attachmentCategoryId, String issueTypeId)
	{
		IAttCatIssueType iAttCatIssueType = null;

		try
		{
			if (issueTypeId != null && !issueTypeId.isEmpty())
			{
				GeneralEntity.Condition condition = new GeneralEntity.Condition();
				condition.addCondition(FLD_ATTACHMENT_CATEGORY_ID, attachmentCategoryId);
				condition.addCondition(FLD_ISSUE_TYPE_ID, issueTypeId.trim());

				IAttCatIssueType[] iAttCatIssueTypesArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);

				if (iAttCatIssueTypesArray != null && iAttCatIssueTypesArray.length != 0)
				{
					iAttCatIssueType = iAttCatIssueTypesArray[0];

					// Remove duplicate records, keeping only the first one
					for (int i = 1; i < iAttCatIssueTypesArray.length; i++)
					{
						deleteFromDatabase(iAttCatIssueTypesArray[i]);
					}
				}
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return iAttCatIssueType;
	}

	/**
	 * Returns the links for the trimmed issue type id across all categories; a null or empty id
	 * returns null, not an empty array.
	 */
	public IAttCatIssueType[] getAttCatIssueTypes(String issueTypeId)
	{
		IAttCatIssueType[] iAttCatIssueTypesArray = null;

		try
		{
			if (issueTypeId != null && !issueTypeId.isEmpty())
			{
				GeneralEntity.Condition condition = new GeneralEntity.Condition();
				condition.addCondition(FLD_ISSUE_TYPE_ID, issueTypeId.trim());

				iAttCatIssueTypesArray = getEntitiesArrayWithConditions(OP_EQUAL, condition, null);
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return iAttCatIssueTypesArray;
	}

	/**
	 * Deletes each link row; an exception is logged and stops the loop at that row.
	 */
	public void deleteAllFromDatabase()
	{
		try
		{
			IAttCatIssueType[] iAttCatIssueTypesArray = getEntitiesArray();
			if (iAttCatIssueTypesArray != null)
			{
				for (IAttCatIssueType iAttCatIssueType : iAttCatIssueTypesArray)
				{
					deleteFromDatabase(iAttCatIssueType);
				}
			}
		}
		catch (Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * The field id is compared case-insensitively, so conditions on the issue type id column are
	 * typed as String; other fields fall back to the base mapping.
	 */
	@Override
	protected Class<?> getFieldTypeById(String fieldId)
	{
		if (FLD_ISSUE_TYPE_ID.equalsIgnoreCase(fieldId))
		{
			return String.class;
		}

		return super.getFieldTypeById(fieldId);
	}
}
