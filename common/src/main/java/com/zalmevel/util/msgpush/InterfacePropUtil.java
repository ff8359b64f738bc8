/*
 * Reads every row of ofRobot on each call and publishes both of RobotDbUtil's lists as new objects
 * only after the whole result set is read, so an exception part-way through leaves the previous
 * lists in place.
 */
package com.zalmevel.util.msgpush;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the user ids of the robots (table ofRobot) into RobotDbUtil's lists.
 */
public class InterfacePropUtil {

	private static final Logger Log = LoggerFactory.getLogger(InterfacePropUtil.class);

	/** Fills RobotDbUtil.userIdList and onLineUserIdList from ofRobot; returns userIdList. */
	public static List<String> getUserList() {
		List<String> userIds = new ArrayList<String>();
		List<String> onLineUserIds = new ArrayList<String>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("select userId, callback_url from ofRobot");
			rs = pstmt.executeQuery();
			while (rs.next()) {
				userIds.add(rs.getString(1));
				String callbackUrl = rs.getString(2);
				// A callback URL that is null or only whitespace keeps the robot out of the online
				// list.
				if (callbackUrl != null && !callbackUrl.trim().isEmpty()) {
					onLineUserIds.add(rs.getString(1));
				}
			}
			RobotDbUtil.userIdList = userIds;
			RobotDbUtil.onLineUserIdList = onLineUserIds;
		} catch (Exception e) {
			Log.error("getUserList failed: {}", e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		// Returns the shared field rather than the local list, so after a failure this is the
		// earlier list, or null if none was ever loaded.
		return RobotDbUtil.userIdList;
	}
}
