/*
 * Builds a chat message from a user to a group and sends it without blocking the caller. The
 * arguments are copied into final locals and a task is queued on a shared fixed thread pool. That
 * task assembles a DizMessage, serializes it as the message body and gives the message to
 * GroupPlugin for delivery. The method returns before the message is built or sent.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.util.ThreadPoolFactory;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class GroupDizMessageUtil {

    private static final Logger Log = LoggerFactory.getLogger(GroupDizMessageUtil.class);

    /**
     * The task reads no_db and no_conv directly and reads the other parameters through the final
     * copies below.
     */
    public static void sendGroupDizMessageUtil(final String extension,
                                               final String failedExtension, final User user,
                                               final String content, final String shareCoder,
                                               final int type, final Group group,
                                               final boolean no_db, final boolean no_conv) {

        final String extensionFinal = extension;
        final String failedExtensionFinal = failedExtension;
        final User userFinal = user;
        final String finalContent = content;
        final String sharecoder = shareCoder;
        final int msgType = type;
        final Group groupTemp = group;

        // The task runs on a pool thread, so any exception it throws, for example from a null user
        // or group, is raised there rather than in the caller.
        ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Message infoMessage = new Message();
                // Each message gets a fresh random 8-character id.
                infoMessage.setID(StringUtils.randomString(8));
                infoMessage.setType(Message.Type.chat);
                infoMessage.setFrom(new JID(userFinal.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
                infoMessage.setTo(new JID(groupTemp.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all", true));
                DizMessage diz = null;
                // The DizMessage carries the sender's UID unless shareCoder is non-empty, in which
                // case it is rebuilt with shareCoder in that slot. The From JID keeps the sender's
                // UID either way.
                diz = new DizMessage(msgType, userFinal.getUID(), extensionFinal, failedExtensionFinal);
                if (sharecoder != null && !sharecoder.isEmpty()) {
                    diz = new DizMessage(msgType, sharecoder, extensionFinal, failedExtensionFinal);
                }
                // Each flag is set to the string "1" only when true; otherwise it keeps whatever
                // DizMessage holds by default.
                if (no_db) {
                    diz.setNo_db("1");
                }
                if (no_conv) {
                    diz.setNo_conv("1");
                }
                diz.setContent(finalContent);
                // The body is the DizMessage's string form, so any flags and content must be set
                // before this line.
                infoMessage.setBody(diz.toString());
                Log.info("sendGroupDizMessageUtil,infoMessage:{}", infoMessage.toString());
                GroupPlugin.groupPlugin.sendMessage(infoMessage);
            }
        });
    }
}
