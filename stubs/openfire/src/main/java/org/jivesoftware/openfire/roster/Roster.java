/* Stand-in for Openfire's Roster: a user's contacts by bare JID. */
package org.jivesoftware.openfire.roster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.openfire.user.UserNotFoundException;
import org.xmpp.packet.JID;

public class Roster {

    private final Map<JID, RosterItem> items = new ConcurrentHashMap<>();

    public RosterItem getRosterItem(JID jid) throws UserNotFoundException {
        RosterItem item = items.get(jid.asBareJID());
        if (item == null) {
            throw new UserNotFoundException(jid.toBareJID());
        }
        return item;
    }

    public RosterItem createRosterItem(org.xmpp.packet.Roster.Item item) {
        // Only the bare JID is kept, and an item already held for that contact is replaced;
        // Openfire's roster also keeps the name, groups and subscription, and refuses a contact it
        // already has.
        RosterItem rosterItem = new RosterItem(item.getJID().asBareJID());
        items.put(rosterItem.getJid(), rosterItem);
        return rosterItem;
    }

    public Collection<RosterItem> getRosterItems() {
        return new ArrayList<>(items.values());
    }
}
