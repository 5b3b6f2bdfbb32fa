/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.util.json;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON object of names and values; toString() gives its JSON text. */
public class JSONObject {
    private static final Gson GSON = new Gson();
    private final Map<String, Object> values = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (out.length() > 1) {
                out.append(',');
            }
            out.append(GSON.toJson(entry.getKey())).append(':').append(valueText(entry.getValue()));
        }
        return out.append('}').toString();
    }

    private static String valueText(Object value) {
        if (value instanceof JSONObject || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return GSON.toJson(value instanceof CharSequence || value instanceof Enum ? value.toString() : String.valueOf(value));
    }
}
