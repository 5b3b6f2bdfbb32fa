/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package org.ofbiz.core.entity;

import java.util.Map;

/** One row of an entity: its field values, and the delegator that holds its related rows. */
public class GenericValue {
    public GenericDelegator internalDelegator;
    private final Map<String, Object> fields;

    public GenericValue(GenericDelegator delegator, Map<String, Object> fields) {
        this.internalDelegator = delegator;
        this.fields = fields;
    }

    public Object get(String name) { return fields.get(name); }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }
}
