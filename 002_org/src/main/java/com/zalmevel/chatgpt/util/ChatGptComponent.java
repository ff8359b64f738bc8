/*
 * Wraps an XMPP component whose job here is sending outgoing packets. getInstance lazily builds
 * one shared instance, and its constructor fetches the component manager and registers the
 * instance with it. sendMessage then hands packets to that stored manager, while the
 * incoming-packet and lifecycle callbacks do nothing.
 */
package com.zalmevel.chatgpt.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.component.Component;
import org.xmpp.component.ComponentException;
import org.xmpp.component.ComponentManager;
import org.xmpp.component.ComponentManagerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;

public class ChatGptComponent implements Component {
	private static final Logger Log = LoggerFactory.getLogger(ChatGptComponent.class);

	private String componentName = "chatGpt";
	/**
	 * Static and assigned only in the constructor, so sendMessage depends on getInstance having
	 * built the instance first.
	 */
	private static ComponentManager componentManager;
	private static ChatGptComponent instance;

	/**
	 * Builds the instance on the first call only, so registration with the component manager
	 * happens once and later calls share the same object.
	 */
	public static ChatGptComponent getInstance() {
		if (instance == null) {
			instance = new ChatGptComponent();
		}
		return instance;
	}

	private ChatGptComponent() {
		try {
			componentManager = ComponentManagerFactory.getComponentManager();
			componentManager.addComponent("componentName", this);
		} catch (ComponentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send failures are printed and swallowed, so callers get no signal that delivery failed.
	 */
	public void sendMessage(Message msg) {
		try {
			componentManager.sendPacket(this, msg);
		} catch (ComponentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getDescription() {
		return componentName;
	}

	@Override
	public String getName() {
		return componentName;
	}

	@Override
	public void initialize(JID arg0, ComponentManager arg1) throws ComponentException {
	}

	@Override
	public void processPacket(Packet arg0) {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void start() {
	}
}
