/*
 * Stand-in for Openfire's SessionManager: the client sessions of this host, keyed by full JID. Opening
 * and closing a session tells the session listeners.
 */
package org.jivesoftware.openfire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.openfire.event.SessionEventDispatcher;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.xmpp.packet.JID;

public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    private final Map<JID, LocalClientSession> sessions = new ConcurrentHashMap<>();

    public static SessionManager getInstance() {
        return instance;
    }

    /** Opens the session of a client that appears with a new full JID. */
    public LocalClientSession createClientSession(JID address) {
        LocalClientSession session = new LocalClientSession(address);
        sessions.put(address, session);
        SessionEventDispatcher.dispatchEvent(session, SessionEventDispatcher.EventType.session_created);
        // Both events fire here, while the session is created; Openfire sends resource_bound only
        // later, once the client binds its resource.
        SessionEventDispatcher.dispatchEvent(session, SessionEventDispatcher.EventType.resource_bound);
        return session;
    }

    public void removeSession(LocalClientSession session) {
        if (sessions.remove(session.getAddress(), session)) {
            SessionEventDispatcher.dispatchEvent(session, SessionEventDispatcher.EventType.session_destroyed);
        }
    }

    public LocalClientSession getSession(JID address) {
        return address == null ? null : sessions.get(address);
    }

    public Collection<ClientSession> getSessions() {
        return new ArrayList<ClientSession>(sessions.values());
    }

    public Collection<ClientSession> getSessions(String username) {
        return new ArrayList<ClientSession>(getLocalSessions(username));
    }

    public List<LocalClientSession> getLocalSessions(String username) {
        List<LocalClientSession> result = new ArrayList<>();
        for (LocalClientSession session : sessions.values()) {
            if (session.getAddress().getNode() != null && session.getAddress().getNode().equalsIgnoreCase(username)) {
                result.add(session);
            }
        }
        return result;
    }
}
