/*
 * Thread that marks each listed user's recent conversations as deleted in the database. It then
 * removes that user's right and top conversation keys from Redis and logs when done.
 */
package com.zalmevel.server.util;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除用户的最近会话(isdel置为1，并删除其redis会话索引)
 */
public class ClearConverThreadUtil extends Thread {
	private static final Logger Log = LoggerFactory.getLogger(ClearConverThreadUtil.class);

	private final List<String> users;

	public ClearConverThreadUtil(List<String> users) {
		this.users = users;
	}

	@Override
	public void run() {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("update social_IMRecentConver set isdel = 1 where userid = ?");
			// One prepared statement is reused, and only the user id is rebound on each round. A
			// failure for any user ends the loop, so the users after it keep isdel unchanged.
			for (String userId : users) {
				pstmt.setString(1, userId);
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			Log.error("clearConver,users:{},error:{}", users, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
		// Runs after the database block whatever its outcome, so the Redis keys are removed for
		// every user even when the update failed. The whole step is skipped when no Redis pool
		// instance exists.
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		if (redisPoolMgr != null) {
			for (String userId : users) {
				redisPoolMgr.del("conversation:right:" + userId);
				redisPoolMgr.del("conversation:top:" + userId);
			}
		}
		Log.info("clearConver done,users:{}", users);
	}
}
