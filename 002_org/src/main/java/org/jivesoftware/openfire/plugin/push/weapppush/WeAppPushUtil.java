package org.jivesoftware.openfire.plugin.push.weapppush;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.ServerInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.openfire.plugin.push.TaibaoPushUtil;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the push server (property pushServerUrl). Every request is a JSON POST to that address;
 * its "flag" names the request (0: access token, 1: replacement words, 2: a push). The access token is
 * kept until the "expiresIn" seconds of the answer have passed, or the address changes. A push names the vendor channel that
 * the push server hands it to (jpush, huawei, xiaomi, apns, firebase, vivo, oppo and the like), the
 * device token and the notice (title, content); the conversation it opens (targetType, targetId) and
 * push_link ride along.
 */
public class WeAppPushUtil {

	private static final Logger Log = LoggerFactory.getLogger(WeAppPushUtil.class);

	/**
	 * Read at class load and again on each getAccess_Token. push posts to the value that call
	 * left, so the token and the push use one address.
	 */
	public static String pushUrl = JiveGlobals.getProperty("pushServerUrl", "");

	private static final WeAppPushUtil instance = new WeAppPushUtil();

	/**
	 * accessToken, expiresAt and tokenUrl are read and written only inside the synchronized
	 * getAccess_Token.
	 */
	private String accessToken;

	private long expiresAt;

	private String tokenUrl;

	public static WeAppPushUtil getInstance() {
		return instance;
	}

	/** The push server's access token; null when no push server is set or it gives none. */
	public synchronized String getAccess_Token() {
		pushUrl = JiveGlobals.getProperty("pushServerUrl", "");
		if (pushUrl.isEmpty()) {
			Log.warn("getAccess_Token, pushServerUrl is not set.");
			return null;
		}
		// The cached token is reused only while it is unexpired and came from the current address.
		if (accessToken != null && System.currentTimeMillis() < expiresAt && pushUrl.equals(tokenUrl)) {
			return accessToken;
		}
		Map<String, Object> data = new HashMap<>();
		data.put("flag", 0);
		data.put("cid", ServerInfo.SYSTEM_CID);
		data.put("udid", ServerInfo.SYSTEM_UDID);
		try {
			// The timeouts are 5,000 each. A null answer parses to null, and a non-JSON answer
			// throws into the catch; both give null.
			JSONObject result = JSON.parseObject(httpPost(pushUrl, JSON.toJSONString(data), 5 * 1000, 5 * 1000, "application/json"));
			JSONObject token = result == null ? null : result.getJSONObject("data");
			if (token == null || token.getString("access_token") == null) {
				Log.error("getAccess_Token, no token in :{}", result);
				return null;
			}
			accessToken = token.getString("access_token");
			tokenUrl = pushUrl;
			// expiresIn is in seconds, so 7200 gives 7,200,000 ms. A missing expiresIn reads as 0,
			// so the next call fetches a new token.
			expiresAt = System.currentTimeMillis() + token.getLongValue("expiresIn") * 1000;
			return accessToken;
		} catch (Exception e) {
			Log.error("getAccess_Token error:{}", e.getMessage());
			return null;
		}
	}

	public void pushMessageToJPushAndroid(String packageName, String token, String title, String content, String targetType,
			String targetId, String pushLink, String appKey, String masterSecret, String userName) {
		Map<String, Object> data = notice("jpush", packageName, token, title, content, targetType, targetId, pushLink, userName);
		data.put("appKey", appKey);
		data.put("masterSecret", masterSecret);
		push(data);
	}

	public void pushMessageToHuawei(String packageName, String token, String targetType, String targetId, String pushLink, String title,
			String content, String activity, String userName) {
		Map<String, Object> data = notice("huawei", packageName, token, title, content, targetType, targetId, pushLink, userName);
		// activity goes only to the huawei channel.
		data.put("activity", activity);
		push(data);
	}

	public void pushMessageToXiaoMi(String packageName, String token, String targetType, String targetId, String pushLink, String title,
			String content, String userName) {
		push(notice("xiaomi", packageName, token, title, content, targetType, targetId, pushLink, userName));
	}

	public void pushMessageToViVo(String packageName, String token, String targetType, String targetId, String pushLink, String title,
			String content, String userName) {
		push(notice("vivo", packageName, token, title, content, targetType, targetId, pushLink, userName));
	}

	public void pushMessageToOppo(String packageName, String token, String targetType, String targetId, String pushLink, String title,
			String content, String userName) {
		push(notice("oppo", packageName, token, title, content, targetType, targetId, pushLink, userName));
	}

	/** An APNs notice with the app icon's badge and sound; secretGroupType, voip and the certificate type ride along. */
	public void pushMessageToApns(String packageName, String token, String targetType, String targetId, String pushLink, String title,
			String content, int badge, String secretGroupType, String sound, boolean voip, String certType, String userName) {
		Map<String, Object> data = notice("apns", packageName, token, title, content, targetType, targetId, pushLink, userName);
		data.put("badge", badge);
		data.put("secretGroupType", secretGroupType);
		data.put("sound", sound);
		data.put("voip", voip);
		data.put("certType", certType);
		push(data);
	}

	/**
	 * Unlike the other methods, title and content come before token. targetType and push_link are
	 * sent as null.
	 */
	public void pushMessageToFireBase(String packageName, String title, String content, String token, String userName, String targetId) {
		push(notice("firebase", packageName, token, title, content, null, targetId, null, userName));
	}

	/** The fields every push carries. */
	public static Map<String, Object> notice(String channel, String packageName, String token, String title, String content, String targetType,
			String targetId, String pushLink, String userName) {
		// Every key is put, even when null. push_link is the one snake-case key.
		Map<String, Object> data = new HashMap<>();
		data.put("channel", channel);
		data.put("packageName", packageName);
		data.put("token", token);
		data.put("title", title);
		data.put("content", content);
		data.put("targetType", targetType);
		data.put("targetId", targetId);
		data.put("push_link", pushLink);
		data.put("userName", userName);
		return data;
	}

	/** Posts a push to the push server; a refusal or failure is logged. */
	public void push(Map<String, Object> data) {
		// Without a token the push is dropped. It is not queued or retried.
		String accessToken = getAccess_Token();
		if (accessToken == null) {
			Log.error("push not sent, no access token, channel:{}, token:{}", data.get("channel"), data.get("token"));
			return;
		}
		// Set after the caller's fields, these overwrite any key of the same name. data is changed
		// in place.
		data.put("flag", 2);
		data.put("access_token", accessToken);
		data.put("cid", ServerInfo.SYSTEM_CID);
		data.put("udid", ServerInfo.SYSTEM_UDID);
		try {
			// fastjson drops null map values, so unset fields are absent from the body, not null.
			String result = httpPost(pushUrl, JSON.toJSONString(data), 5 * 1000, 5 * 1000, "application/json");
			// The answer is only logged and never checked, so a refusal shows only in the log.
			Log.info("push, channel:{}, token:{}, result:{}", data.get("channel"), data.get("token"), result);
		} catch (IOException e) {
			Log.error("push failed, channel:{}, token:{}, error:{}", data.get("channel"), data.get("token"), e.getMessage());
		}
	}

	public static String httpPost(String url, String data, int connectTimeout, int readTimeout, String contentType) throws IOException {
		return TaibaoPushUtil.httpPost(url, data, connectTimeout, readTimeout, contentType);
	}
}
