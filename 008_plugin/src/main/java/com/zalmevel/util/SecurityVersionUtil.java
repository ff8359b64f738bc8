/*
 * Returns the securityVersion system property, or an empty string when it is not set.
 */
package com.zalmevel.util;

import org.jivesoftware.util.JiveGlobals;

/**
 * 服务端安全补丁版本(系统属性securityVersion)
 */
public class SecurityVersionUtil {

	public static String getSecurityVersion() {
		return JiveGlobals.getProperty("securityVersion", "");
	}
}
