/*
 * Maps a message's send time to its monthly history table and creates that table from HistoryMsg's
 * layout the first time the name is asked for in this JVM; a shared set of names remembered after
 * success lets later calls skip the database.
 */
package com.zalmevel.util.subtable.historymsg;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With subtable.historyMsg on, history is kept in one table a month, HistoryMsg<yyyyMM>, made like
 * HistoryMsg when first needed.
 */
public class CreateHistoryMsgTableUtil {

	private static final Logger Log = LoggerFactory.getLogger(CreateHistoryMsgTableUtil.class);

	private static final Set<String> created = ConcurrentHashMap.newKeySet();

	/** The table of a send time "yyyy-MM-dd HH:mm:ss.SSS". */
	public static String getTableName(String sendTime) {
		// Takes characters 0-3 and 5-6, so "yyyy-MM-dd ..." becomes "HistoryMsgyyyyMM"; a null or
		// shorter string throws here.
		String tableName = "HistoryMsg" + sendTime.substring(0, 4) + sendTime.substring(5, 7);
		if (!created.contains(tableName)) {
			// Checked again under the lock so concurrent callers for a new month issue one CREATE;
			// IF NOT EXISTS covers tables left by earlier runs.
			synchronized (created) {
				if (!created.contains(tableName)) {
					Connection con = null;
					Statement stmt = null;
					try {
						con = DbConnectionManager.getConnection();
						stmt = con.createStatement();
						stmt.execute("CREATE TABLE IF NOT EXISTS " + tableName + " LIKE HistoryMsg");
						created.add(tableName);
					} catch (Exception e) {
						// The name is still returned when creation failed, and it stays out of the
						// set, so the next call tries again.
						Log.error("getTableName, create {} error:{}", tableName, e.getMessage());
					} finally {
						DbConnectionManager.closeStatement(stmt);
						DbConnectionManager.closeConnection(con);
					}
				}
			}
		}
		return tableName;
	}
}
