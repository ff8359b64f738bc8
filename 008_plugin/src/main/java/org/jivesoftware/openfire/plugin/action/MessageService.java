/*
 * Both methods hand a message to the server's packet router. sendMessageToGroup goes through
 * ServerPlugin's static instance, which is null before the plugin starts and after it is
 * destroyed.
 */
package org.jivesoftware.openfire.plugin.action;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.servlet.ServerPlugin;
import org.xmpp.packet.Message;

/**
 * 服务端发消息：发给用户的消息直接路由，群消息交给群组服务
 */
public class MessageService {

	public void sendMessage(Message message) {
		XMPPServer.getInstance().getPacketRouter().route(message);
	}

	public void sendMessageToGroup(Message message) {
		ServerPlugin.serverPlugin.sendMessageToGroup(message);
	}
}
