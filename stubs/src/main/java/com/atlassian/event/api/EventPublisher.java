/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);
    void unregister(Object listener);
}
