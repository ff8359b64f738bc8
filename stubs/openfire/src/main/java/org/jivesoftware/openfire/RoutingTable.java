/* Stand-in for Openfire's RoutingTable: every client route of this one-node host is a local session. */
package org.jivesoftware.openfire;

import org.jivesoftware.openfire.session.ClientSession;
import org.xmpp.packet.JID;

public class RoutingTable {

    public ClientSession getClientRoute(JID jid) {
        return SessionManager.getInstance().getSession(jid);
    }

    public boolean isLocalRoute(JID jid) {
        return SessionManager.getInstance().getSession(jid) != null;
    }
}
