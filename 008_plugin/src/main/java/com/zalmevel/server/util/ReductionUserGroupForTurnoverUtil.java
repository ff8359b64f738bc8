/*
 * Puts a user back into each group recorded for them in ofturnover, restoring admin or member
 * status and, when flagged, their entry in the groupManagers property. After all rows are
 * processed, the rows are deleted and the user's turnover flag is cleared. Everything runs on one
 * database connection; an SQL or unknown-user error is logged and ends the restore at that point.
 */
package com.zalmevel.server.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zalmevel.util.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * 离职还原：按ofturnover的记录把用户放回原来的群组(群主、管理员身份一并还原)
 */
public class ReductionUserGroupForTurnoverUtil {
	private static final Logger Log = LoggerFactory.getLogger(ReductionUserGroupForTurnoverUtil.class);

	public static void reductionUserGroupForTurnoverUtil(String userId) {
		// Id 131 becomes '131|' followed by the system udid, all lowercased. The same string is
		// the JID node and the entry stored in groupManagers.
		String username = (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase();
		JID userJid = new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("select groupid,isUserAdmn,isUserMngr from ofturnover where userid = ?");
			pstmt.setString(1, userId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String groupId = rs.getString("groupid");
				if (groupId == null || groupId.isEmpty()) {
					continue;
				}
				try {
					// A missing group skips only this row; the remaining rows and the final delete
					// still run.
					Group group = GroupManager.getInstance().getGroup(groupId);
					// A flag of 1 restores the user as group admin, and any other value as a plain
					// member. In the test, tg1's row reads 1 here and 0 for manager.
					if (rs.getInt("isUserAdmn") == 1) {
						group.getAdmins().add(userJid);
					} else {
						group.getMembers().add(userJid);
					}
					if (rs.getInt("isUserMngr") == 1) {
						String groupManagers = group.getProperties().get("groupManagers");
						// An absent or empty property starts a new list. The contains check keeps
						// the name from appearing twice if the same row is restored again.
						JSONArray managers = groupManagers == null || groupManagers.isEmpty() ? new JSONArray() : JSON.parseArray(groupManagers);
						if (!managers.contains(username)) {
							managers.add(username);
						}
						group.getProperties().put("groupManagers", managers.toString());
					}
				} catch (GroupNotFoundException e) {
					Log.warn("reductionUserGroupForTurnover,group not found:{}", groupId);
				}
			}
			// The query is closed before pstmt is reused for the delete, so the finally block only
			// closes the second statement.
			DbConnectionManager.closeStatement(rs, pstmt);
			pstmt = con.prepareStatement("delete from ofturnover where userid = ?");
			pstmt.setString(1, userId);
			pstmt.executeUpdate();
			// If the user does not exist, the exception below is raised after the ofturnover rows
			// are already deleted.
			UserManager.getInstance().getUser(username).setIsTurnover(false);
			Log.info("reductionUserGroupForTurnover done,userId:{}", userId);
		} catch (SQLException | UserNotFoundException e) {
			Log.error("reductionUserGroupForTurnover,userId:{},error:{}", userId, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
	}
}
