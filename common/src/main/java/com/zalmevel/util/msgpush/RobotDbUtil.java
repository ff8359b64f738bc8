package com.zalmevel.util.msgpush;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The robots of the server (table ofRobot, one row per robot id) and the user ids that the status
 * queries report online because of them: userIdList holds every robot's user id, onLineUserIdList
 * those of the robots that a service answers for (a callback URL is set). InterfacePropUtil.getUserList()
 * fills both lists; null until then.
 */
public class RobotDbUtil {

	private static final Logger Log = LoggerFactory.getLogger(RobotDbUtil.class);

	/**
	 * InterfacePropUtil replaces the list whole; volatile makes the new one visible to other
	 * threads at once.
	 */
	public static volatile List<String> userIdList;

	public static volatile List<String> onLineUserIdList;

	/** Writes the robot of this id (a new row when there is none) and reloads the lists; false on failure. */
	public static boolean updateRobot(String id, String userId, String userType, String isCallbackForGroup,
			String callbackUrl, String token, String secret, String msgType, String createChat) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("update ofRobot set userId=?, user_type=?, iscallbackforgroup=?, callback_url=?,"
					+ " token=?, secret=?, msg_type=?, create_chat=? where id=?");
			// The order fits the placeholders of both statements, with id last, so one array fills
			// either.
			String[] values = { userId, userType, isCallbackForGroup, callbackUrl, token, secret, msgType, createChat, id };
			for (int i = 0; i < values.length; i++) {
				pstmt.setString(i + 1, values[i]);
			}
			// No row updated means there is no robot with this id yet, so it is inserted.
			if (pstmt.executeUpdate() == 0) {
				// The update statement is closed before pstmt is reused, because finally closes
				// only the last one.
				DbConnectionManager.closeStatement(pstmt);
				pstmt = con.prepareStatement("insert into ofRobot (userId, user_type, iscallbackforgroup, callback_url,"
						+ " token, secret, msg_type, create_chat, id) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
				for (int i = 0; i < values.length; i++) {
					pstmt.setString(i + 1, values[i]);
				}
				pstmt.executeUpdate();
			}
		} catch (Exception e) {
			Log.error("updateRobot failed, id:{}, error:{}", id, e.getMessage());
			return false;
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
		// Reloads only after a successful write. A failed reload is only logged, and the method
		// still returns true.
		InterfacePropUtil.getUserList();
		return true;
	}
}
