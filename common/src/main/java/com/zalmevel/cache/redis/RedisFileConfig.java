/*
 * Reads the Redis cache settings once from conf/cache.properties under the server home directory
 * and hands each one out through a static getter that falls back to a default when the key is
 * absent. Every getter goes through getProperties, which loads the file on the first call and then
 * keeps the same Properties object.
 */
package com.zalmevel.cache.redis;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis settings of the server, read from <home>/conf/cache.properties (cache.redis.open, host, port,
 * maxcon, maxidle, maxwait, test).
 */
public class RedisFileConfig {

	private static final Logger Log = LoggerFactory.getLogger(RedisFileConfig.class);

	/**
	 * Null until the first getProperties call; after that it is never reloaded, so later edits to
	 * the file are not seen here.
	 */
	private static Properties properties;

	private static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
			File file = new File(JiveGlobals.getHomeDirectory(), "conf" + File.separator + "cache.properties");
			// A missing file leaves the Properties empty but still cached, so every getter returns
			// its default from then on.
			if (file.exists()) {
				try (InputStream is = new FileInputStream(file)) {
					properties.load(is);
				} catch (Exception e) {
					Log.error("load redis config failed: {}", e.getMessage());
				}
			}
		}
		return properties;
	}

	public static boolean isRedisCacheOpen() {
		// Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" reads as
		// false.
		return Boolean.valueOf(getProperties().getProperty("cache.redis.open", "false"));
	}

	public static String getRedisCacheHost() {
		return getProperties().getProperty("cache.redis.host", "127.0.0.1");
	}

	public static int getRedisCachePort() {
		// A value that is not a plain decimal integer makes parseInt throw NumberFormatException,
		// here and in the other int getters.
		return Integer.parseInt(getProperties().getProperty("cache.redis.port", "6379"));
	}

	public static int getRedisPoolMaxCon() {
		return Integer.parseInt(getProperties().getProperty("cache.redis.maxcon", "500"));
	}

	public static int getRedisPoolMaxIdle() {
		return Integer.parseInt(getProperties().getProperty("cache.redis.maxidle", "5"));
	}

	public static int getRedisPoolMaxWait() {
		return Integer.parseInt(getProperties().getProperty("cache.redis.maxwait", "100"));
	}

	public static boolean isRedisPoolBorrowTest() {
		return Boolean.valueOf(getProperties().getProperty("cache.redis.test", "false"));
	}
}
