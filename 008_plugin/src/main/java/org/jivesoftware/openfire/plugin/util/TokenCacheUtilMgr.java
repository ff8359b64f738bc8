/*
 * Stores user tokens and per-user fetch counters in Redis when RedisPoolMgr.getInstance() returns
 * an instance, and otherwise in two Openfire caches created by name. Every method picks its
 * backend by checking redisPoolMgr and logs instead of throwing on failure. In Redis the keys
 * carry the user_token_ or user_token_times_ prefix, and counters expire after 60 seconds. The
 * local counter cache gets a one-minute maximum lifetime.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.cache.redis.RedisPoolMgr;

import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.cache.Cache;
import org.jivesoftware.util.cache.CacheFactory;
import org.jivesoftware.util.cache.DefaultCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenCacheUtilMgr {
    private static final Logger Log = LoggerFactory.getLogger(TokenCacheUtil.class);
    private RedisPoolMgr redisPoolMgr = null;
    private Cache<String, String> tokenCache = null;
    private Cache<String, Integer> tokenCacheTimes = null;
    private final static String tokenCacheName = "Token Cache";
    private final static String redisCacheKey = "user_token_";
    private final static String redisCacheTimesKey = "user_token_times_";
    private final static String tokenCacheTimesName = "Token Cache Times";
    private static TokenCacheUtilMgr instance = null;
    private TokenCacheUtilMgr(){
        redisPoolMgr = RedisPoolMgr.getInstance();
        // The local caches are created only when Redis is absent, and each method uses them only
        // in that same case, so they are never read while null.
        if(redisPoolMgr == null){
            tokenCache = CacheFactory.createCache(tokenCacheName);
            tokenCacheTimes = CacheFactory.createCache(tokenCacheTimesName);
            //设置缓存老化时间为1分钟
            long maxLifeTime = 60000;
            // A DefaultCache takes the lifetime directly; any other cache type gets it through the
            // cache.TokenCacheTimes.maxLifetime property instead.
            if(tokenCacheTimes instanceof DefaultCache){
                ((DefaultCache)tokenCacheTimes).setMaxLifetime(maxLifeTime);
            }else{
                JiveGlobals.setProperty("cache.TokenCacheTimes.maxLifetime", Long.toString(maxLifeTime));
            }
            Log.info("redis server not install. now token cache name is : {}",tokenCacheName+tokenCacheTimesName);
        }
    }
    /**
     * Built on the first call and returned unchanged afterwards, so the backend choice is fixed
     * for the life of the process.
     */
    public static TokenCacheUtilMgr getInstance(){
        if(instance == null)
            instance = new TokenCacheUtilMgr();
        return instance;
    }

    /**
     * 调用redis设置值方法
     */
    public void put(String username , String token){
        try{
            if(redisPoolMgr != null){
                String key = redisCacheKey + username ;
                // 86400 * 30 = 2,592,000, which is thirty days counted in seconds.
                redisPoolMgr.set(key,token,86400*30);
            }else{
                tokenCache.put(username, token);
            }
        }catch (Exception e){
            Log.error("put token to cache or redis error.username:{},error:{}",username,e.getMessage());
        }
    }

    /**
     * 清除redis及缓存中的密码
     */
    public void remove(String username){
        try{
            if(redisPoolMgr != null){
                String key = redisCacheKey + username;
                redisPoolMgr.del(key);
            }else{
                tokenCache.remove(username);
            }
        }catch(Exception e){
            Log.error("remove token from cache or redis error.username:{},error:{}" ,username ,e.getMessage());
        }
    }

    /**
     * 从缓存或者Redis中获取密码
     */
    public String get(String username){
        String token = null;
        try{
            if(redisPoolMgr != null){
                String key = redisCacheKey + username ;
                token = redisPoolMgr.get(key);
            }else{
                token = tokenCache.get(username);
            }
        }catch(Exception e){
            Log.error("get token from cache or redis error.username :{},error:{}" ,username,e.getMessage());
        }
        return token;
    }

    /**
     * 移除token 次数key
     */
    public void removeTimes(String username){
        try{
            if(redisPoolMgr != null){
                String key = redisCacheTimesKey + username;
                redisPoolMgr.del(key);
            }else{
                tokenCacheTimes.remove(username);
            }
        }catch (Exception e){
            Log.error("TokenCacheUtil.removeTimes.error.username:{},error:{}" ,username,e.getMessage());
        }
    }

    /**
     * 数据+1
     */
    public void putTimes(String username){
        //记录一分钟内获取token的次数
        int times = getTimes(username);
        // In Redis the counter is rewritten with a fresh 60-second expiry on each increment, so
        // the window restarts with every fetch.
        times = times + 1;
        try{
            if(redisPoolMgr != null){
                String key = redisCacheTimesKey + username;
                redisPoolMgr.setex(key , String.valueOf(times), 60);
            }else{
                tokenCacheTimes.put(username,times);
            }
        }catch(Exception e){
            Log.error("TokenCacheUtilMgr .putTimes error :{} ,username :{}",e.getMessage(),username);
        }
    }

    /**
     * 从redis或者缓存中获得次数
     * @return 次数
     */
    public int getTimes(String username){
        int times = 0;
        try{
            if(redisPoolMgr != null){
                String key = redisCacheTimesKey +username;
                // A missing or empty key leaves the count at 0.
                String timesStr = redisPoolMgr.get(key);
                if(timesStr != null && !timesStr.isEmpty()){
                    times = Integer.parseInt(timesStr);
                }
            }else {
                // On a miss the null value fails to unbox; the catch turns that into a count of 0.
                times = tokenCacheTimes.get(username);
            }
        }catch (Exception e){
            Log.error("TokenCacheUtilMgr . getTimes error .username :{} ,error:{} " ,username,e.getMessage());
        }
        return times;
    }
}
