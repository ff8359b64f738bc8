/* Stand-in for Openfire's SessionEventListener. */
package org.jivesoftware.openfire.event;

import org.jivesoftware.openfire.session.Session;

public interface SessionEventListener {

    void sessionCreated(Session session);

    void sessionDestroyed(Session session);

    void resourceBound(Session session);
}
