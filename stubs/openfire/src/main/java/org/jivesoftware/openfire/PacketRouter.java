/*
 * Stand-in for Openfire's packet routing: IQs go to the IQ router, packets addressed to a component's
 * subdomain go to that component, a client's presence without an address updates its own session, and
 * everything else is delivered to the addressed client sessions (a bare JID reaches all of them).
 */
package org.jivesoftware.openfire;

import org.jivesoftware.openfire.session.LocalClientSession;
import org.jivesoftware.openfire.user.PresenceEventDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.component.Component;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

public class PacketRouter {

    private static final Logger Log = LoggerFactory.getLogger(PacketRouter.class);

    public void route(Packet packet) {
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
            LocalClientSession session = sessionManager.getSession(to);
            if (session != null) {
                session.process(packet);
            }
            return;
        }
        for (LocalClientSession session : sessionManager.getLocalSessions(to.getNode())) {
            session.process(packet);
        }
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
            }
        }
    }
}
