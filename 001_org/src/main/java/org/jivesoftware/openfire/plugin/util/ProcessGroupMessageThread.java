/*
 * Sends one group message to a list of users on its own thread. Each recipient gets a copy
 * addressed to the lowercased node at the sender's domain and sent as if from the group. The total
 * time is logged once all copies have been given to GroupPlugin.
 */
package org.jivesoftware.openfire.plugin.util;

import java.util.List;

import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessGroupMessageThread extends Thread {

    private Message message;
    private List<JID> userList;
    private JID from;
    private Group group;

    private final static Logger Log = LoggerFactory.getLogger(ProcessGroupMessageThread.class);

    public ProcessGroupMessageThread(Message message, List<JID> userList, JID from, Group group) {
        this.message = message;
        this.userList = userList;
        this.from = from;
        this.group = group;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        for (JID jid : userList) {
            // The recipient's domain comes from the sender, not from the list entry, so an entry
            // Bob@x becomes bob@<sender domain>.
            JID userJid = new JID(jid.getNode().toLowerCase(), from.getDomain(), null, true);
            // Each recipient gets its own copy, so setting To and From leaves the original and
            // earlier copies unchanged.
            Message msg = message.createCopy();
            msg.setTo(userJid);
            msg.setFrom(new JID(from.getNode(), "group." + from.getDomain(), group.getName(), true));
            GroupPlugin.groupPlugin.sendMessage(msg);
        }
        long endTime = System.currentTimeMillis();
        Log.info("done propcessGroup groupId:{},groupMemberSizes:{},cost:{} ms",
                group.getName(), userList.size(), endTime - startTime);
    }
}
