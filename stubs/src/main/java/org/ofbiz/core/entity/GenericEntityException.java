/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
    public GenericEntityException(String message) {
        super(message);
    }
}
