package org.jivesoftware.openfire.plugin.util.deleteHistorMsg;

import javax.servlet.http.HttpServletRequest;

/**
 * The address a request came from: the first address of X-Forwarded-For or X-Real-IP when a
 * proxy set one, else the remote address.
 */
public class GetRequestAddress {

	public static String getIpAdrress(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
			int comma = ip.indexOf(',');
			return comma < 0 ? ip.trim() : ip.substring(0, comma).trim();
		}
		ip = request.getHeader("X-Real-IP");
		if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}
		return request.getRemoteAddr();
	}
}
