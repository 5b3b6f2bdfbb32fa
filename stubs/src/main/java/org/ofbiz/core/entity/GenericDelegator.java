/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package org.ofbiz.core.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Holds rows by entity name (e.g. "ChangeItem") and finds them by field values. */
public class GenericDelegator {
    private final Map<String, List<GenericValue>> rows;

    public GenericDelegator(Map<String, List<GenericValue>> rows) {
        this.rows = rows;
    }

    public List<GenericValue> findByAnd(String entity, Map<String, ?> fields) throws GenericEntityException {
        List<GenericValue> found = new ArrayList<>();
        for (GenericValue row : rows.getOrDefault(entity, new ArrayList<>())) {
            if (fields.entrySet().stream().allMatch(f -> Objects.equals(String.valueOf(row.get(f.getKey())), String.valueOf(f.getValue())))) {
                found.add(row);
            }
        }
        return found;
    }
}
