/* Stand-in for the Jira host (stubs/): PluginLicenseManager that always answers that there is no licence. */
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class NoLicenseManager implements PluginLicenseManager {

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
