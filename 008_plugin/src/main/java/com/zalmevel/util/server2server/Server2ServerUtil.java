/*
 * Splits a username of the form id|udid after its first bar. It tells whether the udid is this
 * server's and finds the configured URL for another udid.
 */
package com.zalmevel.util.server2server;

import com.zalmevel.util.ServerInfo;

import org.jivesoftware.util.JiveGlobals;

/**
 * 跨服务器用户：用户名(id|udid)的udid不是本服务器的，即属于另一台服务器
 */
public class Server2ServerUtil {

	public static boolean isUserCurrent(String username) {
		int i = username.indexOf("|");
		return i < 0 || username.substring(i + 1).equalsIgnoreCase(ServerInfo.SYSTEM_UDID);
	}

	/**
	 * 另一台服务器的地址(系统属性server2server.url.<udid>)，未设置时为null
	 */
	public static String getServerUrl(String username) {
		// With no bar, indexOf gives -1, so substring(0) uses the whole name as the udid part.
		return JiveGlobals.getProperty("server2server.url." + username.substring(username.indexOf("|") + 1));
	}
}
