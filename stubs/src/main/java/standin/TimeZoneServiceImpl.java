/* Stand-in for the Jira host (stubs/): time zone services answering with the JVM default zone. */
package standin;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.timezone.TimeZoneService;

import java.util.TimeZone;

public class TimeZoneServiceImpl implements TimeZoneService, TimeZoneManager {

    /**
     * Ignores the context and builds the answer from the JVM default zone at the moment of the
     * call, whereas Jira answers with the user's own time zone preference.
     */
    public TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext context) {
        TimeZone zone = TimeZone.getDefault();
        int minutes = zone.getOffset(System.currentTimeMillis()) / 60000;
        String offset = String.format("(GMT%s%02d:%02d)", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        return new TimeZoneInfo() {
            public String getTimeZoneId() { return zone.getID(); }
            public String getGMTOffset() { return offset; }
        };
    }

    public TimeZone getLoggedInUserTimeZone() {
        return TimeZone.getDefault();
    }
}
