package com.zalmevel.util.subtable.historymsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where a history message is kept, and the changes the WeiSou search index must follow.
 */
public class MsgIndexUpdateUtil {

	private static final Logger Log = LoggerFactory.getLogger(MsgIndexUpdateUtil.class);

	/**
	 * The history table holding the message: HistoryMsg, or with subtable.historyMsg on the month
	 * table of its send time (read from HistoryMsgRecently).
	 */
	public static String getTableNameByMsgId(String msgId) {
		// Read on every call, so switching subtable.historyMsg applies to the next lookup.
		if (!JiveGlobals.getBooleanProperty("subtable.historyMsg", false)) {
			return "HistoryMsg";
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("select dateTime from HistoryMsgRecently where msgid = ?");
			pstmt.setString(1, msgId);
			rs = pstmt.executeQuery();
			// A message with no row here, or with no dateTime, is looked for in HistoryMsg even
			// with month tables on.
			if (rs.next() && rs.getString(1) != null) {
				// May create the month table while resolving its name.
				return CreateHistoryMsgTableUtil.getTableName(rs.getString(1));
			}
		} catch (Exception e) {
			Log.error("getTableNameByMsgId, msgId:{}, error:{}", msgId, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return "HistoryMsg";
	}

	/**
	 * Tells the search index of a change: op "1" a message changed, "7" a user's messages were
	 * deleted, "8" all messages were deleted, "9" a message was deleted. The search service's
	 * client (MegSearch) takes no index updates here, so the change is logged for it.
	 */
	public void updateMsgIndex(String op, String tableName, String id) {
		// Only logs; nothing else follows from a call.
		Log.info("updateMsgIndex, op:{}, table:{}, id:{}", op, tableName, id);
	}
}
