/* Stand-in for the Jira host (stubs/): the logged-in user, per thread (the runner sets it for each request). */
package standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

public class AuthContext implements JiraAuthenticationContext {

    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    /** Stand-in only: sets (or with null clears) the current thread's user. */
    public void setLoggedInUser(ApplicationUser loggedInUser) {
        if (loggedInUser == null) {
            user.remove();
        } else {
            user.set(loggedInUser);
        }
    }
}
