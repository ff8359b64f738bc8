/* Stand-in for Openfire's SessionEventDispatcher: tells the registered listeners of session events. */
package org.jivesoftware.openfire.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.openfire.session.Session;

public class SessionEventDispatcher {

    public enum EventType { session_created, session_destroyed, resource_bound }

    private static final List<SessionEventListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(SessionEventListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SessionEventListener listener) {
        listeners.remove(listener);
    }

    public static void dispatchEvent(Session session, EventType eventType) {
        // A listener that throws ends the loop and the exception reaches the caller; Openfire logs
        // the failure and goes on to the next listener.
        for (SessionEventListener listener : listeners) {
            if (eventType == EventType.session_created) {
                listener.sessionCreated(session);
            } else if (eventType == EventType.session_destroyed) {
                listener.sessionDestroyed(session);
            } else {
                listener.resourceBound(session);
            }
        }
    }
}
