/* Stand-in for Openfire's RosterItem. */
package org.jivesoftware.openfire.roster;

import org.xmpp.packet.JID;

public class RosterItem {

    private final JID jid;

    public RosterItem(JID jid) {
        this.jid = jid;
    }

    public JID getJid() {
        return jid;
    }
}
