package org.jivesoftware.openfire.plugin.push;

import java.util.Map;

import org.jivesoftware.openfire.plugin.push.weapppush.WeAppPushUtil;
import org.jivesoftware.util.JiveGlobals;

/**
 * The Getui push channel (device types 301, 302). It is used when the property isUseIGtPush is
 * true. Its notices go through the push server.
 */
public class PushMessageForGePush {

	private static final PushMessageForGePush instance = new PushMessageForGePush();

	public static PushMessageForGePush getInstance() {
		return instance;
	}

	public boolean isUseIGtPush() {
		// Read on every call, so a changed property takes effect at once. Unset means false.
		return JiveGlobals.getBooleanProperty("isUseIGtPush", false);
	}

	public static void pushMessageToGePush(String content, String token, String deviceType) {
		// No package, title or target is given. Only the token, the content and deviceType go out.
		Map<String, Object> data = WeAppPushUtil.notice("getui", null, token, null, content, null, null, null, null);
		data.put("deviceType", deviceType);
		WeAppPushUtil.getInstance().push(data);
	}
}
