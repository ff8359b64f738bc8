package org.jivesoftware.openfire.plugin.push;

import java.util.Map;

import org.jivesoftware.openfire.plugin.push.weapppush.WeAppPushUtil;

/**
 * JPush notices to iOS apps (device types 101, 106), sent through the push server with the app's JPush
 * key and master secret.
 */
public class PushMessageToWeAPPJpushUtil {

	public static void pushMessageToIos(String type, String packageName, String token, String title, String content, String appKey,
			String masterSecret, String targetType, String targetId, String secretGroupType, String pushLink, String userName, boolean voip) {
		Map<String, Object> data = WeAppPushUtil.notice("jpush-ios", packageName, token, title, content, targetType, targetId, pushLink, userName);
		// These keys are added after notice, so the JPush key, master secret, secretGroupType and
		// voip travel in the same body.
		data.put("deviceType", type);
		data.put("appKey", appKey);
		data.put("masterSecret", masterSecret);
		data.put("secretGroupType", secretGroupType);
		data.put("voip", voip);
		WeAppPushUtil.getInstance().push(data);
	}
}
