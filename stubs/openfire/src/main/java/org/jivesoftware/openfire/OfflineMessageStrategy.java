/* Stand-in for Openfire's OfflineMessageStrategy: a message for a user with no available session is kept, and the listeners are told. */
package org.jivesoftware.openfire;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmpp.packet.Message;

public class OfflineMessageStrategy {

    private static final List<OfflineMessageListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(OfflineMessageListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OfflineMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Always stores the message; Openfire applies its offline policy and quota first.
     */
    public void storeOffline(Message message) {
        OfflineMessage stored = OfflineMessageStore.getInstance().addMessage(message);
        for (OfflineMessageListener listener : listeners) {
            listener.messageStored(stored);
        }
    }
}
