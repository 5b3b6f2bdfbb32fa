/* Stand-in for the Jira host (stubs/): the search service, running stand-in JQL over HostData's issues. */
package standin;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Runs a JqlQuery (from DefaultJqlQueryParser or JqlQueryBuilder) over HostData.get().issues():
 * first every JQL function of the query validates its call (errors: JqlValidationException), then
 * the functions give their issue ids and every issue meeting all clauses is returned, in id order.
 */
public class SearchServiceImpl implements SearchService {

    public SearchServiceImpl() {
    }

    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        if (!(query instanceof JqlQuery)) {
            throw new SearchException("Not a query of the stand-in: " + query);
        }
        List<JqlClause> clauses = ((JqlQuery) query).clauses;
        HostData data = HostData.get();

        List<String> errors = new ArrayList<>();
        for (JqlClause clause : clauses) {
            if (clause.function != null) {
                JqlFunction function = JqlFunctions.get(clause.function.getName());
                if (function == null) {
                    errors.add("Unable to find JQL function '" + clause.function + "'.");
                    continue;
                }
                MessageSet messages = function.validate(searcher, clause.function, clause);
                if (messages != null) {
                    errors.addAll(messages.getErrorMessages());
                }
            } else if (clause.field.equals("project")) {
                for (Object value : clause.values) {
                    if (project(data, value) == null) {
                        errors.add("The value '" + value + "' does not exist for the field 'project'.");
                    }
                }
            } else if (clause.field.equals("issue")) {
                for (Object value : clause.values) {
                    if (value instanceof String && data.issueByKey((String) value, true) == null) {
                        errors.add("An issue with key '" + value + "' does not exist for field 'issuekey'.");
                    }
                }
            }
        }
        if (!errors.isEmpty()) {
            throw new JqlValidationException(errors);
        }

        JqlQueryCreationContext context = new JqlQueryCreationContext(searcher);
        Map<JqlClause, Set<Long>> functionIds = new HashMap<>();
        for (JqlClause clause : clauses) {
            if (clause.function != null) {
                List<QueryLiteral> literals = JqlFunctions.get(clause.function.getName()).getValues(context, clause.function, clause);
                Set<Long> ids = new HashSet<>();
                if (literals != null) {
                    for (QueryLiteral literal : literals) {
                        if (literal != null && literal.getLongValue() != null) {
                            ids.add(literal.getLongValue());
                        }
                    }
                }
                functionIds.put(clause, ids);
            }
        }

        List<HostData.IssueRec> issues;
        synchronized (data) {
            issues = new ArrayList<>(data.issues());
        }
        issues.sort(Comparator.comparing(HostData.IssueRec::getId));
        // The searcher does not narrow the results: every issue meeting the clauses is kept,
        // unlike Jira, which returns only issues the searcher may browse.
        List<Issue> matches = new ArrayList<>();
        for (HostData.IssueRec issue : issues) {
            boolean match = true;
            for (JqlClause clause : clauses) {
                match = match && matches(data, issue, clause, functionIds.get(clause));
            }
            if (match) {
                matches.add(issue);
            }
        }
        // The pager is ignored: all matches are returned and the total is their count, whereas
        // Jira returns just the pager's page along with the full total.
        return new SearchResults<>(matches, matches.size());
    }

    /** Parses and runs JQL text; for the runner. Validation errors come as JqlValidationException. */
    public SearchResults<Issue> search(ApplicationUser searcher, String jql) throws JqlParseException, SearchException {
        return search(searcher, JqlParser.parse(jql), PagerFilter.getUnlimitedFilter());
    }

    private static boolean matches(HostData data, HostData.IssueRec issue, JqlClause clause, Set<Long> functionIds) {
        switch (clause.operator) {
            case "is empty":
                return clause.field.equals("attachments") && issue.attachments.isEmpty();
            case "is not empty":
                return !clause.field.equals("attachments") || !issue.attachments.isEmpty();
            default:
                if (functionIds != null) {
                    return functionIds.contains(issue.getId());
                }
                for (Object value : clause.values) {
                    if (clause.field.equals("project") ? Objects.equals(project(data, value), data.projectById(issue.getProjectId()))
                            : value instanceof Long ? value.equals(issue.getId()) : issue.getKey().equalsIgnoreCase((String) value)) {
                        return true;
                    }
                }
                return false;
        }
    }

    /** The project with that key (any case) or id, or null. */
    private static HostData.ProjectRec project(HostData data, Object value) {
        String text = String.valueOf(value);
        for (HostData.ProjectRec project : data.projects()) {
            if (project.key.equalsIgnoreCase(text) || String.valueOf(project.id).equals(text)) {
                return project;
            }
        }
        return null;
    }
}
