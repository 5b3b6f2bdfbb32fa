/* Stand-in for the Jira host (stubs/): the search context handed to JQL functions. */
package standin;

import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;

/** Holds the user the search runs for. */
public class JqlQueryCreationContext implements QueryCreationContext {
    private final ApplicationUser user;

    public JqlQueryCreationContext(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getApplicationUser() {
        return user;
    }
}
