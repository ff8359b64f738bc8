/*
 * Both getters read the server properties again on every call through one shared instance, so a
 * changed setting shows at the next call.
 */
package com.zalmevel.util;

import org.jivesoftware.util.JiveGlobals;

/**
 * Settings of the WeiSou full-text search service: weisou.enable (false), weisou.ip, weisou.port.
 */
public class WeiSouPropertiesUtil {

	private static final WeiSouPropertiesUtil instance = new WeiSouPropertiesUtil();

	public static WeiSouPropertiesUtil getInstance() {
		return instance;
	}

	public boolean isWeiSouEnable() {
		return JiveGlobals.getBooleanProperty("weisou.enable", false);
	}

	public String getWeiSouIp() {
		return JiveGlobals.getProperty("weisou.ip", "127.0.0.1");
	}

	/**
	 * Unset gives an empty string, while an unset ip falls back to 127.0.0.1.
	 */
	public String getWeiSouPort() {
		return JiveGlobals.getProperty("weisou.port", "");
	}
}
