/* Stand-in for Openfire's OfflineMessageStore: the messages kept for each offline user (in memory), in the order they came. */
package org.jivesoftware.openfire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmpp.packet.Message;

public class OfflineMessageStore {

    private static final OfflineMessageStore instance = new OfflineMessageStore();

    /**
     * Kept only in memory, so stored messages are lost when the process stops, whereas Openfire
     * keeps them in its database.
     */
    private final Map<String, List<OfflineMessage>> messages = new ConcurrentHashMap<>();

    public static OfflineMessageStore getInstance() {
        return instance;
    }

    public synchronized OfflineMessage addMessage(Message message) {
        OfflineMessage stored = new OfflineMessage(new Date(), message.getElement().createCopy());
        messages.computeIfAbsent(message.getTo().getNode().toLowerCase(), k -> new ArrayList<>()).add(stored);
        return stored;
    }

    public synchronized Collection<OfflineMessage> getMessages(String username, boolean delete) {
        List<OfflineMessage> kept = delete ? messages.remove(username.toLowerCase()) : messages.get(username.toLowerCase());
        return kept == null ? new ArrayList<OfflineMessage>() : new ArrayList<>(kept);
    }

    public synchronized void deleteMessages(String username) {
        messages.remove(username.toLowerCase());
    }
}
