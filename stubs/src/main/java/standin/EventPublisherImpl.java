/* Stand-in for the Jira host (stubs/): EventPublisher that calls registered objects' @EventListener methods. */
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPublisherImpl implements EventPublisher {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** Stand-in only: calls each fitting @EventListener method of each registered object with the event. */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                        invoke(listener, method, event);
                    }
                }
            }
        }
    }

    private static void invoke(Object listener, Method method, Object event) {
        try {
            method.setAccessible(true);
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            // As the host does, a failing listener is logged and the others still run.
            System.err.println("Event listener " + method + " failed on " + event);
            e.getCause().printStackTrace();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
