/* Stand-in for the Jira host (stubs/): a stand-in JQL query, the AND of its clauses. */
package standin;

import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The clauses of a query, all of which an issue must meet; no clauses match every issue. */
public final class JqlQuery implements Query {
    public final List<JqlClause> clauses;

    public JqlQuery(List<JqlClause> clauses) {
        this.clauses = Collections.unmodifiableList(new ArrayList<>(clauses));
    }

    /** The query as JQL text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (JqlClause clause : clauses) {
            sb.append(sb.length() > 0 ? " AND " : "").append(clause);
        }
        return sb.toString();
    }
}
