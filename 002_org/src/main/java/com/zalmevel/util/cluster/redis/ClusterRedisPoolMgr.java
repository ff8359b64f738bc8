package com.zalmevel.util.cluster.redis;

import com.zalmevel.cache.redis.RedisPoolMgr;

/**
 * The Redis that every node of a cluster shares (push devices, push settings). This server keeps
 * it on its one Redis, so getInstance() is null exactly when RedisPoolMgr's is.
 */
public class ClusterRedisPoolMgr {

	private static final ClusterRedisPoolMgr instance = new ClusterRedisPoolMgr();

	public static ClusterRedisPoolMgr getInstance() {
		return RedisPoolMgr.getInstance() == null ? null : instance;
	}

	/**
	 * Reached only through getInstance(), which is null without RedisPoolMgr. The pool is fetched
	 * again on each call.
	 */
	public String get(String key) {
		return RedisPoolMgr.getInstance().get(key);
	}

	public String set(String key, String value, int expire) {
		return RedisPoolMgr.getInstance().set(key, value, expire);
	}

	public Long del(String key) {
		return RedisPoolMgr.getInstance().del(key);
	}
}
