/* Stand-in for Openfire's RosterManager: one roster per user, kept in memory. */
package org.jivesoftware.openfire.roster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RosterManager {

    private final Map<String, Roster> rosters = new ConcurrentHashMap<>();

    public Roster getRoster(String username) {
        Roster roster = rosters.get(username);
        if (roster == null) {
            rosters.putIfAbsent(username, new Roster());
            roster = rosters.get(username);
        }
        return roster;
    }
}
