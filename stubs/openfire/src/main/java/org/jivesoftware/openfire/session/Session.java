/* Stand-in for Openfire's Session. */
package org.jivesoftware.openfire.session;

import org.xmpp.packet.JID;
import org.xmpp.packet.Packet;

public interface Session {

    JID getAddress();

    void close();

    boolean isClosed();

    void process(Packet packet);

    void deliverRawText(String text);
}
