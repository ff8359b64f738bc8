package org.jivesoftware.openfire.plugin.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;

/**
 * Lets users who have just joined a group see its latest messages: the last count group messages
 * (HistoryMsg, targetType '2') that the group's admin (else the operator) may see are given to each
 * joined user as rows of Social_historyMsgRight.
 */
public class SeeHistoryMsgUtil {

	/**
	 * @param users joined user names; only those mapped to true were added to the group
	 */
	public static void seeHistoryMsg(int count, String groupId, String groupAdmin, String operator, Map<String, Boolean> users) throws SQLException {
		// Nothing is done for a count of 0 or less, or when no users are given.
		if (count <= 0 || users == null || users.isEmpty()) {
			return;
		}
		// Messages are chosen by what the admin, or else the operator, may see. User ids drop
		// their "|..." suffix, as in getUserId.
		String viewer = getUserId(groupAdmin != null ? groupAdmin : operator);
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("select a.msgid,a.dateTime from HistoryMsg a join Social_historyMsgRight b on a.msgid = b.msgId"
					+ " where a.GroupId = ? and a.targetType = '2' and b.userId = ? order by a.id desc");
			// With "order by a.id desc", this limit keeps the newest count messages: a count of 10
			// gives the 10 latest.
			pstmt.setMaxRows(count);
			pstmt.setString(1, groupId);
			pstmt.setString(2, viewer);
			rs = pstmt.executeQuery();
			List<String[]> msgs = new ArrayList<String[]>();
			while (rs.next()) {
				msgs.add(new String[] { rs.getString(1), rs.getString(2) });
			}
			// The select's statement and result set are closed before pstmt is reused, because
			// finally closes only the last statement.
			DbConnectionManager.closeStatement(rs, pstmt);
			pstmt = con.prepareStatement("insert into Social_historyMsgRight (userId,msgId,isdel,datetime) values (?,?,0,?)");
			for (Map.Entry<String, Boolean> user : users.entrySet()) {
				// Users mapped to false or null were not added to the group and get nothing.
				if (!Boolean.TRUE.equals(user.getValue())) {
					continue;
				}
				for (String[] msg : msgs) {
					pstmt.setString(1, getUserId(user.getKey()));
					pstmt.setString(2, msg[0]);
					pstmt.setString(3, msg[1]);
					pstmt.addBatch();
				}
			}
			// With no messages or no added users, the batch is empty.
			pstmt.executeBatch();
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
	}

	private static String getUserId(String username) {
		int i = username == null ? -1 : username.indexOf('|');
		return i > 0 ? username.substring(0, i) : username;
	}
}
