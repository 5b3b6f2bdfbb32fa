/*
 * Builds JSON for Jira projects, groups, project roles and users, as used by selection lists. Each
 * array element is a JSON object serialized to a string, not a nested object. An optional
 * IJsonObjectExtraKey callback adds keys to each item and, for projects only, decides whether the
 * item is kept. Group, role and user ids take the form value@accessType, and getRoleKeyType splits
 * them back apart. The builders log exceptions and return whatever they had built so far, so a
 * failure yields a partial or empty result instead of an exception.
 */
package com.valnovia.jira.jax.servlet.utilities;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiraToJson {
    /*
        Project Variables
     */

    public static final String KEY_OPTION_ID = "option-id";
    public static final String KEY_PROJECT_ID = "projectId";
    public static final String KEY_PROJECT_KEY = "projectKey";
    public static final String KEY_PROJECT_NAME = "projectName";
    public static final String KEY_PROJECTS_LIST = "projectsList";
    public static final String KEY_IS_SELECTED = "isSelected";
    /**
     * The Select All pseudo-project uses "-1" as its id. A consumer that sees projectId "-1" knows
     * the whole list was chosen.
     */
    public static final String KEY_SELECT_ALL_ID = "-1";
    public static final String KEY_SELECT_ALL_KEY = "SELECT_ALL";
    public static final String KEY_SELECT_ALL_NAME = "Select All";

     /*
            Roles
     */

    public static final String KEY_GROUPS = "groups";
    public static final String KEY_PROJECT_ROLES = "projectRoles";
    public static final String KEY_APPLICATION_USERS = "applicationUsers";
    public static final String KEY_APPLICATION_USER_ID = "applicationUserId";
    public static final String KEY_APPLICATION_USER_NAME = "applicationUserName";
    /**
     * Joins an id to its access type: a group named developers becomes "developers@1".
     * getRoleKeyType splits on it as a regex, where "@" has no special meaning.
     */
    public static final String KEY_SEPARATOR = "@";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_GROUP_NAME = "groupName";
    public static final String KEY_PROJECT_ROLE_ID = "projectRoleId";
    public static final String KEY_PROJECT_ROLE_NAME = "projectRoleName";

    /**
     * Access type codes appended after the separator. No generator here produces 0.
     */
    public static final int ACCESS_TYPE_UNDEFINED = 0;
    public static final int ACCESS_TYPE_GROUP = 1;
    public static final int ACCESS_TYPE_APPLICATION_USER = 2;
    public static final int ACCESS_TYPE_PROJECT_ROLE = 3;



    /**
     * The default variant puts the Select All entry first.
     */
    public static JSONArray newProjectsJsonArray() {
        return JiraToJson.newProjectsJsonArray(true);
    }

    public static JSONArray newProjectsJsonArray(boolean withSelectAllOption) {
        return JiraToJson.newProjectsJsonArray(withSelectAllOption,null);
    }

    /**
     * The cast to O is unchecked. If the callback expects a type other than Project, the
     * ClassCastException is caught below, ending the loop and returning the projects gathered so
     * far.
     */
    public static <O> JSONArray newProjectsJsonArray(boolean withSelectAllOption,IJsonObjectExtraKey<O> jsonObjectExtraKey){
        final JSONArray projectsJsonArray = new JSONArray();
        try{
            Iterator<Project> projectsItr = JamUtils.getProjectsIterator();
            if(withSelectAllOption){
                // The Select All entry is always element 0, ahead of every real project.
                projectsJsonArray.put(newSelectAll().toString());
            }
            while(projectsItr.hasNext()){
                Project project = projectsItr.next();
                if(project != null){
                    final JSONObject projectJsonObject = JiraToJson.newProjectToJsonObject(project);
                    // addExtraKey runs before validToInclude, so keys are added even to projects
                    // that end up excluded. With no callback, every non-null project is included.
                    if(jsonObjectExtraKey!=null){
                        jsonObjectExtraKey.addExtraKey((O)project,projectJsonObject);
                        if(jsonObjectExtraKey.validToInclude((O)project)){
                            projectsJsonArray.put(projectJsonObject.toString());
                        }
                    }else{
                        projectsJsonArray.put(projectJsonObject.toString());
                    }
                }
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return projectsJsonArray;
    }


    public static JSONObject newProjectToJsonObject(Project project){
        final JSONObject jsonObject = new JSONObject();
        try{
            if(project!=null){
                // The id is stored as a string, matching the string "-1" used by the Select All
                // entry.
                jsonObject.put(KEY_PROJECT_ID,String.valueOf(project.getId()));
                jsonObject.put(KEY_PROJECT_KEY,project.getKey());
                jsonObject.put(KEY_PROJECT_NAME,project.getName());
            }

        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return jsonObject;
    }

    public static JSONObject newSelectAll(){
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();
            jsonObject.put(KEY_PROJECT_ID,KEY_SELECT_ALL_ID);
            jsonObject.put(KEY_PROJECT_KEY,KEY_SELECT_ALL_KEY);
            jsonObject.put(KEY_PROJECT_NAME,KEY_SELECT_ALL_NAME);
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return jsonObject;
    }



    public static JSONObject newJiraRolesJsonObject(){
        return JiraToJson.newJiraRolesJsonObject(null);
    }

    /**
     * Each section is stored as the string form of its array, so it is JSON text inside JSON. The
     * one callback receives Group, ProjectRole and ApplicationUser objects, so it must accept all
     * three, for example as an IJsonObjectExtraKey of Object. Users are always filtered to active
     * ones here.
     */
    public static JSONObject newJiraRolesJsonObject(IJsonObjectExtraKey<?> iJsonObjectExtraKey){
        final JSONObject resultsJsonObject = new JSONObject();
        try{
            resultsJsonObject.put(KEY_GROUPS,newGroupsJsonArray(iJsonObjectExtraKey).toString());
            resultsJsonObject.put(KEY_PROJECT_ROLES,newProjectsRoleJsonArray(iJsonObjectExtraKey).toString());
            resultsJsonObject.put(KEY_APPLICATION_USERS,newApplicationUsersJsonArray(iJsonObjectExtraKey,true).toString());
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return resultsJsonObject;
    }


    public static <O> JSONArray newGroupsJsonArray(){
        return JiraToJson.newGroupsJsonArray(null);
    }

    /**
     * A null iterator yields an empty array. A null group yields "{}", because its getName call
     * throws inside newGroupJsonObject and is logged there.
     */
    public static <O> JSONArray newGroupsJsonArray(IJsonObjectExtraKey<O> iJsonObjectExtraKey){
        final JSONArray groupsJsonArray = new JSONArray();
        try{
            Iterator<Group> groupsItr = JamUtils.getGroupsIterator();
            if(groupsItr!=null){
                while(groupsItr.hasNext()){
                    final Group group = groupsItr.next();
                    final JSONObject groupJsonObject = newGroupJsonObject(group);
                    if(iJsonObjectExtraKey!=null){
                        iJsonObjectExtraKey.addExtraKey((O)group,groupJsonObject);
                    }
                    groupsJsonArray.put(groupJsonObject.toString());
                }
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return groupsJsonArray;
    }

    public static JSONObject newGroupJsonObject(final Group group){
        final JSONObject groupJsonObject = new JSONObject();
        try{
            groupJsonObject.put(KEY_GROUP_ID,generateGroupId(group));
            groupJsonObject.put(KEY_GROUP_NAME,group.getName());
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return groupJsonObject;
    }

    /**
     * Uses the group name as the key, for example "developers@1". A name that itself contains "@"
     * will not split back cleanly in getRoleKeyType.
     */
    public static String generateGroupId(final Group group){
        return group != null ? group.getName() + KEY_SEPARATOR + ACCESS_TYPE_GROUP : null;
    }

    public static <O> JSONArray newProjectsRoleJsonArray(){
        return JiraToJson.newProjectsRoleJsonArray(null);
    }

    /**
     * Unlike the other arrays, a null role is still added, as an empty object "{}".
     */
    public static <O> JSONArray newProjectsRoleJsonArray(IJsonObjectExtraKey<O> iJsonObjectExtraKey){
        JSONArray projectRolesJsonArray = new JSONArray();
        try{
            Iterator<ProjectRole> projectRolesItr =  JamUtils.getProjectRolesIterator();
            if(projectRolesItr!=null){
                JSONObject projectRoleJsonObject = null;
                while(projectRolesItr.hasNext()){
                    final ProjectRole projectRole = projectRolesItr.next();
                    projectRoleJsonObject = newProjectRoleJsonObject(projectRole);
                    if(iJsonObjectExtraKey!=null){
                        iJsonObjectExtraKey.addExtraKey((O)projectRole,projectRoleJsonObject);
                    }
                    projectRolesJsonArray.put(projectRoleJsonObject.toString());
                }
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return projectRolesJsonArray;
    }

    public static JSONObject newProjectRoleJsonObject(final ProjectRole projectRole){
        final JSONObject projectRoleJsonObject = new JSONObject();
        try{
            if(projectRole!=null){
                projectRoleJsonObject.put(KEY_PROJECT_ROLE_ID,generateProjectRoleId(projectRole));
                projectRoleJsonObject.put(KEY_PROJECT_ROLE_NAME,projectRole.getName());
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return projectRoleJsonObject;
    }

    /**
     * Uses the numeric role id, so role 10002 becomes "10002@3".
     */
    public static String generateProjectRoleId(final ProjectRole projectRole){
        return projectRole != null ? projectRole.getId() + KEY_SEPARATOR + ACCESS_TYPE_PROJECT_ROLE : null;
    }

    public static <O> JSONArray newApplicationUsersJsonArray(final boolean onlyActiveUsers){
        return JiraToJson.newApplicationUsersJsonArray(null,onlyActiveUsers);
    }

    /**
     * With onlyActiveUsers false, inactive users are included too. isActive is still called on
     * every user, so a null user throws, ending the loop with a partial array.
     */
    public static <O> JSONArray newApplicationUsersJsonArray(IJsonObjectExtraKey<O> iJsonObjectExtraKey,final boolean onlyActiveUsers){
        JSONArray applicationUsersJsonArray = new JSONArray();
        try{
            final Iterator<ApplicationUser> applicationUsersItr = JamUtils.getApplicationUsersIterator();
            if(applicationUsersItr!=null){
                JSONObject applicationUsersJsonObject = null;
                while(applicationUsersItr.hasNext()){
                    final ApplicationUser applicationUser = applicationUsersItr.next();
                    /*
                        Remove non Active Users
                     */
                    if(!applicationUser.isActive() && onlyActiveUsers){
                        continue;
                    }
                    applicationUsersJsonObject = newApplicationUserJsonObject(applicationUser);
                    if(iJsonObjectExtraKey!=null){
                        iJsonObjectExtraKey.addExtraKey((O)applicationUser,applicationUsersJsonObject);
                    }
                    applicationUsersJsonArray.put(applicationUsersJsonObject.toString());
                }
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return applicationUsersJsonArray;
    }

    public static JSONObject newApplicationUserJsonObject(final ApplicationUser applicationUser){
        final JSONObject applicationUsersJsonObject = new JSONObject();
        try{
            if(applicationUser!=null){
                applicationUsersJsonObject.put(KEY_APPLICATION_USER_ID,generateApplicationUserKey(applicationUser));
                applicationUsersJsonObject.put(KEY_APPLICATION_USER_NAME,applicationUser.getDisplayName());
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,null);
        }
        return applicationUsersJsonObject;
    }

    /**
     * Keys on the numeric user id, not the display name, so id 10100 becomes "10100@2". The
     * display name is only used as the label.
     */
    public static String generateApplicationUserKey(final ApplicationUser applicationUser){
        return applicationUser != null ? applicationUser.getId() + KEY_SEPARATOR + ACCESS_TYPE_APPLICATION_USER : null;
    }

    /**
     * Splits "developers@1" into key "developers" and type "1"; type stays a string. A value
     * without "@" throws on index 1 after the key is set, leaving type null. "a@b@1" gives key "a"
     * and type "b", and later parts are ignored. A null or empty value leaves both fields null.
     */
    public static RoleKeyType getRoleKeyType(final String value){
        final RoleKeyType roleKeyType = new RoleKeyType();
        try{
            if(value != null && !value.isEmpty()){
                final String[] keyType = value.split(KEY_SEPARATOR);
                roleKeyType.setKey(keyType[0]);
                roleKeyType.setType(keyType[1]);
            }
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e,"[ERROR]: Undefined Restriction Access Type for: " + value);
        }
        return roleKeyType;
    }

    public static class RoleKeyType {
        private String key = null;
        private String type = null;

        /**
         * Clears both fields, after which getKey and getType return null.
         */
        public void dispose(){
            key = null;
            type = null;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * validToInclude is consulted only by the project builder. An exception from addExtraKey ends
     * the current builder's loop via its catch.
     */
    public interface IJsonObjectExtraKey<O> {
        boolean validToInclude(O object);
        void addExtraKey(O object, JSONObject jsonObject)throws Exception;
    }

}
