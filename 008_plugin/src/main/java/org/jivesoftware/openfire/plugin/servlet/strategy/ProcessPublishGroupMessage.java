/*
 * Sends a chat message to a group on behalf of a user. The sender is fromUserId, lowercased, on
 * the XMPP domain with resource "mobile", and the recipient is groupId on the "group." subdomain
 * with resource "all". The message gets a random 8-character id and is handed synchronously to
 * MessageService.sendMessageToGroup; the result map is returned unchanged.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.action.MessageService;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/*
* IMS发送群消息
*
* */
public class ProcessPublishGroupMessage implements ServletStrategy{
    private static final Logger Log = LoggerFactory.getLogger(ProcessPublishGroupMessage.class);

    @Override
    public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {

        // A missing fromUserId throws NullPointerException here; groupId is used as given, without
        // lowercasing.
        String fromUserId = request.getParameter("fromUserId").toLowerCase();
        String groupId = request.getParameter("groupId"); // 群组id
        request.getParameter("objectName");
        String content = request.getParameter("content");

        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setID(StringUtils.randomString(8));
        message.setFrom(new JID(fromUserId, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true));
        message.setTo(new JID(groupId, "group."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all", true));
        message.setBody(content);

        MessageService ms = new MessageService();
        ms.sendMessageToGroup(message);

        return result;
    }
}
