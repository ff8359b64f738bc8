/* Stand-in for Openfire's OfflineMessageListener: told of each message kept for an offline user. */
package org.jivesoftware.openfire;

public interface OfflineMessageListener {

    void messageStored(OfflineMessage message);
}
