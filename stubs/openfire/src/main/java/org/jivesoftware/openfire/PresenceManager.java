/* Stand-in for Openfire's PresenceManager: a user is available while one of its sessions is. */
package org.jivesoftware.openfire;

import org.jivesoftware.openfire.session.LocalClientSession;
import org.jivesoftware.openfire.user.User;

public class PresenceManager {

    public boolean isAvailable(User user) {
        for (LocalClientSession session : SessionManager.getInstance().getLocalSessions(user.getUsername())) {
            if (session.isAvailable()) {
                return true;
            }
        }
        return false;
    }
}
