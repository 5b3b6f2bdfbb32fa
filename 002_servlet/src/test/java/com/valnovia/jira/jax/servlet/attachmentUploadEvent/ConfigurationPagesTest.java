/*
 * Checks four configuration actions two ways: called directly through the licensed helper each
 * runs and renders its template, while the same page over HTTP shows the licence notice. A proxy
 * request supplies projectKey=ALPHA for the length of the loop.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.valnovia.jira.jax.servlet.JamTestSupport;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.AttachmentExtensionBlockWebActionSupport;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import standin.VelocityRenderer;

/** The four configuration pages: behind the licence check each renders its view; over HTTP the refused licence shows the licence page. */
public class ConfigurationPagesTest extends JamTestSupport {

    @Test
    public void eachPageShowsItsViewBehindTheLicenceCheck() throws Exception {
        // Each row holds the action class, its .jspa name, its template file and a text the
        // rendered page must contain.
        Object[][] pages = {
            {AttachmentConfigurationWebActionSupport.class, "AttachmentConfiguration", "attachment-configuration.vm", "Project: Alpha (ALPHA)"},
            {AttachmentsVersionsWebActionSupport.class, "AttachmentsVersions", "attachments-versions.vm", "Project: Alpha (ALPHA)"},
            {ViewAllAttachmentConfigurationWebActionSupport.class, "ViewAllAttachmentConfiguration", "view-all-attachment-configuration.vm", "Project: ALPHA"},
            {AttachmentExtensionBlockWebActionSupport.class, "AttachmentExtensionBlock", "attachment-extension-block.vm", "jam/attachmentExtensionConfig"},
        };
        // The proxy answers getParameter("projectKey") with ALPHA and every other call with null,
        // and is installed as the executing request.
        ExecutingHttpRequest.set((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "projectKey".equals(args[0]) ? "ALPHA" : null));
        try {
            for (Object[] page : pages) {
                JiraWebActionSupport action = (JiraWebActionSupport) licensed((Class<?>) page[0]);
                assertEquals("success", action.execute());
                // doDefault is looked up on the concrete class and invoked by reflection; it must
                // also return success.
                assertEquals("success", action.getClass().getMethod("doDefault").invoke(action));
                String html = VelocityRenderer.renderToString("/templates/actions/" + page[2], Collections.singletonMap("action", action));
                assertTrue(html, html.contains((String) page[3]));
                // Over HTTP the same page gets no licence and shows the notice with status 200.
                assertTrue(http("GET", "/secure/" + page[1] + ".jspa?projectKey=ALPHA", null, "admin", 200).contains("Licence required"));
            }
        } finally {
            // Clearing in finally keeps the proxy request from leaking into later tests.
            ExecutingHttpRequest.set(null);
        }
    }
}
