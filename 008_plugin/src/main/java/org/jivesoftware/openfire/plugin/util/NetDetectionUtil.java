/*
 * Opens an HTTP connection to a URL with five-second connect and read timeouts and returns the
 * response status code.
 */
package org.jivesoftware.openfire.plugin.util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络检测
 */
public class NetDetectionUtil {
	private static final Logger Log = LoggerFactory.getLogger(NetDetectionUtil.class);

	/**
	 * 访问地址，返回http状态码；连不上返回500
	 */
	public static int testUrl(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			return connection.getResponseCode();
		} catch (Exception e) {
			Log.error("testUrl:{},error:{}", url, e.getMessage());
			// Any failure, including a malformed URL or a refused connection, maps to 500, so
			// callers cannot tell it from a real 500 response.
			return 500;
		}
	}
}
