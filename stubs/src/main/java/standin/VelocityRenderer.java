/* Stand-in for the Jira host (stubs/): TemplateRenderer over Apache Velocity, templates from the class path. */
package standin;

import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * Renders templates found on the class path through one lazily created Velocity engine shared by
 * all instances, and wraps Velocity's runtime errors in RenderingException.
 */
public class VelocityRenderer implements TemplateRenderer {

    private static VelocityEngine engine;

    private static synchronized VelocityEngine engine() {
        if (engine == null) {
            Properties properties = new Properties();
            properties.setProperty("resource.loaders", "class");
            properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
            properties.setProperty("resource.default_encoding", StandardCharsets.UTF_8.name());
            VelocityEngine created = new VelocityEngine(properties);
            created.init();
            engine = created;
        }
        return engine;
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        Template template;
        try {
            template = engine().getTemplate(templateName, StandardCharsets.UTF_8.name());
            template.merge(new VelocityContext(context), writer);
        } catch (RuntimeException e) {
            throw new RenderingException(e);
        }
        writer.flush();
    }

    /** Stand-in only: renders a class-path template to a string (for the runner and the module descriptors). */
    public static String renderToString(String templateName, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        try {
            new VelocityRenderer().render(templateName, context, writer);
        } catch (IOException e) {
            throw new RenderingException(e);
        }
        return writer.toString();
    }
}
