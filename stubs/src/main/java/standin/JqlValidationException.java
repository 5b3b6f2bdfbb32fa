/* Stand-in for the Jira host (stubs/): a search refused because its JQL did not validate. */
package standin;

import com.atlassian.jira.issue.search.SearchException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The validation errors of a query (e.g. a JQL function's); the message is them joined by "; ". */
public class JqlValidationException extends SearchException {
    private final List<String> errors;

    public JqlValidationException(List<String> errors) {
        super(String.join("; ", errors));
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public List<String> getErrors() {
        return errors;
    }
}
