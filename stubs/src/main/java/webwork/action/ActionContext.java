/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package webwork.action;

import java.util.HashMap;
import java.util.Map;

/** The current request's parameters (name to String[]), per thread; the runner sets them. */
public class ActionContext {
    private static final ThreadLocal<Map> PARAMETERS = ThreadLocal.withInitial(HashMap::new);

    public static Map getParameters() { return PARAMETERS.get(); }

    public static void setParameters(Map parameters) { PARAMETERS.set(parameters); }
}
