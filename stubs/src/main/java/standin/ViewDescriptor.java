/* Stand-in for the Jira host (stubs/): the module descriptor handed to search-request views and issue views. */
package standin;

import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestViewModuleDescriptor;
import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

public class ViewDescriptor implements SearchRequestViewModuleDescriptor, IssueViewModuleDescriptor {
    private final Element module;

    public ViewDescriptor(Element module) {
        this.module = module;
    }

    /** Renders the module's Velocity resource of that name with the params as its context. */
    public String getHtml(String resourceName, Map<String, ?> params) {
        for (Element resource : Runner.children(module, "resource")) {
            if (resource.getAttribute("name").equals(resourceName)) {
                return VelocityRenderer.renderToString(resource.getAttribute("location"), new HashMap<>(params));
            }
        }
        throw new IllegalArgumentException("Module " + module.getAttribute("key") + " has no resource " + resourceName);
    }
}
