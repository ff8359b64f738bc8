/*
 * Closes the sessions of one local user, or only the session whose resource equals the given
 * client type. The username is built from the id plus this server's udid, lowercased.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.util.ServerInfo;

import java.util.ArrayList;

import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.session.ClientSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 踢人下线：关闭用户(id|udid)的会话
 */
public class KillUserOfflineUtil {
	private static final Logger Log = LoggerFactory.getLogger(KillUserOfflineUtil.class);

	/**
	 * @param clientType 只关闭该资源(pc/mobile)的会话，为空时关闭全部
	 */
	public static void killUserOffline(String userId, String clientType) {
		String username = (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase();
		// Iterating a copy means closing sessions during the loop never touches the collection
		// being iterated.
		for (ClientSession session : new ArrayList<ClientSession>(SessionManager.getInstance().getSessions(username))) {
			// The resource comparison is case-sensitive: "mobile" closes the /mobile session and
			// leaves /pc open.
			if (clientType == null || clientType.isEmpty() || clientType.equals(session.getAddress().getResource())) {
				session.close();
				Log.info("killUserOffline,session:{}", session.getAddress());
			}
		}
	}
}
