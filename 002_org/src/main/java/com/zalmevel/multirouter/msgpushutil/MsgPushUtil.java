/*
 * Stores and reads a user's mobile push setting as up to three ofUserProp rows keyed by username
 * and the names in NAMES. It then decides from that setting whether push is muted right now.
 * msgPushSetting rewrites all three rows together, getMsgPushSetting reads them back into a
 * MsgPushBean, and checkUserPush adds the current local time to that read. Database errors are
 * logged and swallowed, so a failed read looks the same as having no setting.
 */
package com.zalmevel.multirouter.msgpushutil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A user's mobile push setting, kept as user properties (ofUserProp) msgPushStatus,
 * msgPushStartTime and msgPushEndTime of the user's node.
 */
public class MsgPushUtil {

	private static final Logger Log = LoggerFactory.getLogger(MsgPushUtil.class);

	/**
	 * Order matters: index 0 is the status, 1 the start and 2 the end, matching the values array
	 * in msgPushSetting and the branches in getMsgPushSetting.
	 */
	private static final String[] NAMES = { "msgPushStatus", "msgPushStartTime", "msgPushEndTime" };

	public void msgPushSetting(String node, String pushStatus, String startTime, String endTime) {
		String[] values = { pushStatus, startTime, endTime };
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			// All three old rows are removed first, so a value passed as null or empty ends up
			// absent rather than left over from an earlier setting.
			pstmt = con.prepareStatement("DELETE FROM ofUserProp WHERE username = ? AND name IN (?, ?, ?)");
			pstmt.setString(1, node);
			for (int i = 0; i < NAMES.length; i++) {
				pstmt.setString(i + 2, NAMES[i]);
			}
			pstmt.executeUpdate();
			DbConnectionManager.closeStatement(pstmt);
			pstmt = con.prepareStatement("INSERT INTO ofUserProp (username, name, propValue) VALUES (?, ?, ?)");
			for (int i = 0; i < NAMES.length; i++) {
				// Only non-empty values get a row; status "1" with empty times stores one row,
				// which checkUserPush reads as muted all day.
				if (values[i] != null && !values[i].isEmpty()) {
					pstmt.setString(1, node);
					pstmt.setString(2, NAMES[i]);
					pstmt.setString(3, values[i]);
					pstmt.addBatch();
				}
			}
			pstmt.executeBatch();
		} catch (SQLException e) {
			Log.error("msgPushSetting, node:{}, error:{}", node, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	/** The user's setting, or null when the user has none. */
	public MsgPushBean getMsgPushSetting(String node) {
		MsgPushBean bean = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT name, propValue FROM ofUserProp WHERE username = ? AND name IN (?, ?, ?)");
			pstmt.setString(1, node);
			for (int i = 0; i < NAMES.length; i++) {
				pstmt.setString(i + 2, NAMES[i]);
			}
			rs = pstmt.executeQuery();
			// No matching row leaves bean null; any row creates it, and a field whose row is
			// absent stays null.
			while (rs.next()) {
				if (bean == null) {
					bean = new MsgPushBean();
				}
				if (NAMES[0].equals(rs.getString(1))) {
					bean.setPushStatus(rs.getString(2));
				} else if (NAMES[1].equals(rs.getString(1))) {
					bean.setStartTime(rs.getString(2));
				} else {
					bean.setEndTime(rs.getString(2));
				}
			}
		} catch (SQLException e) {
			Log.error("getMsgPushSetting, node:{}, error:{}", node, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return bean;
	}

	/**
	 * True when the user turned mobile push off (pushStatus "1"): always, or, when a window is
	 * set, only between startTime and endTime (HH:mm, a window may pass midnight).
	 */
	public boolean checkUserPush(String username) {
		// Rows are read under the lower-cased name, so msgPushSetting must have been given the
		// node in lower case for it to be found.
		MsgPushBean bean = getMsgPushSetting(username.toLowerCase());
		if (bean == null || !"1".equals(bean.getPushStatus())) {
			return false;
		}
		String start = bean.getStartTime();
		String end = bean.getEndTime();
		if (start == null || start.isEmpty() || end == null || end.isEmpty()) {
			return true;
		}
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		// Zero-padded "HH:mm" strings sort in time order, so string comparison works and both
		// bounds are inclusive. Example: start "22:00", end "07:00" gives start > end, a window
		// across midnight; now "23:30" or "06:00" is muted, "12:00" is not.
		if (start.compareTo(end) <= 0) {
			return now.compareTo(start) >= 0 && now.compareTo(end) <= 0;
		}
		return now.compareTo(start) >= 0 || now.compareTo(end) <= 0;
	}
}
