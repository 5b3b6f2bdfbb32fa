/* Stand-in for the Jira host (stubs/): one condition of a stand-in JQL query. */
package standin;

import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One "field operator operand" condition. field is "project", "issue" (issuekey is read as issue) or
 * "attachments"; operator is "=", "in", "is empty" or "is not empty". values holds the Longs (ids)
 * and Strings (keys) of = and in; function the function of "in fn(args)".
 */
public final class JqlClause implements TerminalClause {
    public final String field;
    public final String operator;
    public final List<Object> values;
    public final FunctionOperand function;

    public JqlClause(String field, String operator, List<Object> values, FunctionOperand function) {
        this.field = field;
        this.operator = operator;
        this.values = values == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
        this.function = function;
    }

    @Override
    public String toString() {
        if (operator.startsWith("is")) {
            return field + " " + operator;
        }
        if (function != null) {
            return field + " " + operator + " " + function;
        }
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(sb.length() > 0 ? ", " : "").append(value instanceof String ? "\"" + value + "\"" : value);
        }
        return field + " " + operator + " " + ("in".equals(operator) ? "(" + sb + ")" : sb.toString());
    }
}
