/*
 * Creates, updates and serializes the IUploadRole rows that belong to an IUploadPermission.
 * newUploadRole and updateUploadRole both set the parent, key and type together and then save;
 * newUploadRoleJsonArray turns a roles array into a JSON array.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.GeneralEntity;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.utilities.JiraToJson;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadRoleEntity extends GeneralEntity<IUploadRole> {

	public static final String FLD_ID = "ID";
	public static final String FLD_ROLE_KEY = "ROLE_KEY";
	public static final String FLD_ROLE_TYPE = "ROLE_TYPE";
	
	public UploadRoleEntity(ActiveObjects activeObjects) 
	{
		super(IUploadRole.class, activeObjects);
	}
	
	public IUploadRole newUploadRole(IUploadPermission uploadPermission, int roleType, String roleKey)
	{
		IUploadRole uploadRole = this.newEntity();
		uploadRole.setUploadPermission(uploadPermission);
		uploadRole.setRoleKey(roleKey);
		uploadRole.setRoleType(roleType);
		uploadRole.save();
		
		return uploadRole;
	}
	
	public void updateUploadRole(IUploadPermission uploadPermission, IUploadRole uploadRole, int roleType, String roleKey)
	{
		// A null role is ignored and nothing is created in its place.
		if (uploadRole != null)
		{
			uploadRole.setUploadPermission(uploadPermission);
			uploadRole.setRoleKey(roleKey);
			uploadRole.setRoleType(roleType);
			uploadRole.save();
		}
	}
	
	/**
	 * Each role becomes an object with ID, ROLE_KEY, ROLE_TYPE and an IS_SELECTED that is always
	 * true, optionally extended by jsonObjectExtraKey. A null array gives an empty array, and an
	 * exception is logged, returning the entries built so far.
	 */
	public<O> JSONArray newUploadRoleJsonArray(IUploadRole[] uploadRolesArray, JiraToJson.IJsonObjectExtraKey<O> jsonObjectExtraKey)
	{
		JSONArray uploadRoleJsonArray = new JSONArray();
		try
		{
			if (uploadRolesArray != null) 
			{
				JSONObject uploadRoleJsonObject = null;
				
				for (IUploadRole iUploadRole : uploadRolesArray) 
				{
					uploadRoleJsonObject = new JSONObject();
					uploadRoleJsonObject.put(FLD_ID, iUploadRole.getID());
					uploadRoleJsonObject.put(FLD_ROLE_KEY, iUploadRole.getRoleKey());
					uploadRoleJsonObject.put(FLD_ROLE_TYPE, iUploadRole.getRoleType());
					uploadRoleJsonObject.put("IS_SELECTED", true);
					
					
					if (jsonObjectExtraKey != null)
					{
						// The cast to O is unchecked because O is erased, so a callback typed for
						// something other than IUploadRole fails only when it uses the value.
						jsonObjectExtraKey.addExtraKey((O)iUploadRole, uploadRoleJsonObject);
					}
					
					
					// Each object is added as its JSON string, so the array holds strings, not
					// nested objects.
					uploadRoleJsonArray.put(uploadRoleJsonObject.toString());
				}
			}
		}
		catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return uploadRoleJsonArray;
	}
}
