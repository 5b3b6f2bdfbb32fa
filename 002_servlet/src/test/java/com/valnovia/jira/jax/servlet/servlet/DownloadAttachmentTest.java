/*
 * Downloads one attachment through the servlet in two ways. The first uses a request and a
 * response built from proxies, where a flag set by flush makes later setters vanish, so the test
 * passes only if name, type and length are set before the body is flushed. The second goes through
 * call for the missing-file case and the case of an issue the user may not browse.
 */
package com.valnovia.jira.jax.servlet.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valnovia.jira.jax.servlet.JamTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** Download of one attachment, with a response that, as a container's, drops headers once the body is flushed. */
public class DownloadAttachmentTest extends JamTestSupport {

    @Test
    public void answersTheFileWithItsNameTypeAndLength() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, Object> headers = new HashMap<>();
        // A one-element array, so the lambdas can change the flag.
        boolean[] committed = {false};
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public void flush() { committed[0] = true; }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("getOutputStream")) {
                        return out;
                    }
                    if (m.getName().startsWith("set") && !committed[0]) {
                        // Two-argument setters such as setHeader are stored under the header name,
                        // and one-argument setters such as setContentType under the method name;
                        // the value is always the last argument.
                        headers.put(args.length == 2 ? (String) args[0] : m.getName(), args[args.length - 1]);
                    }
                    return null;
                });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, m, args) -> m.getName().equals("getMethod") ? "GET" : m.getName().equals("getParameter") && args[0].equals("attachmentId") ? "10204" : null);

        licensed(WebServlet_DownloadAttachment.class).service(request, response);

        // The body must equal the stored file, which lives under the home's attachment folder by
        // project, issue and id.
        assertArrayEquals(Files.readAllBytes(new File(home, "data/attachments/BETA/BETA-1/10204").toPath()), body.toByteArray());
        assertEquals("application/octet-stream", headers.get("setContentType"));
        // The length is compared as an int, matching setContentLength's parameter; spec.pdf is 583
        // bytes.
        assertEquals(583, headers.get("setContentLength"));
        assertEquals("attachment; filename=\"spec.pdf\"", headers.get("Content-Disposition"));
    }

    /** alice holds no role in BETA, so may not browse BETA-1. */
    @Test
    public void refusesAFileThatIsGoneOrOfAnIssueTheUserMayNotBrowse() throws Exception {
        // No attachment has that id, so the answer is 404.
        assertEquals(404, call(licensed(WebServlet_DownloadAttachment.class), "GET", new Call().param("attachmentId", "99999")).status);
        login("alice");
        try {
            Call refused = call(licensed(WebServlet_DownloadAttachment.class), "GET", new Call().param("attachmentId", "10204"));
            assertEquals(403, refused.status);
            // A refusal sets no download header.
            assertEquals(null, refused.headers.get("Content-Disposition"));
        } finally {
            login("admin");
        }
    }
}
