/* Stand-in for the Jira host (stubs/): the host's data, read from <home>/jira-data.json and written back on each change. */
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Users, groups, project roles, projects, issue types, issues and their attachments. Attachment
 * contents are files under {@code <home>/data/attachments/<projectKey>/<issueKey>/<id>}.
 */
public class HostData {

    public static class UserRec implements ApplicationUser {
        public String key, name, displayName, email;
        public boolean active = true;
        public long id;
        public List<String> groups = new ArrayList<>();
        public String getKey() { return key; }
        public String getUsername() { return name; }
        public String getDisplayName() { return displayName; }
        public String getEmailAddress() { return email; }
        public boolean isActive() { return active; }
        public Long getId() { return id; }
        @Override public boolean equals(Object o) { return o instanceof UserRec && Objects.equals(((UserRec) o).key, key); }
        @Override public int hashCode() { return Objects.hashCode(key); }
        @Override public String toString() { return name; }
    }

    public static class GroupRec implements Group {
        public final String name;
        GroupRec(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public boolean equals(Object o) { return o instanceof GroupRec && ((GroupRec) o).name.equals(name); }
        @Override public int hashCode() { return name.hashCode(); }
        @Override public String toString() { return name; }
    }

    /** A project role; members maps a project key to the user keys in the role there. */
    public static class RoleRec implements ProjectRole {
        public long id;
        public String name;
        public Map<String, List<String>> members = new HashMap<>();
        public Long getId() { return id; }
        public String getName() { return name; }
        @Override public boolean equals(Object o) { return o instanceof RoleRec && ((RoleRec) o).id == id; }
        @Override public int hashCode() { return Long.hashCode(id); }
    }

    public static class IssueTypeRec implements IssueType {
        public String id, name, iconUrl;
        public String getId() { return id; }
        public String getName() { return name; }
        public String getIconUrl() { return iconUrl; }
    }

    public static class ProjectRec implements Project {
        public long id;
        public String key, name;
        public List<String> issueTypes = new ArrayList<>();
        public Long getId() { return id; }
        public String getKey() { return key; }
        public String getName() { return name; }
        @Override public boolean equals(Object o) { return o instanceof Project && Objects.equals(((Project) o).getId(), id); }
        @Override public int hashCode() { return Long.hashCode(id); }
        @Override public String toString() { return key; }
    }

    public static class AttachmentRec {
        public long id;
        public String filename, mimetype, author;
        public long size;
        public long created;
    }

    public static class IssueRec implements MutableIssue {
        public Long id;
        public String key;
        public Long projectId;
        public String issueTypeId, summary, description, reporter;
        public List<AttachmentRec> attachments = new ArrayList<>();
        public Long getId() { return id; }
        public String getKey() { return key; }
        public Long getProjectId() { return projectId; }
        public Project getProjectObject() { return HostData.get().projectById(projectId); }
        public String getIssueTypeId() { return issueTypeId; }
        public Collection<Attachment> getAttachments() { return HostData.get().attachmentsOf(this); }
        public void setProjectId(Long projectId) { this.projectId = projectId; }
        public void setIssueTypeId(String issueTypeId) { this.issueTypeId = issueTypeId; }
        public void setReporter(ApplicationUser reporter) { this.reporter = reporter == null ? null : reporter.getKey(); }
        public void setSummary(String summary) { this.summary = summary; }
        public void setDescription(String description) { this.description = description; }
        @Override public boolean equals(Object o) { return o instanceof IssueRec && Objects.equals(((IssueRec) o).id, id); }
        @Override public int hashCode() { return Objects.hashCode(id); }
        @Override public String toString() { return key; }
    }

    /** The file's JSON form. */
    static class Store {
        List<UserRec> users = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        List<RoleRec> roles = new ArrayList<>();
        List<IssueTypeRec> issueTypes = new ArrayList<>();
        List<ProjectRec> projects = new ArrayList<>();
        List<IssueRec> issues = new ArrayList<>();
        long nextId = 20000;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static HostData current;

    private final File home;
    private final Store store;
    private final Map<String, List<AttachmentRec>> temporary = new HashMap<>();

    private HostData(File home, Store store) {
        this.home = home;
        this.store = store;
    }

    public static synchronized HostData load(File home) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(home, "jira-data.json").toPath(), StandardCharsets.UTF_8)) {
            current = new HostData(home.getAbsoluteFile(), GSON.fromJson(reader, Store.class));
        }
        return current;
    }

    public static HostData get() {
        return current;
    }

    public File home() {
        return home;
    }

    public synchronized void save() {
        try (Writer writer = Files.newBufferedWriter(new File(home, "jira-data.json").toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(store, writer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized long nextId() {
        // One counter hands out both issue and attachment ids, starting at 20000 unless the file
        // gives nextId; Jira keeps a separate sequence for each entity.
        return store.nextId++;
    }

    // ---- users, groups, roles

    public List<UserRec> users() { return store.users; }

    public UserRec userByKey(String key) {
        return store.users.stream().filter(u -> u.key.equals(key)).findFirst().orElse(null);
    }

    public UserRec userByName(String name) {
        return store.users.stream().filter(u -> u.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<Group> groups() {
        return store.groups.stream().map(GroupRec::new).collect(Collectors.toList());
    }

    public Group group(String name) {
        return store.groups.contains(name) ? new GroupRec(name) : null;
    }

    public List<String> groupNamesOf(String userName) {
        UserRec user = userByName(userName);
        return user == null ? new ArrayList<>() : new ArrayList<>(user.groups);
    }

    public List<RoleRec> roles() { return store.roles; }

    public List<ProjectRole> rolesOf(ApplicationUser user, Project project) {
        List<ProjectRole> roles = new ArrayList<>();
        for (RoleRec role : store.roles) {
            List<String> members = role.members.get(project.getKey());
            if (user != null && members != null && members.contains(user.getKey())) {
                roles.add(role);
            }
        }
        return roles;
    }

    // ---- projects and issue types

    public List<IssueTypeRec> issueTypes() { return store.issueTypes; }

    public List<IssueType> issueTypesOf(Project project) {
        ProjectRec rec = projectById(project.getId());
        // A project that is not on file, or lists no type ids, gets every issue type; otherwise it
        // gets the listed ones in the global list's order. Jira takes a project's types from its
        // issue type scheme.
        return store.issueTypes.stream().filter(t -> rec == null || rec.issueTypes.isEmpty() || rec.issueTypes.contains(t.id))
                .collect(Collectors.toList());
    }

    public List<ProjectRec> projects() { return store.projects; }

    public ProjectRec projectById(Long id) {
        return store.projects.stream().filter(p -> id != null && p.id == id).findFirst().orElse(null);
    }

    public ProjectRec projectByKey(String key) {
        return store.projects.stream().filter(p -> p.key.equals(key)).findFirst().orElse(null);
    }

    /** Removes the project with its issues and their attachment files. */
    public synchronized void deleteProject(ProjectRec project) {
        for (IssueRec issue : issuesOf(project.id)) {
            deleteIssue(issue);
        }
        store.projects.remove(project);
        save();
    }

    // ---- issues

    public List<IssueRec> issues() { return store.issues; }

    public IssueRec issueById(Long id) {
        return store.issues.stream().filter(i -> Objects.equals(i.id, id)).findFirst().orElse(null);
    }

    public IssueRec issueByKey(String key, boolean ignoreCase) {
        return store.issues.stream().filter(i -> ignoreCase ? i.key.equalsIgnoreCase(key) : i.key.equals(key)).findFirst().orElse(null);
    }

    public List<IssueRec> issuesOf(Long projectId) {
        return store.issues.stream().filter(i -> Objects.equals(i.projectId, projectId)).collect(Collectors.toList());
    }

    /** Adds the issue to its project under the next free key number. */
    public synchronized IssueRec createIssue(IssueRec issue) {
        ProjectRec project = projectById(issue.projectId);
        // The number is one past the highest in the project. With ABC-1 and ABC-3 on file the next
        // key is ABC-4, and if ABC-4 is then deleted the next issue gets ABC-4 again. Jira's
        // project counter does not reuse a number.
        int number = issuesOf(project.id).stream().mapToInt(i -> Integer.parseInt(i.key.substring(i.key.lastIndexOf('-') + 1)))
                .max().orElse(0) + 1;
        issue.id = nextId();
        issue.key = project.key + "-" + number;
        store.issues.add(issue);
        save();
        return issue;
    }

    public synchronized void deleteIssue(IssueRec issue) {
        for (AttachmentRec attachment : new ArrayList<>(issue.attachments)) {
            file(issue, attachment.id).delete();
        }
        store.issues.remove(issue);
        save();
    }

    // ---- attachments

    public File file(IssueRec issue, long attachmentId) {
        ProjectRec project = projectById(issue.projectId);
        return new File(home, "data/attachments/" + project.key + "/" + issue.key + "/" + attachmentId);
    }

    public Attachment toAttachment(IssueRec issue, AttachmentRec rec) {
        return new Attachment(rec.id, issue.id, rec.filename, rec.size, rec.mimetype, new Timestamp(rec.created), rec.author);
    }

    public List<Attachment> attachmentsOf(IssueRec issue) {
        return issue.attachments.stream().map(a -> toAttachment(issue, a)).collect(Collectors.toList());
    }

    public IssueRec issueOfAttachment(Long attachmentId) {
        return store.issues.stream().filter(i -> i.attachments.stream().anyMatch(a -> Objects.equals(a.id, attachmentId)))
                .findFirst().orElse(null);
    }

    public Attachment attachment(Long attachmentId) {
        IssueRec issue = issueOfAttachment(attachmentId);
        return issue == null ? null : issue.attachments.stream().filter(a -> a.id == attachmentId)
                .map(a -> toAttachment(issue, a)).findFirst().orElse(null);
    }

    private AttachmentRec newAttachment(File source, String filename, String mimetype, String authorKey) {
        AttachmentRec rec = new AttachmentRec();
        rec.id = nextId();
        rec.filename = filename;
        rec.mimetype = mimetype;
        rec.author = authorKey;
        rec.size = source.length();
        rec.created = System.currentTimeMillis();
        return rec;
    }

    private static void copy(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies the file in as a new attachment of the issue. */
    public synchronized Attachment addAttachment(IssueRec issue, File source, String filename, String mimetype, String authorKey)
            throws IOException {
        AttachmentRec rec = newAttachment(source, filename, mimetype, authorKey);
        copy(source, file(issue, rec.id));
        issue.attachments.add(rec);
        save();
        return toAttachment(issue, rec);
    }

    public synchronized void deleteAttachment(Long attachmentId) {
        IssueRec issue = issueOfAttachment(attachmentId);
        if (issue != null) {
            file(issue, attachmentId).delete();
            issue.attachments.removeIf(a -> a.id == attachmentId);
            save();
        }
    }

    // ---- temporary attachments of a create-issue form

    public File temporaryFile(long id) {
        return new File(home, "data/attachments/tmp/" + id);
    }

    public synchronized AttachmentRec addTemporary(String formToken, File source, String filename, String mimetype, String authorKey)
            throws IOException {
        AttachmentRec rec = newAttachment(source, filename, mimetype, authorKey);
        copy(source, temporaryFile(rec.id));
        temporary.computeIfAbsent(formToken, t -> new ArrayList<>()).add(rec);
        return rec;
    }

    /** Moves the form token's temporary attachments onto the issue. */
    public synchronized void takeTemporary(String formToken, IssueRec issue) throws IOException {
        List<AttachmentRec> recs = temporary.remove(formToken);
        if (recs == null) {
            return;
        }
        for (AttachmentRec rec : recs) {
            File target = file(issue, rec.id);
            target.getParentFile().mkdirs();
            Files.move(temporaryFile(rec.id).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            issue.attachments.add(rec);
        }
        save();
    }
}
