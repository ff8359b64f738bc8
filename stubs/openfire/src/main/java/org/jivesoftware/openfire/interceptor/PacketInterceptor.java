/* Stand-in for Openfire's PacketInterceptor: told of each packet the server reads from or sends to a session. */
package org.jivesoftware.openfire.interceptor;

import org.jivesoftware.openfire.session.Session;
import org.xmpp.packet.Packet;

public interface PacketInterceptor {

    /**
     * Declares no PacketRejectedException, unlike Openfire's.
     */
    void interceptPacket(Packet packet, Session session, boolean incoming, boolean processed);
}
