/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

/** Which page of results a search returns; the plug-in only asks for all of them, the only page the stand-in has. */
public class PagerFilter {
    private static final PagerFilter UNLIMITED = new PagerFilter();

    private PagerFilter() {
    }

    public static PagerFilter getUnlimitedFilter() {
        return UNLIMITED;
    }
}
