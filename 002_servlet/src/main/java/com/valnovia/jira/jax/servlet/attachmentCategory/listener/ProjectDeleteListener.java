/*
 * Servlet filter placed around a project delete request that removes the project's attachment
 * categories after Jira has deleted it. Before passing the request on, it resolves the project
 * only when confirm is "true" and pid holds a project id. After the chain returns, it checks that
 * the project can no longer be found. If so, it deletes every category stored under that project's
 * key. Failures on either side are logged and never stop the request.
 */
package com.valnovia.jira.jax.servlet.attachmentCategory.listener;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ProjectDeleteListener implements Filter {

    /**
     * Request parameter names read from the delete request.
     */
    private static final String ATT_PROJECT_ID = "pid";
    private static final String ATT_CONFIRM = "confirm";

    private final ActiveObjects activeObjects;

    public ProjectDeleteListener(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Declared outside the try so the step after the chain can see it. It stays null unless
        // confirm parses as true and pid resolves to a project.
        Project project = null;
        try {

            HttpServletRequest httpServletRequest = (HttpServletRequest) request;

            String confirm_Strg = httpServletRequest.getParameter(ATT_CONFIRM);

            if (confirm_Strg != null && !confirm_Strg.isEmpty()) {
                // Boolean.valueOf is true only for "true" in any letter case, so values like "yes"
                // or "1" skip the cleanup.
                boolean confirm = Boolean.valueOf(confirm_Strg);

                if (confirm == true) {
                    String projectId_Strg = httpServletRequest.getParameter(ATT_PROJECT_ID);

                    if (projectId_Strg != null && !projectId_Strg.isEmpty()) {
                        // A non-numeric pid throws here, is logged below, and leaves project null,
                        // so the request still goes through with no cleanup.
                        long projectId = Long.valueOf(projectId_Strg);
                        project = JamUtils.findProjectById(projectId);
                    }
                }
            }
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }

        // Jira checks the rights and deletes the project first
        chain.doFilter(request, response);

        try {
            // the categories go only once the project is really gone
            if (project != null && JamUtils.findProjectById(project.getId()) == null) {
                AttachmentCategory attachmentCategory = new AttachmentCategory(activeObjects);

                IAttachmentCategory[] iAttachmentCategories = attachmentCategory.getAttachmentCategoriesArray(project.getKey());
                // A null array means there is nothing to delete for this key.
                if(iAttachmentCategories != null)
                {
                    for(IAttachmentCategory iAttachmentCategory : iAttachmentCategories)
                    {
                        attachmentCategory.delete(iAttachmentCategory, true, false, true );
                    }
                }
            }
        } catch (Exception e) {
            // By now the response has been produced, so a cleanup failure is only logged and the
            // categories may remain.
            ISLogger.getLogger().writeExceptionLog(e);
        }

    }

    public void destroy() {
    }
}
