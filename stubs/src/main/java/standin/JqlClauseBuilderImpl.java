/* Stand-in for the Jira host (stubs/): the JQL clause builder behind JqlQueryBuilder. */
package standin;

import com.atlassian.jira.jql.builder.ConditionBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.query.Query;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.ArrayList;
import java.util.List;

/** Collects clauses, joined with AND, into a JqlQuery. */
public class JqlClauseBuilderImpl implements JqlClauseBuilder {
    private final List<JqlClause> clauses = new ArrayList<>();

    public JqlClauseBuilder attachmentsExists(boolean hasAttachments) {
        clauses.add(new JqlClause("attachments", hasAttachments ? "is not empty" : "is empty", null, null));
        return this;
    }

    public JqlClauseBuilder and() {
        return this;
    }

    public ConditionBuilder issue() {
        return new ConditionBuilder() {
            public JqlClauseBuilder isNotEmpty() {
                clauses.add(new JqlClause("issue", "is not empty", null, null));
                return JqlClauseBuilderImpl.this;
            }

            public JqlClauseBuilder in(Operand... operands) {
                List<Object> values = new ArrayList<>();
                for (Operand operand : operands) {
                    if (operand instanceof FunctionOperand) {
                        if (operands.length != 1) {
                            throw new IllegalArgumentException("A function must be the only operand of in");
                        }
                        clauses.add(new JqlClause("issue", "in", null, (FunctionOperand) operand));
                        return JqlClauseBuilderImpl.this;
                    }
                    if (!(operand instanceof SingleValueOperand)) {
                        throw new IllegalArgumentException("Unsupported operand: " + operand);
                    }
                    // Only the Long value is kept, so an operand made from an issue-key string
                    // adds null here, where Jira matches the key.
                    values.add(((SingleValueOperand) operand).getLongValue());
                }
                clauses.add(new JqlClause("issue", "in", values, null));
                return JqlClauseBuilderImpl.this;
            }
        };
    }

    public Query buildQuery() {
        return new JqlQuery(clauses);
    }
}
