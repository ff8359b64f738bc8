package org.jivesoftware.openfire.plugin.push;

import java.util.Map;

import org.jivesoftware.openfire.plugin.push.weapppush.WeAppPushUtil;
import org.jivesoftware.util.JiveGlobals;

/**
 * The Bingo JPush channel (device types 401, 402). It is used when the property isUseBingoJpush is
 * true. Its notices go through the push server.
 */
public class PushMessageForBingoJpush {

	private static final PushMessageForBingoJpush instance = new PushMessageForBingoJpush();

	public static PushMessageForBingoJpush getInstance() {
		return instance;
	}

	public boolean isUseBingoJpush() {
		// Read on every call, so a changed property takes effect at once. Unset means false.
		return JiveGlobals.getBooleanProperty("isUseBingoJpush", false);
	}

	public static void pushMessageForBingoJPush(String content, String token, String deviceType) {
		// No package, title or target is given. Only the token, the content and deviceType reach
		// the push server.
		Map<String, Object> data = WeAppPushUtil.notice("bingo-jpush", null, token, null, content, null, null, null, null);
		data.put("deviceType", deviceType);
		WeAppPushUtil.getInstance().push(data);
	}
}
