/*
 * Stand-in for Openfire's PresenceEventDispatcher: tells the registered listeners of presence events. A
 * listener that fails on a session's becoming available is logged, and the others are still told.
 */
package org.jivesoftware.openfire.user;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.openfire.session.ClientSession;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.Presence;

public class PresenceEventDispatcher {

    private static final List<PresenceEventListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(PresenceEventListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PresenceEventListener listener) {
        listeners.remove(listener);
    }

    public static void availableSession(ClientSession session, Presence presence) {
        for (PresenceEventListener listener : listeners) {
            try {
                listener.availableSession(session, presence);
            } catch (Exception e) {
                LoggerFactory.getLogger(PresenceEventDispatcher.class).warn("availableSession event failed in {}", listener, e);
            }
        }
    }

    public static void unavailableSession(ClientSession session, Presence presence) {
        for (PresenceEventListener listener : listeners) {
            listener.unavailableSession(session, presence);
        }
    }

    /**
     * Openfire's dispatcher also relays subscribed and unsubscribed events to its listeners; this
     * stub has no methods for them.
     */
    public static void presenceChanged(ClientSession session, Presence presence) {
        for (PresenceEventListener listener : listeners) {
            listener.presenceChanged(session, presence);
        }
    }
}
