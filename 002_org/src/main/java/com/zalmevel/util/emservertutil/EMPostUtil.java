package com.zalmevel.util.emservertutil;

import java.io.IOException;

import org.jivesoftware.openfire.plugin.push.TaibaoPushUtil;

/**
 * Posts to the EM server (property emServerUrl); the POST itself is TaibaoPushUtil's.
 */
public class EMPostUtil {

	public static String httpPost(String url, String data, int connectTimeout, int readTimeout, String contentType) throws IOException {
		// The IOException of a failed post reaches the caller; nothing is caught or retried.
		return TaibaoPushUtil.httpPost(url, data, connectTimeout, readTimeout, contentType);
	}
}
