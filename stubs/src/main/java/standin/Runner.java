/* Stand-in for the Jira host (stubs/): the runner, which loads the plug-in as the host does and serves it. */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import net.java.ao.RawEntity;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import webwork.action.ActionContext;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: Runner <home> [port]. Starts the host services over the home, reads the atlassian-plugin.xml
 * descriptors on the class path, creates their modules by constructor injection and serves them on
 * 127.0.0.1:<port>/jira (port 2990 by default).
 */
public class Runner {

    private final List<Element> modules = new ArrayList<>();
    private final List<Object> components = new ArrayList<>();
    /** Web actions (alias to module), web panels (module to context provider), views (module key to instance). */
    final Map<String, Element> actions = new HashMap<>();
    final Map<Element, Object> panels = new LinkedHashMap<>();
    final Map<String, Object> searchViews = new HashMap<>();
    final Map<String, Object> issueViews = new HashMap<>();
    final Map<String, Element> issueViewElements = new HashMap<>();
    private ActiveObjectsImpl activeObjects;
    private Server server;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Runner <home> [port]");
            System.exit(2);
        }
        Runner runner = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 2990);
        Runtime.getRuntime().addShutdownHook(new Thread(runner::stop));
        System.out.println("Serving on http://127.0.0.1:" + runner.port() + "/jira");
        runner.server.join();
    }

    /** Starts the host over the home and serves the plug-in on 127.0.0.1 (port 0: any free port). */
    public static Runner start(File home, int port) throws Exception {
        Runner runner = new Runner();
        runner.load(home);
        runner.serve(port);
        System.setProperty("standin.port", String.valueOf(runner.port()));
        return runner;
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<Object> reversed = new ArrayList<>(components);
        Collections.reverse(reversed);
        for (Object component : reversed) {
            if (component instanceof DisposableBean) {
                try {
                    ((DisposableBean) component).destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        activeObjects.close();
        server = null;
    }

    // ---- loading the plug-in

    private void load(File home) throws Exception {
        Host.start(home);
        Enumeration<URL> descriptors = Runner.class.getClassLoader().getResources("atlassian-plugin.xml");
        while (descriptors.hasMoreElements()) {
            URL url = descriptors.nextElement();
            try (InputStream in = url.openStream()) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element) {
                        modules.add((Element) node);
                    }
                }
            }
        }
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element ao : elements("ao")) {
            for (Element entity : children(ao, "entity")) {
                @SuppressWarnings("unchecked")
                Class<? extends RawEntity<?>> type = (Class<? extends RawEntity<?>>) load(entity.getTextContent().trim());
                entities.add(type);
            }
        }
        activeObjects = ActiveObjectsImpl.open(HostData.get().home(), entities);
        ComponentAccessor.register(ActiveObjects.class, activeObjects);

        for (Element component : elements("component")) {
            Object instance = create(component.getAttribute("class"));
            components.add(instance);
            if (instance instanceof InitializingBean) {
                ((InitializingBean) instance).afterPropertiesSet();
            }
        }
        for (Element function : elements("jql-function")) {
            JqlFunction instance = (JqlFunction) create(function.getAttribute("class"));
            for (Element fname : children(function, "fname")) {
                JqlFunctions.register(fname.getTextContent().trim(), instance);
            }
        }
        for (Element webwork : elements("webwork1")) {
            for (Element actionsElement : children(webwork, "actions")) {
                for (Element action : children(actionsElement, "action")) {
                    load(action.getAttribute("name"));
                    actions.put(action.getAttribute("alias"), action);
                }
            }
        }
        for (Element panel : elements("web-panel")) {
            List<Element> provider = children(panel, "context-provider");
            panels.put(panel, provider.isEmpty() ? null : create(provider.get(0).getAttribute("class")));
        }
        for (Element view : elements("search-request-view")) {
            com.atlassian.jira.plugin.searchrequestview.SearchRequestView instance =
                    (com.atlassian.jira.plugin.searchrequestview.SearchRequestView) create(view.getAttribute("class"));
            instance.init(new ViewDescriptor(view));
            searchViews.put(view.getAttribute("key"), instance);
        }
        for (Element view : elements("issue-view")) {
            com.atlassian.jira.plugin.issueview.IssueView instance =
                    (com.atlassian.jira.plugin.issueview.IssueView) create(view.getAttribute("class"));
            instance.init(new ViewDescriptor(view));
            issueViews.put(view.getAttribute("key"), instance);
            issueViewElements.put(view.getAttribute("key"), view);
        }
    }

    private void serve(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/jira");

        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        context.addFilter(new FilterHolder(new LoginFilter()), "/*", request);
        List<Element> filters = elements("servlet-filter");
        // Filters are ordered by weight alone (100 when none is given), and the location attribute
        // is ignored: every plug-in filter runs after LoginFilter, whereas Jira runs each at its
        // named location.
        filters.sort(Comparator.comparingInt(f -> f.getAttribute("weight").isEmpty() ? 100 : Integer.parseInt(f.getAttribute("weight"))));
        for (Element filter : filters) {
            List<String> patterns = new ArrayList<>();
            for (Element pattern : children(filter, "url-pattern")) {
                patterns.add(pattern.getTextContent().trim());
            }
            FilterHolder holder = new FilterHolder(new PathFilter((Filter) create(filter.getAttribute("class")), patterns));
            holder.setName(filter.getAttribute("key"));
            context.addFilter(holder, "/*", request);
        }
        for (Element servlet : elements("servlet")) {
            ServletHolder holder = new ServletHolder((Servlet) create(servlet.getAttribute("class")));
            holder.setName(servlet.getAttribute("key"));
            for (Element pattern : children(servlet, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        ServletHolder pages = new ServletHolder(new HostPages(this));
        for (String path : new String[] {"/secure/*", "/browse/*", "/rest/*", "/sr/*", "/si/*"}) {
            context.addServlet(pages, path);
        }
        server.setHandler(context);
        server.start();
    }

    // ---- modules

    /** A new instance of the class, each constructor parameter a host service (web actions: one per request). */
    public static Object create(String className) throws Exception {
        Constructor<?> constructor = null;
        for (Constructor<?> candidate : load(className).getConstructors()) {
            if (constructor == null || candidate.getParameterCount() > constructor.getParameterCount()) {
                constructor = candidate;
            }
        }
        if (constructor == null) {
            throw new IllegalStateException(className + " has no public constructor");
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // A parameter type with no host service gets null and only a printed warning, so the
            // module is still built; Spring in the Jira host instead refuses to create a module
            // whose dependency cannot be resolved.
            args[i] = ComponentAccessor.getComponent(types[i]);
            if (args[i] == null) {
                System.err.println("No host service " + types[i].getName() + " for " + className);
            }
        }
        return constructor.newInstance(args);
    }

    private static Class<?> load(String className) throws ClassNotFoundException {
        return Class.forName(className, true, Runner.class.getClassLoader());
    }

    private List<Element> elements(String name) {
        List<Element> found = new ArrayList<>();
        for (Element module : modules) {
            if (module.getTagName().equals(name)) {
                found.add(module);
            }
        }
        return found;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                found.add((Element) node);
            }
        }
        return found;
    }

    /** Logs the request line and logs the user in: HTTP Basic auth names a user of jira-data.json (trusted), else the session's. */
    static class LoginFilter implements Filter {
        static final String SESSION_USER = "seraph_defaultauthenticator_user";

        public void init(FilterConfig config) {
        }

        public void destroy() {
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            String query = request.getQueryString();
            System.out.println(request.getMethod() + " " + request.getRequestURI() + (query == null ? "" : "?" + query));
            ApplicationUser user = null;
            String auth = request.getHeader("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                // Only the user name before the colon is used and the password is never checked,
                // unlike Jira, which rejects a Basic login with a wrong password.
                String name = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
                user = HostData.get().userByName(name);
                if (user == null) {
                    HttpServletResponse response = (HttpServletResponse) res;
                    response.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
                    response.sendError(401, "No user " + name);
                    return;
                }
                request.getSession(true).setAttribute(SESSION_USER, user);
            } else if (request.getSession(false) != null && request.getSession(false).getAttribute(SESSION_USER) instanceof ApplicationUser) {
                user = (ApplicationUser) request.getSession(false).getAttribute(SESSION_USER);
            }
            if (request.getRequestURI().endsWith(HostPages.ATTACH_PATH)) {
                // The file's bytes are the body: read them before anything reads parameters (and a form body).
                request.setAttribute(HostPages.BODY, request.getInputStream().readAllBytes());
            }
            AuthContext authContext = (AuthContext) ComponentAccessor.getComponent(JiraAuthenticationContext.class);
            authContext.setLoggedInUser(user);
            ExecutingHttpRequest.set(request);
            if (request.getRequestURI().startsWith(request.getContextPath() + "/secure/")) {
                // Web actions get the request's parameters (left unread elsewhere: servlets may read a raw body).
                ActionContext.setParameters(request.getParameterMap());
            }
            try {
                chain.doFilter(req, res);
            } finally {
                authContext.setLoggedInUser(null);
                ExecutingHttpRequest.set(null);
                ActionContext.setParameters(new HashMap<>());
            }
        }
    }

    /** A plug-in's servlet filter on the paths its descriptor names (url-patterns with * and ? wildcards, as the host reads them). */
    static class PathFilter implements Filter {
        private final Filter filter;
        private final List<Pattern> patterns = new ArrayList<>();

        PathFilter(Filter filter, List<String> globs) {
            this.filter = filter;
            for (String glob : globs) {
                patterns.add(Pattern.compile(Pattern.quote(glob).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q")));
            }
        }

        public void init(FilterConfig config) throws ServletException {
            filter.init(config);
        }

        public void destroy() {
            filter.destroy();
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            String path = request.getRequestURI().substring(request.getContextPath().length());
            if (patterns.stream().anyMatch(p -> p.matcher(path).matches())) {
                filter.doFilter(req, res, chain);
            } else {
                chain.doFilter(req, res);
            }
        }
    }
}
