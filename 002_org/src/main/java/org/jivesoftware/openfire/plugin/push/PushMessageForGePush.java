package org.jivesoftware.openfire.plugin.push;

import org.jivesoftware.util.JiveGlobals;

/**
 * The Getui push channel (device types 301, 302). It is used when the property isUseIGtPush is
 * true.
 */
public class PushMessageForGePush {

	private static final PushMessageForGePush instance = new PushMessageForGePush();

	public static PushMessageForGePush getInstance() {
		return instance;
	}

	public boolean isUseIGtPush() {
		return JiveGlobals.getBooleanProperty("isUseIGtPush", false);
	}
}
