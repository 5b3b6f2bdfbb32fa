/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.database;

public interface DatabaseAccessor {
    DatabaseVendor getDatabaseVendor();
}
