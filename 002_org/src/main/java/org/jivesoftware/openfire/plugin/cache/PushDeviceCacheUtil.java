/*
 * Caches push devices in Redis as JSON strings under keys prefixed with "push_device:", through
 * one lazily created shared instance. When no cluster pool was obtained at construction, each
 * method does nothing or returns null. Redis errors are logged rather than thrown. The
 * two-argument overloads join node and resource with ':' and delegate to the single-key methods,
 * so both forms reach the same entries.
 */
package org.jivesoftware.openfire.plugin.cache;

import com.alibaba.fastjson.JSON;
import com.zalmevel.util.cluster.redis.ClusterRedisPoolMgr;

import org.jivesoftware.openfire.plugin.bean.PushDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 推送模块设备redis缓存.
 * redis-key：push_device:{@link String}，redis-value：{@link PushDevice}
 */
public class PushDeviceCacheUtil {


    private static final Logger Log = LoggerFactory.getLogger(PushDeviceCacheUtil.class);

    private ClusterRedisPoolMgr redisPoolMgr = null;

    private final static String redisCacheKey = "push_device:";

    private static PushDeviceCacheUtil instance;

    private PushDeviceCacheUtil(){
        // The pool is fetched only once, here; if it is null the instance stays usable but every
        // later call skips Redis.
        redisPoolMgr = ClusterRedisPoolMgr.getInstance();
        if(redisPoolMgr == null){
            Log.info("redis server not install.}");
        }
    }

    /**
     * Synchronized so that concurrent first callers cannot build two instances.
     */
    public static synchronized PushDeviceCacheUtil getInstance(){
        if(instance == null){
            instance = new PushDeviceCacheUtil();
        }
        return instance;
    }

    public PushDevice get(String key){
        String value = null;
        try{
            if(redisPoolMgr != null){
                key = redisCacheKey + key;
                value = redisPoolMgr.get(key);
            }
        }catch (Exception e){
            Log.error("get PushCacheUtil key : {} , error : {} ",key, e.getMessage());
            return null;
        }

        // Runs outside the try, so a missing pool gives null here, while a parse error from
        // JSON.parseObject reaches the caller.
        return PushDeviceCacheUtil.getPushDevice(value);
    }

    public void put (String key, PushDevice value){
        try{
            if(redisPoolMgr != null){
                key = redisCacheKey + key;
                // Each write sets the lifetime to 30*24*3600 = 2,592,000 seconds, that is 30 days.
                redisPoolMgr.set(key,getStringPushDevice(value), 30*24*3600);
            }
        }catch (Exception e){
            Log.error("put PushCacheUtil key : {} , value : {} ,error : {}" , key, value, e.getMessage());
        }
    }

    public void remove(String key){
        try{
            if(redisPoolMgr != null){
                key = redisCacheKey + key;
                redisPoolMgr.del(key);
            }
        }catch (Exception e){
            Log.error("remove PushCacheUtil key : {} ,error : {}" ,key, e.getMessage());
        }
    }

    /** The device of a user's resource (padlogin): key "push_device:<node>:<resource>". */
    public PushDevice get(String node, String resource){
        return get(node + ":" + resource);
    }

    public void put(String node, String resource, PushDevice value){
        put(node + ":" + resource, value);
    }

    public void remove(String node, String resource){
        remove(node + ":" + resource);
    }

    private static PushDevice getPushDevice(String json){
        if(json == null || json.isEmpty()){
            return null;
        }
        return JSON.parseObject(json,PushDevice.class);
    }

    private String getStringPushDevice(PushDevice pushDevice){
        return JSON.toJSONString(pushDevice);
    }
}
