/*
 * Holds the status-notification plugin's settings as mutable static fields with built-in defaults,
 * read and changed through static getters and setters. loadRedisConfig reads conf/cache.properties
 * under the server home directory and, only when cache.redis.open is true, overwrites the Redis
 * host, port and pool settings. It never touches IsUseRedisCache, so callers decide from its
 * return code whether to enable the cache. isShutDown is volatile so that a stop flag set by one
 * thread is seen by the subscriber loop in StatusSuscribeUtil, which checks getShutDown on each
 * pass.
 */
package org.jivesoftware.openfire.plugin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置信息
 */

public class StatusConfig {
	private static final Logger Log = LoggerFactory.getLogger(StatusConfig.class);
	// 状态变化要延迟发送，时间:秒
	private static int StatusDelaySecond = 2;
	
	// 状态变化发送间隔，单位毫秒
	private static int StatusSendIntervalMilliSecond = 100;
	
	// 向每一个目标方写状态时，把发给该用户的通知合并（摊平）然后发送所需要聚合的每一组条数
	private static int SendSessionCntOnce  = 10;
	
	// 状态变化下发消息的流量限制(条数)
	private static long OutPutSpeedLimit = 1000L;
	
	// redis处理线程数
	private static int RedisHandleThreadNum = 1; //默认1

	// redis请求队列大小
	private static int RedisRequestQueueCap = Integer.MAX_VALUE; // 默认2147483647

	// redis请求超时时间（秒）
	private static long RedisTimeOut = 2L;

	// 状态变化，一次通知的条数
	private static int NotifyLimit = 10;

	// 默认过期时间12小时，单位秒
	private static int StatusExpire = 43200;

	// 是否停止服务
	private static volatile boolean isShutDown = false;
	
	// 状态变化的频道名
	private static String StatusChangeChannel = "StatusChangeChannel";
	
	// 是否使用redis做缓存，即是否开启本功能
	private static boolean IsUseRedisCache = false;
	
	// redis缓存数据库ip，默认本机
	private static String RedisCacheHost = "127.0.0.1";	
	
    // redis缓存数据库端口, 默认6379
	private static int RedisCachePort = 6379;

	// 客户端最大并发可用连接数
    private static int RedisPoolMaxCon = 500;
    
    // 最大空闲连接数
    private static int RedisPoolMaxIdle = 5;
  
    // 最大等待时间
    private static int RedisPoolMaxWait = 100;
    
    // 池内连接是否验证可用
    private static boolean RedisPoolBorrowTest = false;

	/**
	 * Return codes of loadRedisConfig, where 0 means the Redis settings were loaded.
	 */
	public static int ERROR_NO_OPEN_CACHE = 120;
	public static int ERROR_FILE_NOT_EXIST = 127;

	// 加载redis配置
	private static String CACHE_CONFIG_FILENAME = "conf" + File.separator + "cache.properties";
	/**
	 * Keys read from cache.properties; a missing key falls back to the default passed to
	 * getProperty.
	 */
	private static String CACHE_OPEN_TAG = "cache.redis.open";
	private static String CACHE_HOST = "cache.redis.host";
	private static String CACHE_PORT = "cache.redis.port";
	private static String CACHE_MAX_CON = "cache.redis.maxcon";
	private static String CACHE_MAX_IDLE = "cache.redis.maxidle";
	private static String CACHE_MAX_WAIT = "cache.redis.maxwait";
	private static String CACHE_TEST = "cache.redis.test";

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, so a missing key or any other
	 * text reads as false.
	 */
	private static String BOOLEAN_DEFAULT_VALUE = "false";

	/**
	 * Property names kept for other callers; loadRedisConfig reads none of them.
	 */
	public static String STATUS_THREAD_NUM_TAG = "status.redis.thread.num";
	public static String STATUS_DELAY_TAG = "status.notify.delay.second";
	public static String STATUS_SPEED_LIMIT_TAG = "status.notify.speed.limit";
	public static String STATUS_QUEUE_CAPACITY_TAG = "status.queue.capacity";
	public static String STATUS_TIMEOUT_TAG = "status.redis.timeout.second";
	
	/**
	 * 读取redis配置参数，并将读取的值设置进去
	 * @return 0成功，ERROR_FILE_NOT_EXIST 配置文件不存在，ERROR_NO_OPEN_CACHE 未开启缓存或读取失败
	 */
	public static int loadRedisConfig() {
		// ret stays 0 only when the file exists, the cache flag is on and every value parses.
		int ret = 0;
	
		Properties properties = new Properties();
		String home = JiveGlobals.getHomeDirectory();

		InputStream is = null;
		String configPath = null;
		try{
			// 读已有配置文件
			configPath = home + File.separator+CACHE_CONFIG_FILENAME;
			System.out.println("status notify plugin, load redis config: "+configPath);
			File configFile = new File(configPath);
			// A missing file returns 127 before any stream is opened; the finally block then sees
			// is as null and skips the close.
			if (! configFile.exists())
			{
				System.err.println("status notify plugin, redis config not exist, if no use redis as cache, ignore this. file: "+configPath);
				ret = ERROR_FILE_NOT_EXIST;
				return ret;
			}
			
			is  = new FileInputStream(configFile);
			
			properties.load(is);
			
			boolean openCache = Boolean.valueOf(properties.getProperty(CACHE_OPEN_TAG, BOOLEAN_DEFAULT_VALUE));
			// With the flag off, 120 is returned and every Redis field keeps its previous value.
			if (!openCache) {
				System.out.println("no open cache for status notify");
				return ERROR_NO_OPEN_CACHE;
			}
			
			// The host keeps its current value when the key is absent, but the port and pool
			// fields below fall back to fixed text defaults, so a value set earlier through a
			// setter is replaced by, for example, 6379.
			RedisCacheHost = properties.getProperty(CACHE_HOST, RedisCacheHost);
			// Integer.valueOf throws NumberFormatException on non-numeric text; that is not an
			// IOException, so it leaves this method uncaught after the fields above have already
			// changed.
			RedisCachePort = Integer.valueOf(properties.getProperty(CACHE_PORT,"6379"));

			RedisPoolMaxCon = Integer.valueOf(properties.getProperty(CACHE_MAX_CON, "500"));
			RedisPoolMaxIdle = Integer.valueOf(properties.getProperty(CACHE_MAX_IDLE, "5"));
			RedisPoolMaxWait = Integer.valueOf(properties.getProperty(CACHE_MAX_WAIT, "100"));

			RedisPoolBorrowTest = Boolean.valueOf(properties.getProperty(CACHE_TEST, BOOLEAN_DEFAULT_VALUE));

			System.out.println("load redis cache config for status notify, addr:"+RedisCacheHost
					   + ":"+RedisCachePort + ", max con:"+RedisPoolMaxCon+", max idle:"+RedisPoolMaxIdle
					   + ", max wait:"+RedisPoolMaxWait);

			Log.info("load redis cache config for status notify, addr:"+RedisCacheHost
					   + ":"+RedisCachePort + ", max con:"+RedisPoolMaxCon+", max idle:"+RedisPoolMaxIdle
					   + ", max wait:"+RedisPoolMaxWait);

		}catch(IOException e)
		{
			System.err.println("status notify plugin, load redis config failed, if no use redis as cache, ignore this. err: " + e.getMessage());
			Log.error("status notify plugin, load redis config failed, if no use redis as cache, ignore this. err: " + e.getMessage());
			// A read failure returns the same 120 as a closed cache, so callers cannot tell the
			// two apart.
			ret = ERROR_NO_OPEN_CACHE;
			return ret;
		} finally {
			// 关闭流
			if (null != is){
				try {
					// A failed close is only logged and does not change the returned code.
					is.close();
				} catch (IOException e) {
					Log.error("loadRedisConfig,error : {}", e.getMessage());
					
				}
		    }
		}
		
		return ret;
	}
	
	public static int getStatusDelaySecond() {
		return StatusDelaySecond;
	}

	public static void setStatusDelaySecond(int statusDelaySecond) {
		StatusDelaySecond = statusDelaySecond;
	}

	public static int getRedisHandleThreadNum() {
		return RedisHandleThreadNum;
	}

	public static void setRedisHandleThreadNum(int redisHandleThreadNum) {
		RedisHandleThreadNum = redisHandleThreadNum;
	}

	public static int getRedisRequestQueueCap() {
		return RedisRequestQueueCap;
	}

	public static void setRedisRequestQueueCap(int redisRequestQueueCap) {
		RedisRequestQueueCap = redisRequestQueueCap;
	}
	
	/**
	 * The subscriber loop rechecks this flag at least once per second and exits once it is true.
	 */
	public static void setShutDown(boolean b) {
		isShutDown = b;
	}
	
	public static boolean getShutDown() {
		return isShutDown;
	}
	
	public static String getStatusChangeChannel() {
		return StatusChangeChannel;
	}

	public static void setStatusChangeChannel(String statusChangeChannel) {
		StatusChangeChannel = statusChangeChannel;
	}

	public static boolean isUseRedisCache() {
		return IsUseRedisCache;
	}

	public static void setUseRedisCache(boolean isUseRedisCache) {
		IsUseRedisCache = isUseRedisCache;
	}

	public static String getCacheHost() {
		return RedisCacheHost;
	}

	public static void setCacheHost(String cacheHost) {
		RedisCacheHost = cacheHost;
	}

	public static int getCachePort() {
		return RedisCachePort;
	}

	public static void setCachePort(int cachePort) {
		RedisCachePort = cachePort;
	}

	public static int getStatusExpire() {
		return StatusExpire;
	}

	public static void setStatusExpire(int statusExpire) {
		StatusExpire = statusExpire;
	}

	public static int getStatusSendIntervalMilliSecond() {
		return StatusSendIntervalMilliSecond;
	}

	public static void setStatusSendIntervalMilliSecond(int statusSendIntervalMilliSecond) {
		StatusSendIntervalMilliSecond = statusSendIntervalMilliSecond;
	}

	public static int getSendSessionCntOnce() {
		// Zero is read as 1 so that batching never uses a group size of zero; negative values pass
		// through unchanged.
		if (0 == SendSessionCntOnce) {
			return 1;
		}
		
		return SendSessionCntOnce;
	}

	public static void setSendSessionCntOnce(int sendSessionCntOnce) {
		SendSessionCntOnce = sendSessionCntOnce;
	}

	public static long getOutSpeedLimit() {
		// Zero reads as 1000; the setter below also ignores zero, so the stored value only changes
		// to a non-zero limit.
		if (0 == OutPutSpeedLimit) {
			return 1000;
		}
		return OutPutSpeedLimit;
	}

	public static void setOutSpeedLimit(long limit) {
		if (0 != limit) {
			OutPutSpeedLimit = limit;
		}
	}

	public static long getRedisTimeOut() {
		return RedisTimeOut;
	}

	public static void setRedisTimeOut(long timeout) {
		// A zero timeout is ignored and the old value kept; negative values are accepted.
		if (0 != timeout) {
			RedisTimeOut = timeout;
		}
	}
	
	public static int getNotifyLimit() {
		return NotifyLimit;
	}

	public static void setNotifyLimit(int notifyLimit) {
		NotifyLimit = notifyLimit;
	}

	public static int getRedisPoolMaxCon() {
		return RedisPoolMaxCon;
	}

	public static void setRedisPoolMaxCon(int redisPoolMaxCon) {
		RedisPoolMaxCon = redisPoolMaxCon;
	}

	public static int getRedisPoolMaxIdle() {
		return RedisPoolMaxIdle;
	}

	public static void setRedisPoolMaxIdle(int redisPoolMaxIdle) {
		RedisPoolMaxIdle = redisPoolMaxIdle;
	}

	public static int getRedisPoolMaxWait() {
		return RedisPoolMaxWait;
	}

	public static void setRedisPoolMaxWait(int redisPoolMaxWait) {
		RedisPoolMaxWait = redisPoolMaxWait;
	}

	public static boolean isRedisPoolBorrowTest() {
		return RedisPoolBorrowTest;
	}

	public static void setRedisPoolBorrowTest(boolean redisPoolBorrowTest) {
		RedisPoolBorrowTest = redisPoolBorrowTest;
	}
}
