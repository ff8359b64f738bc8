package com.zalmevel.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * What decides who sees a group's membership notices: whether the group is active (its last message,
 * social_IMConversation.lasttime, lies within groupJudgeActiveDay days; while that property is unset or
 * not above 0 every group counts as active), and the user ids of its owner and managers.
 */
public class GroupNoticeUtil {

	private static final Logger Log = LoggerFactory.getLogger(GroupNoticeUtil.class);

	public static boolean checkGroupJudgtActiveDay(String groupId) {
		int days = JiveGlobals.getIntProperty("groupJudgeActiveDay", 0);
		if (days <= 0) {
			return true;
		}
		try (Connection con = DbConnectionManager.getConnection();
			 PreparedStatement pstmt = con.prepareStatement("select max(lasttime) from social_IMConversation where targetid = ? and targettype = 1")) {
			pstmt.setString(1, groupId);
			try (ResultSet rs = pstmt.executeQuery()) {
				// lasttime is compared as epoch milliseconds. With 7 days, the group is active
				// when its last message is at or after now minus 604,800,000 ms. With no
				// conversation row, max is NULL, which reads as 0, so the group counts as
				// inactive.
				return rs.next() && rs.getLong(1) >= System.currentTimeMillis() - days * 86400000L;
			}
		} catch (Exception e) {
			Log.error("checkGroupJudgtActiveDay,groupId:{},error:{}", groupId, e.getMessage());
			// A failed query counts the group as active.
			return true;
		}
	}

	/** The ids (user names up to the '|') of the group's admins and managers, comma-separated. */
	public static String getAdminAndManagerIds(String groupId) {
		// Keeps first-seen order and drops an id listed as both admin and manager.
		Set<String> ids = new LinkedHashSet<>();
		try {
			Group group = GroupManager.getInstance().getGroup(groupId);
			for (JID admin : group.getAdmins()) {
				ids.add(toId(admin.getNode()));
			}
			String managers = group.getProperties().get("groupManagers");
			if (managers != null) {
				// Brackets, quotes and all whitespace are stripped before splitting, so ["a|x",
				// "b"] yields a and b after toId.
				for (String manager : managers.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
					if (!manager.isEmpty()) {
						ids.add(toId(manager));
					}
				}
			}
		} catch (Exception e) {
			// Ids gathered before the error are still returned. An unknown group gives an empty
			// result.
			Log.error("getAdminAndManagerIds,groupId:{},error:{}", groupId, e.getMessage());
		}
		return String.join(",", ids);
	}

	private static String toId(String node) {
		int i = node.indexOf('|');
		// i > 0, so a node that starts with '|' or has none is kept whole.
		return i > 0 ? node.substring(0, i) : node;
	}
}
