/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

/** The request being served on this thread; the runner sets it. */
public class ExecutingHttpRequest {
    private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

    public static HttpServletRequest get() { return CURRENT.get(); }

    public static void set(HttpServletRequest request) {
        if (request == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(request);
        }
    }
}
