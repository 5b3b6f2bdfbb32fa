/* Stand-in for the Jira host (stubs/): fires the host's events, with the change items their listeners read. */
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class Events {
    private static final AtomicLong CHANGE_GROUPS = new AtomicLong(1);

    private Events() {
    }

    /** One change item: its field, old value and text, new value and text. */
    public static Map<String, Object> item(String field, Object oldValue, String oldString, Object newValue, String newString) {
        Map<String, Object> item = new HashMap<>();
        item.put("field", field);
        item.put("oldvalue", oldValue == null ? null : oldValue.toString());
        item.put("oldstring", oldString);
        item.put("newvalue", newValue == null ? null : newValue.toString());
        item.put("newstring", newString);
        return item;
    }

    /** A change log (a change group) whose internalDelegator.findByAnd("ChangeItem", {group: id}) answers the items. */
    @SafeVarargs
    public static GenericValue changeLog(Map<String, Object>... items) {
        long group = CHANGE_GROUPS.getAndIncrement();
        Map<String, List<GenericValue>> rows = new HashMap<>();
        GenericDelegator delegator = new GenericDelegator(rows);
        List<GenericValue> changeItems = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> fields = new HashMap<>(item);
            fields.put("group", group);
            changeItems.add(new GenericValue(delegator, fields));
        }
        rows.put("ChangeItem", changeItems);
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", group);
        return new GenericValue(delegator, fields);
    }

    /** Publishes an IssueEvent of the type (EventType ids) on the issue, with a change log of the items if any. */
    @SafeVarargs
    public static void issueEvent(Issue issue, Long eventTypeId, Map<String, Object>... items) {
        publish(new IssueEvent(issue, new HashMap<>(), items.length == 0 ? null : changeLog(items), eventTypeId));
    }

    public static void publish(Object event) {
        ((EventPublisherImpl) ComponentAccessor.getComponent(EventPublisher.class)).publish(event);
    }
}
