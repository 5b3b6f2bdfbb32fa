/* Stand-in for the Jira host (stubs/): the registry of JQL functions by name. */
package standin;

import com.atlassian.jira.plugin.jql.function.JqlFunction;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** JQL functions by name (the descriptor's fname); names are looked up ignoring case. */
public final class JqlFunctions {
    private static final Map<String, JqlFunction> FUNCTIONS = new ConcurrentHashMap<>();

    private JqlFunctions() {
    }

    public static void register(String name, JqlFunction function) {
        FUNCTIONS.put(name.toLowerCase(Locale.ROOT), function);
    }

    /** The function of that name, or null. */
    public static JqlFunction get(String name) {
        return name == null ? null : FUNCTIONS.get(name.toLowerCase(Locale.ROOT));
    }
}
