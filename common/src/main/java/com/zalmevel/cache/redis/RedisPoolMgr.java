/*
 * Builds one Jedis connection pool from the file settings on first use and wraps single Redis
 * commands on strings, hashes and sorted sets. Every method borrows a Jedis from the pool in a
 * try-with-resources block, and closing it hands the connection back. Batch methods queue their
 * commands on one Pipeline and call sync once, so all of them cost a single round trip. Where a
 * lifetime is set with a separate EXPIRE, that is a second command after the write, not an atomic
 * step.
 */
package com.zalmevel.cache.redis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * The server's Redis connection pool. getInstance() is null when the settings (RedisFileConfig) leave
 * the Redis cache off. A key lifetime (ttl, expire) above 0 is set on the key; 0 or below leaves the
 * key without one.
 */
public class RedisPoolMgr {

	private static final Logger Log = LoggerFactory.getLogger(RedisPoolMgr.class);

	/**
	 * Stays null when the settings leave the cache off; callers must check for null before use.
	 */
	private static RedisPoolMgr instance;

	/**
	 * Set before the settings are checked, so they are read only once and a disabled cache keeps
	 * returning null without rereading the file.
	 */
	private static boolean loaded;

	private final JedisPool pool;

	private RedisPoolMgr(JedisPool pool) {
		this.pool = pool;
	}

	/**
	 * Synchronized so that two threads calling at once cannot build two pools.
	 */
	public static synchronized RedisPoolMgr getInstance() {
		if (!loaded) {
			loaded = true;
			if (RedisFileConfig.isRedisCacheOpen()) {
				JedisPoolConfig config = new JedisPoolConfig();
				config.setMaxTotal(RedisFileConfig.getRedisPoolMaxCon());
				config.setMaxIdle(RedisFileConfig.getRedisPoolMaxIdle());
				config.setMaxWaitMillis(RedisFileConfig.getRedisPoolMaxWait());
				config.setTestOnBorrow(RedisFileConfig.isRedisPoolBorrowTest());
				instance = new RedisPoolMgr(new JedisPool(config, RedisFileConfig.getRedisCacheHost(),
						RedisFileConfig.getRedisCachePort()));
				Log.info("redis pool on {}:{}", RedisFileConfig.getRedisCacheHost(), RedisFileConfig.getRedisCachePort());
			}
		}
		return instance;
	}

	/** This server talks to one Redis node, not to a Redis cluster. */
	public boolean isUserCluster() {
		return false;
	}

	/**
	 * A plain SET clears any lifetime the key had, so set(key, value, 0) leaves a key that
	 * previously had a lifetime with none at all.
	 */
	private static void expire(Jedis jedis, String key, int seconds) {
		if (seconds > 0) {
			jedis.expire(key, seconds);
		}
	}

	private static void expire(Pipeline pipeline, String key, int seconds) {
		if (seconds > 0) {
			pipeline.expire(key, seconds);
		}
	}

	/**
	 * Returns null when the key does not exist.
	 */
	public String get(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	public String set(String key, String value, int expire) {
		try (Jedis jedis = pool.getResource()) {
			String result = jedis.set(key, value);
			expire(jedis, key, expire);
			return result;
		}
	}

	/**
	 * Unlike set, a lifetime of 0 or below is not skipped here: it goes straight to SETEX, which
	 * Redis rejects with an error.
	 */
	public String setex(String key, String value, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.setex(key, seconds, value);
		}
	}

	public Long del(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.del(key);
		}
	}

	/**
	 * The guard is needed because DEL with no keys is a Redis error; otherwise all keys go out in
	 * one DEL command.
	 */
	public void batchDel(Set<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return;
		}
		try (Jedis jedis = pool.getResource()) {
			jedis.del(keys.toArray(new String[0]));
		}
	}

	public boolean exists(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.exists(key);
		}
	}

	/** One answer per key, in order: 1 when the key exists, else 0. */
	public List<Integer> batchExists(List<String> keys) {
		List<Integer> result = new ArrayList<>();
		// Each Response may be read only after pipeline.sync(); before that, Jedis throws. An
		// empty key list gives an empty result.
		try (Jedis jedis = pool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			List<Response<Boolean>> responses = new ArrayList<>();
			for (String key : keys) {
				responses.add(pipeline.exists(key));
			}
			pipeline.sync();
			for (Response<Boolean> response : responses) {
				result.add(response.get() ? 1 : 0);
			}
		}
		return result;
	}

	public void addExpire(String key, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			expire(jedis, key, seconds);
		}
	}

	/**
	 * KEYS walks the whole keyspace in one blocking command; scan below does the same walk in
	 * rounds.
	 */
	public Set<String> Keys(String pattern) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.keys(pattern);
		}
	}

	/** All keys matching the pattern, scanning from the cursor on, count keys a round. */
	public List<String> scan(String cursor, String pattern, int count) {
		List<String> keys = new ArrayList<>();
		ScanParams params = new ScanParams().match(pattern).count(count);
		try (Jedis jedis = pool.getResource()) {
			do {
				ScanResult<String> result = jedis.scan(cursor, params);
				keys.addAll(result.getResult());
				cursor = result.getStringCursor();
			} while (!"0".equals(cursor));
		}
		return keys;
	}

	public String info(String section) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.info(section);
		}
	}

	public String scriptLoad(String script) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.scriptLoad(script);
		}
	}

	/** Runs a loaded script by its SHA-1. */
	public Object eval(String sha, List<String> keys, List<String> args) {
		// EVALSHA fails with a NOSCRIPT error when Redis no longer holds the script, for example
		// after a restart, so a sha from scriptLoad must be loaded again in that case.
		try (Jedis jedis = pool.getResource()) {
			return jedis.evalsha(sha, keys, args);
		}
	}

	// hashes

	public String hget(String key, String field) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hget(key, field);
		}
	}

	/**
	 * A missing key gives an empty map, not null.
	 */
	public Map<String, String> hgetall(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hgetAll(key);
		}
	}

	/**
	 * One map per key, in the order of keys, with an empty map for a key that does not exist.
	 */
	public List<Map<String, String>> batchHgetall(ArrayList<String> keys) {
		List<Map<String, String>> result = new ArrayList<>();
		try (Jedis jedis = pool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			List<Response<Map<String, String>>> responses = new ArrayList<>();
			for (String key : keys) {
				responses.add(pipeline.hgetAll(key));
			}
			pipeline.sync();
			for (Response<Map<String, String>> response : responses) {
				result.add(response.get());
			}
		}
		return result;
	}

	public boolean hexists(String key, String field) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hexists(key, field);
		}
	}

	public Long hset(String key, String field, String value) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hset(key, field, value);
		}
	}

	/**
	 * Returns the HSET count, 1 when the field is new and 0 when an existing field was
	 * overwritten. A lifetime is set only when expire is above 0, and HSET keeps whatever lifetime
	 * the key already had.
	 */
	public Long hsetex(String key, String field, String value, int expire) {
		try (Jedis jedis = pool.getResource()) {
			Long result = jedis.hset(key, field, value);
			expire(jedis, key, expire);
			return result;
		}
	}

	public Long hsetnx(String key, String field, String value) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hsetnx(key, field, value);
		}
	}

	public Long hdel(String key, String field) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hdel(key, field);
		}
	}

	public Long hincrBy(String key, String field, int value) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hincrBy(key, field, value);
		}
	}

	/**
	 * An empty or null hash returns false without calling Redis, because HMSET with no fields is
	 * an error. Unlike most methods here, failures are logged and turned into false, and that
	 * includes a failed EXPIRE after the data was already written.
	 */
	public boolean hmset(String key, Map<String, String> hash, int expire) {
		if (hash == null || hash.isEmpty()) {
			return false;
		}
		try (Jedis jedis = pool.getResource()) {
			boolean ok = "OK".equals(jedis.hmset(key, hash));
			expire(jedis, key, expire);
			return ok;
		} catch (Exception e) {
			Log.error("hmset {}: {}", key, e.getMessage());
			return false;
		}
	}

	public void batchHset(String key, Map<String, String> hash, int expire) {
		hmset(key, hash, expire);
	}

	/** Stores each hash under its key. */
	public boolean batchHmset(Map<String, Map<String, String>> hashes, int expire) {
		return batchStoreRedisHset(hashes, expire, false);
	}

	/** Stores each hash under its key; with hsetnx a field that is there already keeps its value. */
	public boolean batchStoreRedisHset(Map<String, Map<String, String>> hashes, int expire, boolean hsetnx) {
		// A null hashes map throws inside the try, so it is caught and gives false. True only
		// means nothing threw while the commands were queued and synced.
		try (Jedis jedis = pool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			for (Map.Entry<String, Map<String, String>> entry : hashes.entrySet()) {
				// Skipped keys get no EXPIRE either, so an empty hash never touches its key.
				if (entry.getValue() == null || entry.getValue().isEmpty()) {
					continue;
				}
				if (hsetnx) {
					for (Map.Entry<String, String> field : entry.getValue().entrySet()) {
						pipeline.hsetnx(entry.getKey(), field.getKey(), field.getValue());
					}
				} else {
					pipeline.hmset(entry.getKey(), entry.getValue());
				}
				expire(pipeline, entry.getKey(), expire);
			}
			pipeline.sync();
			return true;
		} catch (Exception e) {
			Log.error("batchStoreRedisHset: {}", e.getMessage());
			return false;
		}
	}

	/** Adds each increment to its field of its key. */
	public void batchHincrBy(Map<String, Map<String, Long>> increments) {
		// No catch here, so Redis or connection errors reach the caller, and a null inner map
		// throws NullPointerException.
		try (Jedis jedis = pool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			for (Map.Entry<String, Map<String, Long>> entry : increments.entrySet()) {
				for (Map.Entry<String, Long> field : entry.getValue().entrySet()) {
					pipeline.hincrBy(entry.getKey(), field.getKey(), field.getValue());
				}
			}
			pipeline.sync();
		}
	}

	// sorted sets

	/** Adds the member with its score; 0 when done, -1 on failure. */
	public int zadd(String key, double score, String member, int expire) {
		// Returns 0 or -1 rather than the ZADD count, so callers cannot tell a new member from an
		// updated score.
		try (Jedis jedis = pool.getResource()) {
			jedis.zadd(key, score, member);
			expire(jedis, key, expire);
			return 0;
		} catch (Exception e) {
			Log.error("zadd {}: {}", key, e.getMessage());
			return -1;
		}
	}

	public int zadd(String key, Map<String, Double> scoreMembers, int expire) {
		// Returns 0 without calling Redis, because ZADD needs at least one score and member pair.
		if (scoreMembers == null || scoreMembers.isEmpty()) {
			return 0;
		}
		try (Jedis jedis = pool.getResource()) {
			jedis.zadd(key, scoreMembers);
			expire(jedis, key, expire);
			return 0;
		} catch (Exception e) {
			Log.error("zadd {}: {}", key, e.getMessage());
			return -1;
		}
	}

	/** Adds every member to the key with the same score. */
	public void batchzaddKey(String key, long score, Set<String> members, int expire) {
		batchzaddKey(key, score, new ArrayList<>(members), expire);
	}

	public void batchzaddKey(String key, long score, List<String> members, int expire) {
		// The map drops repeated members, so [a, b, a] becomes two entries. The long score is
		// turned into a double, which loses precision above 2^53. Any failure is only logged by
		// zadd.
		Map<String, Double> scoreMembers = new HashMap<>();
		for (String member : members) {
			scoreMembers.put(member, (double) score);
		}
		zadd(key, scoreMembers, expire);
	}

	/** Adds the member to every key with the same score. */
	public void batchzaddKey(Set<String> keys, Long score, String member, int expire) {
		// A null score throws NullPointerException when it is unboxed for pipeline.zadd.
		try (Jedis jedis = pool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			for (String key : keys) {
				pipeline.zadd(key, score, member);
				expire(pipeline, key, expire);
			}
			pipeline.sync();
		}
	}

	/** Adds each member of each key, with its score. */
	public void batchzaddKey(Map<String, Map<String, Long>> keyMembers) {
		try (Jedis jedis = pool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			for (Map.Entry<String, Map<String, Long>> entry : keyMembers.entrySet()) {
				for (Map.Entry<String, Long> member : entry.getValue().entrySet()) {
					pipeline.zadd(entry.getKey(), member.getValue(), member.getKey());
				}
			}
			pipeline.sync();
		}
	}

	public Double zscore(String key, String member) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zscore(key, member);
		}
	}

	/** Whether the member is in the sorted set. */
	public boolean zrank(String key, String member) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrank(key, member) != null;
		}
	}

	/**
	 * Both bounds are inclusive.
	 */
	public long zcount(String key, long min, long max) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zcount(key, min, max);
		}
	}

	public Set<String> zrange(String key, long start, long end) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrange(key, start, end);
		}
	}

	public Set<Tuple> zrangeWithScores(String key, long start, long end) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrangeWithScores(key, start, end);
		}
	}

	public Set<String> zrangeByScore(String key, double min, double max) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrangeByScore(key, min, max);
		}
	}

	/**
	 * String bounds accept Redis range syntax such as "-inf", "+inf" or "(5" for exclusive. The
	 * offset is fixed at 0, so count caps the result taken from the lowest score up.
	 */
	public Set<String> zrangeByScore(String key, String min, String max, int count) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrangeByScore(key, min, max, 0, count);
		}
	}

	/** Members with scores from min to max, highest first, from offset on, count of them. */
	public Set<String> zrevrangeByScore(String key, long min, long max, int offset, int count) {
		try (Jedis jedis = pool.getResource()) {
			// Jedis takes max before min for ZREVRANGEBYSCORE, which is why the arguments are
			// swapped here. With min 10, max 20, offset 0 and count 5, it returns up to five
			// members scored 20 down to 10.
			return jedis.zrevrangeByScore(key, (double) max, (double) min, offset, count);
		}
	}

	/** A null max reads up to the highest score. */
	public Set<String> zrevrangeByScore(String key, Long min, Long max, int offset, int count) {
		// A null min throws NullPointerException at longValue() in this overload and the next one;
		// only max may be null.
		return zrevrangeByScore(key, min.longValue(), max, offset, count);
	}

	public Set<String> zrevrangeByScore(String key, Long min, long max, int offset, int count) {
		return zrevrangeByScore(key, min.longValue(), max, offset, count);
	}

	public Set<String> zrevrangeByScore(String key, long min, Long max, int offset, int count) {
		// Long.MAX_VALUE turns into about 9.22e18 as a double, which acts as "no upper bound" for
		// scores below that.
		return zrevrangeByScore(key, min, max == null ? Long.MAX_VALUE : max.longValue(), offset, count);
	}

	/**
	 * Returns a single page; the caller repeats with the returned cursor until it comes back as
	 * "0".
	 */
	public ScanResult<Tuple> zscan(String key, String cursor, ScanParams params) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zscan(key, cursor, params);
		}
	}

	public Long zrem(String key, String... members) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrem(key, members);
		}
	}

	public void batchZrem(String key, Set<String> members) {
		// Skips the call for an empty set, because ZREM with no members is a Redis error.
		if (members != null && !members.isEmpty()) {
			zrem(key, members.toArray(new String[0]));
		}
	}

	/** Removes the member from every key. */
	public void batchZrem(ArrayList<String> keys, String member) {
		try (Jedis jedis = pool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			for (String key : keys) {
				pipeline.zrem(key, member);
			}
			pipeline.sync();
		}
	}

	public Long zremrangeByRank(String key, long start, long end) {
		// Ranks count from 0 at the lowest score, and negative ranks count back from the highest,
		// -1 being the top member.
		try (Jedis jedis = pool.getResource()) {
			return jedis.zremrangeByRank(key, start, end);
		}
	}

	/** Keeps the newest maxCount members of the key (highest scores) and removes the older ones. */
	public void deleteExpiredData(String key, int maxCount) {
		// With maxCount 3 the end rank is -4, so of 10 members ranks 0 to 6 go and the three
		// highest stay. With 3 or fewer members nothing is removed. maxCount 0 gives end -1, which
		// removes every member.
		zremrangeByRank(key, 0, -(long) maxCount - 1);
	}
}
