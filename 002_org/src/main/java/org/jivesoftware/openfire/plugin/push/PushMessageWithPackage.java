package org.jivesoftware.openfire.plugin.push;

import java.util.Map;

import org.jivesoftware.openfire.plugin.push.weapppush.WeAppPushUtil;

/**
 * Notices to apps of their own package (device types 201 to 206), sent through the push server, which
 * holds each package's channel settings.
 */
public class PushMessageWithPackage {

	public static void pushMessageWithPackage(String type, String packageName, String content, String token, String targetType, String targetId,
			String pushLink, String userName, String title) {
		// No key or secret is sent. packageName and deviceType let the push server find the
		// package's settings.
		Map<String, Object> data = WeAppPushUtil.notice("package", packageName, token, title, content, targetType, targetId, pushLink, userName);
		data.put("deviceType", type);
		WeAppPushUtil.getInstance().push(data);
	}
}
