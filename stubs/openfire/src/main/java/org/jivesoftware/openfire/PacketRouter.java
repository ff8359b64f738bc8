/*
 * Stand-in for Openfire's packet routing: IQs go to the IQ router, packets addressed to a component's
 * subdomain go to that component, a client's presence without an address updates its own session, and
 * everything else is delivered to the addressed client sessions. A message to a bare JID reaches the
 * user's available session of the highest priority (the latest among equals); with none available it is
 * kept offline, and handed over when a session of the user becomes available. The packet interceptors
 * see each packet routed here (incoming) and each one delivered to a session (outgoing).
 */
package org.jivesoftware.openfire;

import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.jivesoftware.openfire.user.PresenceEventDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.component.Component;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

public class PacketRouter {

    private static final Logger Log = LoggerFactory.getLogger(PacketRouter.class);

    private final OfflineMessageStrategy offlineMessageStrategy = new OfflineMessageStrategy();

    public void route(Packet packet) {
        LocalClientSession sender = SessionManager.getInstance().getSession(packet.getFrom());
        InterceptorManager.getInstance().invokeInterceptors(packet, sender, true, false);
        routePacket(packet);
        InterceptorManager.getInstance().invokeInterceptors(packet, sender, true, true);
    }

    private void routePacket(Packet packet) {
        JID to = packet.getTo();
        if (to != null) {
            Component component = XMPPServer.getInstance().getComponentManager().getComponent(to.getDomain());
            if (component != null) {
                component.processPacket(packet);
                return;
            }
        }
        if (packet instanceof IQ) {
            XMPPServer.getInstance().getIQRouter().route((IQ) packet);
        } else if (packet instanceof Presence && to == null) {
            updatePresence((Presence) packet);
        } else {
            deliver(packet);
        }
    }

    /** Hands the packet to the client sessions of its addressee. */
    public void deliver(Packet packet) {
        JID to = packet.getTo();
        if (to == null || to.getNode() == null) {
            Log.debug("no client to deliver to: {}", packet.toXML());
            return;
        }
        SessionManager sessionManager = SessionManager.getInstance();
        if (to.getResource() != null) {
            // Without a session for the full JID the packet is dropped here; Openfire handles the
            // failed route and may store a message offline.
            LocalClientSession session = sessionManager.getSession(to);
            if (session != null) {
                deliver(session, packet);
            }
            return;
        }
        if (!(packet instanceof Message)) {
            for (LocalClientSession session : sessionManager.getLocalSessions(to.getNode())) {
                deliver(session, packet);
            }
            return;
        }
        LocalClientSession chosen = null;
        for (LocalClientSession session : sessionManager.getLocalSessions(to.getNode())) {
            // Sessions of negative priority can be chosen here; Openfire, following XMPP, skips
            // them for messages to a bare JID.
            if (session.isAvailable() && session.canFloodOfflineMessages() && (chosen == null
                    || session.getPresence().getPriority() > chosen.getPresence().getPriority()
                    || session.getPresence().getPriority() == chosen.getPresence().getPriority() && session.getAvailableSince() > chosen.getAvailableSince())) {
                chosen = session;
            }
        }
        if (chosen == null) {
            offlineMessageStrategy.storeOffline((Message) packet);
        } else {
            deliver(chosen, packet);
        }
    }

    private void deliver(LocalClientSession session, Packet packet) {
        InterceptorManager.getInstance().invokeInterceptors(packet, session, false, false);
        session.process(packet);
        InterceptorManager.getInstance().invokeInterceptors(packet, session, false, true);
    }

    private void updatePresence(Presence presence) {
        LocalClientSession session = SessionManager.getInstance().getSession(presence.getFrom());
        if (session == null) {
            return;
        }
        if (presence.getType() == Presence.Type.unavailable) {
            session.setPresence(presence);
            PresenceEventDispatcher.unavailableSession(session, presence);
            session.close();
        } else if (presence.getType() == null) {
            boolean wasAvailable = session.isAvailable();
            session.setPresence(presence);
            if (wasAvailable) {
                PresenceEventDispatcher.presenceChanged(session, presence);
            } else {
                PresenceEventDispatcher.availableSession(session, presence);
                if (session.canFloodOfflineMessages()) {
                    for (OfflineMessage message : OfflineMessageStore.getInstance().getMessages(session.getAddress().getNode(), true)) {
                        session.process(message);
                    }
                }
            }
        }
    }
}
