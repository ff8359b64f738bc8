/*
 * Openfire plugin entry point. It publishes itself in a static field at start-up, loads the push
 * settings, and clears the field on shutdown; sendMessageToGroup only routes the message.
 */
package org.jivesoftware.openfire.plugin.servlet;

import java.io.File;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.plugin.util.PushSettingUtil;
import org.xmpp.packet.Message;

/**
 * 服务端插件：启动时读取推送设置；其servlet由web.xml注册。
 */
public class ServerPlugin implements Plugin {

	/**
	 * Other classes reach the plugin through this field, which is null before initializePlugin and
	 * after destroyPlugin.
	 */
	public static ServerPlugin serverPlugin;

	@Override
	public void initializePlugin(PluginManager manager, File pluginDirectory) {
		serverPlugin = this;
		PushSettingUtil.pushSettingUtilDataInit();
	}

	@Override
	public void destroyPlugin() {
		serverPlugin = null;
	}

	/**
	 * 发送消息到群组服务(group.域名)，由群组插件分发给群成员
	 */
	public void sendMessageToGroup(Message message) {
		XMPPServer.getInstance().getPacketRouter().route(message);
	}
}
