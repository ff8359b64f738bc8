/* Stand-in for Openfire's ClientSession. */
package org.jivesoftware.openfire.session;

import org.xmpp.packet.Presence;

public interface ClientSession extends Session {

    boolean isAnonymousUser();

    boolean canFloodOfflineMessages();

    Presence getPresence();
}
