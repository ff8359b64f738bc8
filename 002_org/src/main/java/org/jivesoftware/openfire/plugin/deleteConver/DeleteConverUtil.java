/*
 * Deletes each given user's conversation data in one pass. Every user id joins a single batched
 * SQL delete, and that user's Redis keys go at once inside the loop. The batch runs only after the
 * loop, so an SQL failure is logged while the Redis deletions already made remain.
 */
package org.jivesoftware.openfire.plugin.deleteConver;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes all recent conversations of users (the administrator's deleteConv): their rows of
 * social_IMRecentConver and their Redis conversation hashes and lists.
 */
public class DeleteConverUtil {

	private static final Logger Log = LoggerFactory.getLogger(DeleteConverUtil.class);

	public void deleteConver(String[] userIds) {
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("delete from social_IMRecentConver where userid = ?");
			for (String userId : userIds) {
				pstmt.setString(1, userId);
				pstmt.addBatch();
				if (redisPoolMgr != null) {
					// Members of the user's right and top sorted sets (range 0 to -1, all of them)
					// are deleted as keys, and the set drops duplicates between the two.
					Set<String> keys = new HashSet<>(redisPoolMgr.zrange("conversation:right:" + userId, 0, -1));
					keys.addAll(redisPoolMgr.zrange("conversation:top:" + userId, 0, -1));
					// Taken out of the set, so this key is neither deleted nor removed from
					// conversation:queue.
					keys.remove("conversation:itmes:-1");
					keys.add("conversation:right:" + userId);
					keys.add("conversation:top:" + userId);
					keys.add("conversation:direct:" + userId);
					redisPoolMgr.batchDel(keys);
					redisPoolMgr.batchZrem("conversation:queue", keys);
				}
			}
			pstmt.executeBatch();
		} catch (SQLException e) {
			Log.error("deleteConver, error:{}", e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
}
