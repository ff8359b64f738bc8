/*
 * Stand-in for a client's connection to Openfire. The host has no sockets: what the server sends to
 * the client is kept in order (and printed by the console) until the session closes.
 */
package org.jivesoftware.openfire.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.openfire.SessionManager;
import org.xmpp.packet.JID;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

public class LocalClientSession implements ClientSession {

    /** Told of everything sent to any client; the console prints it. */
    public interface Output {
        void sent(LocalClientSession session, String text);
    }

    public static volatile Output output;

    private final JID address;
    private final List<String> delivered = new CopyOnWriteArrayList<>();
    private volatile Presence presence;
    private volatile boolean available;
    private volatile long availableSince;
    private volatile boolean closed;

    public LocalClientSession(JID address) {
        this.address = address;
        this.presence = new Presence(Presence.Type.unavailable);
        this.presence.setFrom(address);
    }

    @Override
    public JID getAddress() {
        return address;
    }

    @Override
    public Presence getPresence() {
        return presence;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
        if (!available && presence.getType() == null) {
            availableSince = System.nanoTime();
        }
        this.available = presence.getType() == null;
    }

    /** When the session last became available. */
    public long getAvailableSince() {
        return availableSince;
    }

    public boolean isAvailable() {
        return available && !closed;
    }

    @Override
    public boolean isAnonymousUser() {
        // Always false; Openfire's answers true for anonymously authenticated sessions.
        return false;
    }

    @Override
    public boolean canFloodOfflineMessages() {
        return presence.getPriority() >= 0;
    }

    @Override
    public void process(Packet packet) {
        deliverRawText(packet.toXML());
    }

    @Override
    public void deliverRawText(String text) {
        if (closed) {
            return;
        }
        delivered.add(text);
        Output out = output;
        if (out != null) {
            out.sent(this, text);
        }
    }

    /** What the server has sent to this client so far. */
    public List<String> getDelivered() {
        return delivered;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            SessionManager.getInstance().removeSession(this);
        }
    }
}
