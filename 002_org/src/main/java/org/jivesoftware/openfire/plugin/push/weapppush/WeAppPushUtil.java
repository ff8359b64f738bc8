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
 * its "flag" names the request (0: access token, 1: replacement words). The access token is kept
 * until the "expiresIn" seconds of the answer have passed.
 */
public class WeAppPushUtil {

	private static final Logger Log = LoggerFactory.getLogger(WeAppPushUtil.class);

	public static String pushUrl = JiveGlobals.getProperty("pushServerUrl", "");

	private static final WeAppPushUtil instance = new WeAppPushUtil();

	private String accessToken;

	private long expiresAt;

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
		if (accessToken != null && System.currentTimeMillis() < expiresAt) {
			return accessToken;
		}
		Map<String, Object> data = new HashMap<>();
		data.put("flag", 0);
		data.put("cid", ServerInfo.SYSTEM_CID);
		data.put("udid", ServerInfo.SYSTEM_UDID);
		try {
			JSONObject result = JSON.parseObject(httpPost(pushUrl, JSON.toJSONString(data), 5 * 1000, 5 * 1000, "application/json"));
			JSONObject token = result == null ? null : result.getJSONObject("data");
			if (token == null || token.getString("access_token") == null) {
				Log.error("getAccess_Token, no token in :{}", result);
				return null;
			}
			accessToken = token.getString("access_token");
			expiresAt = System.currentTimeMillis() + token.getLongValue("expiresIn") * 1000;
			return accessToken;
		} catch (Exception e) {
			Log.error("getAccess_Token error:{}", e.getMessage());
			return null;
		}
	}

	public static String httpPost(String url, String data, int connectTimeout, int readTimeout, String contentType) throws IOException {
		return TaibaoPushUtil.httpPost(url, data, connectTimeout, readTimeout, contentType);
	}
}
