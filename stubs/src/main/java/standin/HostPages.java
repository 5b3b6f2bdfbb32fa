/* Stand-in for the Jira host (stubs/): the host's own pages through which it reaches the plug-in. */
package standin;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentConfigManager;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.plugin.issueview.IssueView;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParams;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestView;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.google.gson.Gson;
import org.w3c.dom.Element;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Dispatches /secure, /browse, /rest, /sr and /si requests (the README lists them). */
class HostPages extends HttpServlet {
    static final String ATTACH_PATH = "/rest/internal/1.0/AttachTemporaryFile";
    static final String BODY = "standin.body";
    private static final Pattern ISSUE_OP = Pattern.compile("/rest/api/2/issue/([^/]+)(/delete|/issuetype)?");
    private static final Pattern ATTACHMENT_OP = Pattern.compile("/rest/api/2/attachment/(\\d+)(/delete)?");
    private static final Gson GSON = new Gson();

    private final Runner runner;

    HostPages(Runner runner) {
        this.runner = runner;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        String method = request.getMethod();
        boolean post = method.equals("POST");
        try {
            Matcher issueOp = ISSUE_OP.matcher(path);
            Matcher attachmentOp = ATTACHMENT_OP.matcher(path);
            if (path.equals("/secure/project/DeleteProject.jspa")) {
                deleteProject(request, response);
            } else if (path.startsWith("/secure/") && path.endsWith(".jspa")) {
                action(path.substring("/secure/".length(), path.length() - ".jspa".length()), request, response);
            } else if (path.startsWith("/browse/")) {
                browse(path.substring("/browse/".length()), request, response);
            } else if (path.equals(ATTACH_PATH) && post) {
                attach(request, response);
            } else if (path.equals("/rest/api/2/search")) {
                search(request, response);
            } else if (path.equals("/rest/api/2/issue") && post) {
                createIssue(request, response);
            } else if (issueOp.matches() && (post && "/delete".equals(issueOp.group(2)) || method.equals("DELETE") && issueOp.group(2) == null)) {
                deleteIssue(issueOp.group(1), response);
            } else if (issueOp.matches() && post && "/issuetype".equals(issueOp.group(2))) {
                changeIssueType(issueOp.group(1), request.getParameter("issuetype"), response);
            } else if (attachmentOp.matches() && (post && attachmentOp.group(2) != null || method.equals("DELETE") && attachmentOp.group(2) == null)) {
                deleteAttachment(Long.valueOf(attachmentOp.group(1)), response);
            } else if (path.startsWith("/sr/")) {
                searchRequestView(path, request, response);
            } else if (path.startsWith("/si/")) {
                issueView(path, request, response);
            } else {
                response.sendError(404, "No host page " + method + " " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!response.isCommitted()) {
                response.sendError(500, e.toString());
            }
        }
    }

    // ---- web actions and the issue page

    /** /secure/<alias>.jspa runs execute(), <alias>!<command>.jspa runs do<Command>(); then renders the view the result names. */
    private void action(String name, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] parts = name.split("!", 2);
        Element module = runner.actions.get(parts[0]);
        if (module == null) {
            response.sendError(404, "No action " + parts[0]);
            return;
        }
        Object action = Runner.create(module.getAttribute("name"));
        String command = parts.length == 1 ? "execute" : "do" + Character.toUpperCase(parts[1].charAt(0)) + parts[1].substring(1);
        Method method = action.getClass().getMethod(command);
        SupportedMethods supported = method.isAnnotationPresent(SupportedMethods.class)
                ? method.getAnnotation(SupportedMethods.class) : action.getClass().getAnnotation(SupportedMethods.class);
        if (supported != null && Arrays.stream(supported.value()).map(RequestMethod::name).noneMatch(request.getMethod()::equals)) {
            response.sendError(405, request.getMethod() + " not allowed on " + name);
            return;
        }
        String result;
        try {
            result = (String) method.invoke(action);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        for (Element view : Runner.children(module, "view")) {
            if (view.getAttribute("name").equals(result)) {
                Map<String, Object> context = new HashMap<>();
                context.put("action", action);
                html(response, VelocityRenderer.renderToString(view.getTextContent().trim(), context));
                return;
            }
        }
        response.sendError(500, "Action " + parts[0] + " has no view for result " + result);
    }

    /** /browse/<KEY>: the issue page with each web panel rendered with its context provider's map. */
    private void browse(String key, HttpServletRequest request, HttpServletResponse response) throws IOException {
        HostData.IssueRec issue = HostData.get().issueByKey(key, true);
        if (issue == null) {
            response.sendError(404, "No issue " + key);
            return;
        }
        StringBuilder page = new StringBuilder("<html><head><title>" + issue.key + "</title></head><body>\n<h1>" + issue.key
                + ": " + escape(issue.summary) + "</h1>\n");
        for (Map.Entry<Element, Object> panel : runner.panels.entrySet()) {
            Map<String, Object> params = new HashMap<>();
            params.put("issue", issue);
            Map<String, Object> context = new HashMap<>();
            if (panel.getValue() != null) {
                context.putAll(((AbstractJiraContextProvider) panel.getValue()).getContextMap(user(),
                        new JiraHelper(request, issue.getProjectObject(), params)));
            }
            for (Element resource : Runner.children(panel.getKey(), "resource")) {
                if (resource.getAttribute("name").equals("view")) {
                    page.append("<div class=\"web-panel\" id=\"").append(panel.getKey().getAttribute("key")).append("\">\n")
                            .append(VelocityRenderer.renderToString(resource.getAttribute("location"), context)).append("\n</div>\n");
                }
            }
        }
        html(response, page.append("</body></html>\n").toString());
    }

    // ---- issues and attachments, with the events the host fires

    /** Body = the file's bytes; with issueId it becomes the issue's attachment, with projectId+formToken a temporary one. */
    private void attach(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (loginRequired(response)) {
            return;
        }
        String filename = request.getParameter("filename");
        String issueId = request.getParameter("issueId");
        String formToken = request.getParameter("formToken");
        if (filename == null || filename.isEmpty() || (issueId == null && formToken == null)) {
            json(response, 400, errors("filename and issueId, or projectId and formToken, are required"));
            return;
        }
        String mimetype = request.getContentType();
        if (mimetype == null || mimetype.startsWith("application/x-www-form-urlencoded")) {
            mimetype = URLConnection.guessContentTypeFromName(filename);
        }
        mimetype = mimetype == null ? "application/octet-stream" : mimetype;
        File dir = ComponentAccessor.getComponent(AttachmentConfigManager.class).getTemporaryAttachmentDirectory();
        dir.mkdirs();
        File upload = File.createTempFile("upload", ".tmp", dir);
        try {
            Object body = request.getAttribute(BODY);
            Files.write(upload.toPath(), body != null ? (byte[]) body : request.getInputStream().readAllBytes());
            Map<String, Object> answer = new LinkedHashMap<>();
            if (issueId != null) {
                HostData.IssueRec issue = HostData.get().issueById(Long.valueOf(issueId));
                if (issue == null) {
                    json(response, 404, errors("No issue " + issueId));
                    return;
                }
                Attachment attachment = HostData.get().addAttachment(issue, upload, filename, mimetype, user().getKey());
                Events.issueEvent(issue, EventType.ISSUE_UPDATED_ID,
                        Events.item("Attachment", null, null, attachment.getId(), attachment.getFilename()));
                answer.put("id", attachment.getId());
            } else {
                answer.put("id", HostData.get().addTemporary(formToken, upload, filename, mimetype, user().getKey()).id);
            }
            answer.put("name", filename);
            json(response, 201, answer);
        } finally {
            upload.delete();
        }
    }

    /** POST /rest/api/2/issue: project (key or id), issuetype (id), summary, description, formToken (its temporary attachments). */
    private void createIssue(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike Jira's POST /rest/api/2/issue, which reads a JSON body with a "fields" object and
        // answers with id, key and self, this stub reads project, issuetype, summary and
        // description as request parameters and answers only id and key.
        if (loginRequired(response)) {
            return;
        }
        String projectParam = String.valueOf(request.getParameter("project"));
        HostData.ProjectRec project = HostData.get().projectByKey(projectParam);
        if (project == null && projectParam.matches("\\d+")) {
            project = HostData.get().projectById(Long.valueOf(projectParam));
        }
        String issueType = request.getParameter("issuetype");
        if (project == null || issueType == null || HostData.get().issueTypes().stream().noneMatch(t -> t.id.equals(issueType))) {
            json(response, 400, errors("project and issuetype must name a project and an issue type"));
            return;
        }
        HostData.IssueRec issue = new HostData.IssueRec();
        issue.projectId = project.id;
        issue.issueTypeId = issueType;
        issue.summary = request.getParameter("summary");
        issue.description = request.getParameter("description");
        issue.reporter = user().getKey();
        HostData.get().createIssue(issue);
        String formToken = request.getParameter("formToken");
        if (formToken != null && !formToken.isEmpty()) {
            HostData.get().takeTemporary(formToken, issue);
        }
        Events.issueEvent(issue, EventType.ISSUE_CREATED_ID);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", String.valueOf(issue.id));
        answer.put("key", issue.key);
        json(response, 201, answer);
    }

    /** ISSUE_DELETED is fired while the issue is still readable, then the issue goes with its attachments. */
    private void deleteIssue(String key, HttpServletResponse response) throws IOException {
        HostData.IssueRec issue = HostData.get().issueByKey(key, true);
        // Only a logged-in user is required here, where Jira also checks that the user may delete
        // the issue.
        if (loginRequired(response) || notFound(issue, key, response)) {
            return;
        }
        Events.issueEvent(issue, EventType.ISSUE_DELETED_ID);
        HostData.get().deleteIssue(issue);
        response.setStatus(204);
    }

    private void changeIssueType(String key, String issueType, HttpServletResponse response) throws IOException {
        HostData.IssueRec issue = HostData.get().issueByKey(key, true);
        if (loginRequired(response) || notFound(issue, key, response)) {
            return;
        }
        HostData.IssueTypeRec newType = HostData.get().issueTypes().stream().filter(t -> t.id.equals(issueType)).findFirst().orElse(null);
        if (newType == null) {
            json(response, 400, errors("No issue type " + issueType));
            return;
        }
        String oldId = issue.issueTypeId;
        String oldName = HostData.get().issueTypes().stream().filter(t -> t.id.equals(oldId)).map(t -> t.name).findFirst().orElse(null);
        issue.issueTypeId = newType.id;
        HostData.get().save();
        Events.issueEvent(issue, EventType.ISSUE_UPDATED_ID, Events.item("issuetype", oldId, oldName, newType.id, newType.name));
        response.setStatus(204);
    }

    private void deleteAttachment(Long id, HttpServletResponse response) throws Exception {
        Attachment attachment = HostData.get().attachment(id);
        // Only a logged-in user is required here, where Jira also checks the user's permission to
        // delete the attachment.
        if (loginRequired(response) || notFound(attachment, "attachment " + id, response)) {
            return;
        }
        Issue issue = HostData.get().issueOfAttachment(id);
        ComponentAccessor.getAttachmentManager().deleteAttachment(attachment);
        Events.issueEvent(issue, EventType.ISSUE_UPDATED_ID, Events.item("Attachment", id, attachment.getFilename(), null, null));
        response.setStatus(204);
    }

    /** /secure/project/DeleteProject.jspa?pid=&confirm=true, for jira-administrators (the plug-in's filter runs first). */
    private void deleteProject(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pid = request.getParameter("pid");
        HostData.ProjectRec project = pid == null || !pid.matches("\\d+") ? null : HostData.get().projectById(Long.valueOf(pid));
        if (loginRequired(response) || notFound(project, "project " + pid, response)) {
            return;
        }
        if (!HostData.get().groupNamesOf(user().getUsername()).contains(UserManagerImpl.ADMINISTRATORS)) {
            json(response, 403, errors("Only a Jira administrator may delete a project"));
            return;
        }
        if (!"true".equals(request.getParameter("confirm"))) {
            html(response, "<html><body>Delete project " + project.key + "? Add confirm=true.</body></html>");
            return;
        }
        HostData.get().deleteProject(project);
        Events.publish(new ProjectDeletedEvent(project));
        html(response, "<html><body>Project " + project.key + " deleted.</body></html>");
    }

    // ---- search

    /** /rest/api/2/search?jql= : {"issues":[{"id","key"}],"total":n}; invalid JQL or a function's errors: 400 {"errorMessages"}. */
    private void search(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Query query = parse(request.getParameter("jql"), response);
        if (query == null) {
            return;
        }
        List<Issue> issues;
        try {
            // The unlimited filter returns every match in one answer, and each item carries only
            // id and key, where Jira's search pages its results and answers with startAt,
            // maxResults, total and each issue's fields.
            issues = ComponentAccessor.getComponent(SearchService.class).search(user(), query, PagerFilter.getUnlimitedFilter()).getResults();
        } catch (JqlValidationException e) {
            json(response, 400, errors(e.getErrors().toArray(new String[0])));
            return;
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Issue issue : issues) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", String.valueOf(issue.getId()));
            item.put("key", issue.getKey());
            found.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("issues", found);
        answer.put("total", found.size());
        json(response, 200, answer);
    }

    /** /sr/jira.issueviews:searchrequest-<module key>/temp/SearchRequest.html?jqlQuery= */
    private void searchRequestView(String path, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SearchRequestView view = (SearchRequestView) runner.searchViews.get(moduleKey(path, "searchrequest-"));
        if (view == null) {
            response.sendError(404, "No search-request view at " + path);
            return;
        }
        Query query = parse(request.getParameter("jqlQuery"), response);
        if (query == null) {
            return;
        }
        SearchRequest searchRequest = new SearchRequest(query);
        SearchRequestParams params = new SearchRequestParams();
        response.setContentType("text/html;charset=UTF-8");
        view.writeHeaders(searchRequest, response::setHeader, params);
        view.writeSearchResults(searchRequest, params, response.getWriter());
    }

    /** /si/jira.issueviews:issue-<module key>/<KEY>/<KEY>.<ext> */
    private void issueView(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String moduleKey = moduleKey(path, "issue-");
        IssueView view = (IssueView) runner.issueViews.get(moduleKey);
        String[] parts = path.split("/");
        HostData.IssueRec issue = parts.length > 3 ? HostData.get().issueByKey(parts[3], true) : null;
        if (view == null || issue == null) {
            response.sendError(404, "No issue view or issue at " + path);
            return;
        }
        String contentType = runner.issueViewElements.get(moduleKey).getAttribute("contentType");
        response.setContentType(contentType.isEmpty() ? "application/octet-stream" : contentType);
        IssueViewRequestParams params = new IssueViewRequestParams() { };
        view.writeHeaders(issue, response::setHeader, params);
        response.getWriter().write(view.getContent(issue, params));
    }

    /** The module key of /sr/<plugin key or jira.issueviews>:<prefix><module key>/... */
    private static String moduleKey(String path, String prefix) {
        String segment = path.split("/")[2];
        String key = segment.substring(segment.indexOf(':') + 1);
        return key.startsWith(prefix) ? key.substring(prefix.length()) : key;
    }

    private static Query parse(String jql, HttpServletResponse response) throws IOException {
        try {
            return ComponentAccessor.getComponent(JqlQueryParser.class).parseQuery(jql == null ? "" : jql);
        } catch (JqlParseException e) {
            json(response, 400, errors(e.getMessage()));
            return null;
        }
    }

    // ---- helpers

    private static ApplicationUser user() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    private static boolean loginRequired(HttpServletResponse response) throws IOException {
        if (user() != null) {
            return false;
        }
        response.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
        json(response, 401, errors("You are not logged in"));
        return true;
    }

    private static boolean notFound(Object found, String what, HttpServletResponse response) throws IOException {
        if (found == null) {
            json(response, 404, errors("No " + what));
        }
        return found == null;
    }

    private static Map<String, Object> errors(String... messages) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorMessages", Arrays.asList(messages));
        answer.put("errors", Collections.emptyMap());
        return answer;
    }

    private static void json(HttpServletResponse response, int status, Object answer) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(GSON.toJson(answer));
    }

    private static void html(HttpServletResponse response, String html) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
