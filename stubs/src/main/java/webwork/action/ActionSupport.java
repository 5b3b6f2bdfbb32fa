/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package webwork.action;

/** A web action; execute() answers the name of the view to render. */
public class ActionSupport {
    public String execute() throws Exception {
        return "success";
    }
}
