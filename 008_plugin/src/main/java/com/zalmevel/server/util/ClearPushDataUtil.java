/*
 * Sets every push device token in the database to '-1', then removes the cached push devices. It
 * clears Redis when a pool manager is available and the local Push Device Cache otherwise.
 */
package com.zalmevel.server.util;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.cache.CacheFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 清除全部用户的推送设备(与注销相同：token置为-1，删除推送设备缓存)
 */
public class ClearPushDataUtil {
	private static final Logger Log = LoggerFactory.getLogger(ClearPushDataUtil.class);

	public static void clearPushData() {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			// With no WHERE clause, every row of OFPUSHDEVICE is updated.
			pstmt = con.prepareStatement("update OFPUSHDEVICE set token = '-1'");
			pstmt.executeUpdate();
		} catch (SQLException e) {
			// A database failure is only logged, and the cache step below still runs.
			Log.error("clearPushData,error:{}", e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		if (redisPoolMgr != null) {
			// Every key matching push_device:* is gathered and deleted in one batch, for example
			// push_device:servertest.
			redisPoolMgr.batchDel(redisPoolMgr.Keys("push_device:*"));
		} else {
			CacheFactory.createCache("Push Device Cache").clear();
		}
		Log.info("clearPushData done");
	}
}
