/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.core.util.map;

import java.util.HashMap;
import java.util.Map;

public class EasyMap {
    public static Map build(Object key, Object value) {
        Map<Object, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
