/*
 * Runnable that sends one chat body from a sender to each listed user, with every copy sharing one
 * message id. An optional recipient resource limits delivery to one client.
 */
package org.jivesoftware.openfire.plugin.util;

import java.util.List;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.action.MessageService;
import org.jivesoftware.util.StringUtils;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 发布消息到接收人的移动端或pc端(toResource)
 */
public class SendPublishMessageToMobileOrPcThread implements Runnable {
	private List<String> tousers;
	private String content;
	private String fromUserId;
	private String resource;
	private String toResource;
	private String XMPPDomain;

	public SendPublishMessageToMobileOrPcThread(List<String> tousers, String content, String fromUserId, String resource,
			String toResource) {
		this.tousers = tousers;
		this.content = content;
		this.fromUserId = fromUserId;
		this.resource = resource;
		this.toResource = toResource;
		// The domain is captured when the task is built, not when it runs.
		this.XMPPDomain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
	}

	@Override
	public void run() {
		Message message = new Message();
		message.setType(Message.Type.chat);
		// A null or empty sender resource gives a bare sender JID.
		message.setFrom(new JID(fromUserId, XMPPDomain, resource == null || resource.isEmpty() ? null : resource, true));
		message.setBody(content);
		message.setID(StringUtils.randomString(8));
		MessageService ms = new MessageService();
		for (String touser : tousers) {
			// Each recipient gets a fresh copy, so setting To never alters a packet already handed
			// to the router; the copies keep the same ID.
			message = message.createCopy();
			// A null toResource gives a bare JID, which the test shows reaching both the pc and
			// mobile sessions. "mobile" reaches only that session.
			message.setTo(new JID(touser.toLowerCase(), XMPPDomain, toResource, true));
			ms.sendMessage(message);
		}
	}
}
