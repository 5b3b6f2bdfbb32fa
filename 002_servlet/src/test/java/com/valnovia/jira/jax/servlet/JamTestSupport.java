/*
 * Each test class gets a temporary copy of the example home and a runner started on it, held in
 * static fields for all its tests. Tests reach servlets in process: call() builds a proxy request
 * and response over a Call, which records parameters, session, headers, status and output, then
 * runs the servlet. http() instead reaches the runner's own pages over HTTP. login() sets the user
 * in the host's authentication context, so servlet calls see that user until the next login.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.AuthContext;
import standin.HostData;
import standin.Runner;

/**
 * Starts the runner on a fresh copy of the example home for each test class, and calls the plug-in's
 * servlets as the runner builds them. Classes behind the licence check are built with a licensed
 * manager that lives here, among the tests alone.
 */
public abstract class JamTestSupport {

    protected static Runner runner;
    /**
     * Set in startRunner; tests also put their backup folders and blocking files under home.
     */
    protected static File home;

    /** A licence with no error: the test side of the licence check. */
    static final PluginLicenseManager LICENSED = () -> Option.some((PluginLicense) () -> Option.none());

    @BeforeClass
    public static void startRunner() throws Exception {
        home = Files.createTempDirectory("jam-home").toFile();
        Path source = new File("../stubs/example-home").toPath();
        // Files.walk visits a folder before what it holds, so each folder exists before its files
        // are copied into it; the try closes the stream.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path goes through toString so that it resolves on the temporary
                // folder's file system.
                Path target = home.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        // Later requests read the live port from runner.port().
        runner = Runner.start(home, 0);
        login("admin");
    }

    @AfterClass
    public static void stopRunner() {
        runner.stop();
    }

    /**
     * The context component must be an AuthContext; a null name logs out, and any other name is
     * looked up in HostData.
     */
    protected static void login(String userName) {
        ((AuthContext) ComponentAccessor.getComponent(JiraAuthenticationContext.class))
                .setLoggedInUser(userName == null ? null : HostData.get().userByName(userName));
    }

    /** The module built by constructor injection of host services, as the runner builds it, licensed. */
    @SuppressWarnings("unchecked")
    protected static <T> T licensed(Class<T> type) throws Exception {
        // The licensed manager is registered only while the module is built, and NoLicenseManager
        // is put back in finally, so only modules built here hold the licence.
        ComponentAccessor.register(PluginLicenseManager.class, LICENSED);
        try {
            return (T) Runner.create(type.getName());
        } finally {
            ComponentAccessor.register(PluginLicenseManager.class, new standin.NoLicenseManager());
        }
    }

    /** One request to a servlet: its parameters, body and session, and what the servlet answered. */
    public static class Call {
        /**
         * Insertion order is kept, so getParameterNames lists parameters in the order they were
         * added.
         */
        public final Map<String, String[]> params = new LinkedHashMap<>();
        /**
         * Session attributes live here for as long as the Call is reused.
         */
        public final Map<String, Object> session = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        /**
         * Everything the servlet writes, through the stream or the writer, ends up here.
         */
        public final ByteArrayOutputStream out = new ByteArrayOutputStream();
        public byte[] body = new byte[0];
        public String queryString;
        /**
         * Starts at 200 and changes only through setStatus, sendError or sendRedirect.
         */
        public int status = 200;
        private PrintWriter writer;

        public Call param(String name, String... values) {
            // A repeated name replaces its earlier values; returning this lets calls to param
            // chain.
            params.put(name, values);
            return this;
        }

        public String text() {
            // Flushes any text the writer still holds before decoding out as UTF-8; the writer is
            // null when the servlet used only the stream.
            if (writer != null) {
                writer.flush();
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** GET or POST with name-value pairs on the servlet built as the runner builds it; answers its text. */
    protected static String send(Class<? extends HttpServlet> type, String method, String... nameValues) throws Exception {
        Call call = new Call();
        // Arguments are read as name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            call.param(nameValues[i], nameValues[i + 1]);
        }
        return call((HttpServlet) Runner.create(type.getName()), method, call).text();
    }

    /** GET or POST on the servlet; a licence-gated one is called behind its check, with a null logger as the check hands on. */
    protected static Call call(HttpServlet servlet, String method, Call call) throws Exception {
        HttpServletRequest request = request(method, call);
        HttpServletResponse response = response(call);
        // Any method other than GET goes to doPost.
        String name = "GET".equals(method) ? "doGet" : "doPost";
        try {
            // For a JamHttpServlet, its doGet or doPost that takes an ISLogger first is invoked by
            // reflection. getDeclaredMethod finds it only when the servlet's own class declares
            // it, and setAccessible allows a non-public one. Other servlets go through service(),
            // which picks the handler from getMethod.
            if (servlet instanceof JamHttpServlet) {
                Method inner = servlet.getClass().getDeclaredMethod(name, ISLogger.class, HttpServletRequest.class, HttpServletResponse.class);
                inner.setAccessible(true);
                inner.invoke(servlet, null, request, response);
            } else {
                servlet.service(request, response);
            }
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that the servlet's own exception reaches the test.
            throw (Exception) e.getCause();
        }
        call.text();
        return call;
    }

    private static HttpServletRequest request(String method, Call call) {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(JamTestSupport.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, m, args) -> {
                    // Only getting, setting and removing attributes, and getId, work; everything
                    // else answers null.
                    switch (m.getName()) {
                        case "getAttribute": return call.session.get(args[0]);
                        case "setAttribute": call.session.put((String) args[0], args[1]); return null;
                        case "removeAttribute": call.session.remove(args[0]); return null;
                        case "getId": return "test-session";
                        default: return null;
                    }
                });
        ByteArrayInputStream body = new ByteArrayInputStream(call.body);
        ServletInputStream input = new ServletInputStream() {
            public int read() { return body.read(); }
            // isFinished turns true once no bytes are left; each request's body can be read only
            // once.
            public boolean isFinished() { return body.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(JamTestSupport.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod": return method;
                        // getParameter answers the first value of a name, or null when the name is
                        // missing.
                        case "getParameter": { String[] v = call.params.get(args[0]); return v == null ? null : v[0]; }
                        case "getParameterValues": return call.params.get(args[0]);
                        case "getParameterMap": return call.params;
                        case "getParameterNames": return Collections.enumeration(call.params.keySet());
                        case "getQueryString": return call.queryString;
                        case "getInputStream": return input;
                        // Each getReader call wraps the same stream, so bytes read through one
                        // reader are gone for the next.
                        case "getReader": return new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                        case "getContentLength": return call.body.length;
                        case "getContentLengthLong": return (long) call.body.length;
                        case "getSession": return session;
                        case "getContextPath": return "/jira";
                        case "getRequestURI": return "/jira/plugins/servlet/jam";
                        case "getRequestURL": return new StringBuffer("http://127.0.0.1/jira/plugins/servlet/jam");
                        case "getHeaderNames": case "getAttributeNames": return Collections.emptyEnumeration();
                        case "getCharacterEncoding": return "UTF-8";
                        case "getProtocol": return "HTTP/1.1";
                        case "getServerName": case "getRemoteAddr": return "127.0.0.1";
                        // URLs the servlet builds from the server name and port point at the
                        // running runner.
                        case "getServerPort": return runner.port();
                        case "getScheme": return "http";
                        // Other methods answer null; for a method with a primitive return type,
                        // the proxy then throws NullPointerException.
                        default: return null;
                    }
                });
    }

    private static HttpServletResponse response(Call call) {
        ServletOutputStream output = new ServletOutputStream() {
            public void write(int b) { call.out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(JamTestSupport.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getOutputStream": return output;
                        case "getWriter":
                            // The writer is made once per Call over the same stream, so every
                            // getWriter returns it and text() can flush it.
                            if (call.writer == null) {
                                call.writer = new PrintWriter(new java.io.OutputStreamWriter(output, StandardCharsets.UTF_8));
                            }
                            return call.writer;
                        // The first argument is the code; a message passed to sendError is not
                        // kept.
                        case "setStatus": case "sendError": call.status = (Integer) args[0]; return null;
                        case "setHeader": case "addHeader": call.headers.put((String) args[0], (String) args[1]); return null;
                        case "setContentType": call.headers.put("Content-Type", (String) args[0]); return null;
                        case "setContentLength": case "setContentLengthLong": call.headers.put("Content-Length", String.valueOf(args[0])); return null;
                        // A redirect is recorded as status 302, with its target in Location.
                        case "sendRedirect": call.status = 302; call.headers.put("Location", (String) args[0]); return null;
                        // Answers false on every call, so servlets that check it before setting
                        // headers go on.
                        case "isCommitted": return false;
                        case "getStatus": return call.status;
                        case "getCharacterEncoding": return "UTF-8";
                        case "encodeURL": case "encodeRedirectURL": return args[0];
                        default: return null;
                    }
                });
    }

    /** A request to the runner's own pages over HTTP on 127.0.0.1, as the named user. */
    protected static String http(String method, String path, byte[] body, String user, int expectedStatus) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + runner.port() + "/jira" + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            // Basic auth with the user name and an empty password: for admin, it sends the base64
            // of admin followed by a colon.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            // The body goes as application/octet-stream, and the stream is closed before the
            // status is read.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        // From 400 up the body is in the error stream, since getInputStream throws there; a null
        // error stream gives an empty answer.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // Any status other than the expected one fails with the method, path, status and body.
        if (status != expectedStatus) {
            throw new AssertionError(method + " " + path + " answered " + status + ": " + answer);
        }
        return answer;
    }
}
