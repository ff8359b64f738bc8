/*
 * Deletes one Redis key by name and logs it; when no Redis pool manager is available, nothing is
 * deleted or logged.
 */
package com.zalmevel.server.util;

import com.zalmevel.cache.redis.RedisPoolMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除redis中的key
 */
public class ClearRedisKeyUtil {
	private static final Logger Log = LoggerFactory.getLogger(ClearRedisKeyUtil.class);

	public static void clearRedisKey(String key) {
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		if (redisPoolMgr != null) {
			redisPoolMgr.del(key);
			Log.info("clearRedisKey,key:{}", key);
		}
	}
}
