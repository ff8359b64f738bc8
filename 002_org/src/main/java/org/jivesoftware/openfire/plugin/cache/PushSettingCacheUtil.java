/*
 * Caches a user's per-target push setting in Redis as a raw string, keyed by "push_setting:" plus
 * targetId, targetType and username joined by ':'. A single lazily created instance holds the
 * cluster pool obtained when its fields are initialised. When that pool is null, get returns null
 * and put and remove do nothing. Redis failures are logged and swallowed, so callers cannot tell a
 * failed call from an empty result.
 */
package org.jivesoftware.openfire.plugin.cache;

import com.zalmevel.util.cluster.redis.ClusterRedisPoolMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushSettingCacheUtil {


    private static final Logger Log = LoggerFactory.getLogger(PushSettingCacheUtil.class);

    /**
     * Assigned before the constructor body runs, which is why the constructor can only report a
     * null pool and not retry.
     */
    private ClusterRedisPoolMgr redisPoolMgr =  ClusterRedisPoolMgr.getInstance();

    private static PushSettingCacheUtil instance;

    /**
     * 我的设置-redis key
     */
    private final static String REDIS_PUSHSETTING_KEY = "push_setting:";

    /**
     * 我的设置-redis key 过期时间:s
     */
    private final static int PUSHSETTING_KEY_EXPIRE = 7 * 24 * 3600;

    private PushSettingCacheUtil(){
        if(redisPoolMgr == null){
            Log.error("redis server not install. ");
        }
    }

    public static synchronized PushSettingCacheUtil getInstance(){
        if(instance == null){
            instance = new PushSettingCacheUtil();
        }
        return instance;
    }

    /**
     * 我的设置：根据 targetId/targetType 投送对象件和username获取设置
     * @param targetId
     * @param targetType
     * @param username
     */
    public String get(String targetId , String targetType ,String username){
        // Because put, get and remove all build the key the same way, the same three parts always
        // address one entry; for example ("g1","group","bob") becomes "push_setting:g1:group:bob".
        String key = getKey(targetId,targetType,username);
        String value = null;
        try{
            if(redisPoolMgr != null){
                key = REDIS_PUSHSETTING_KEY + key;
                value = redisPoolMgr.get(key);
            }
        }catch (Exception e){
            Log.error("get PushSettingCacheUtil key : {},error : {} ",key , e.getMessage());
        }
        // Null when no pool exists or an error was caught; otherwise whatever the pool returned.
        return value;
    }

    /**
     * 我的设置：存redis
     * @param targetId
     * @param targetType
     * @param username
     * @param value
     */
    public void put(String targetId ,String targetType,String username, String value){
        String key = getKey(targetId,targetType,username);
        try{
            if(redisPoolMgr != null){
                key = REDIS_PUSHSETTING_KEY + key;
                // Each write resets the lifetime to 7*24*3600 = 604,800 seconds, that is seven
                // days.
                redisPoolMgr.set(key,value,PUSHSETTING_KEY_EXPIRE);
            }
        }catch (Exception e){
            Log.error("get PushSettingCacheUtil key : {} ,value : {} ,error : {} " , key , value, e.getMessage());
        }
    }

    /**
     * 我的设置：清除缓存
     * @param targetId
     * @param targetType
     * @param username
     */
    public void remove(String targetId,String targetType,String username){
        String key = getKey(targetId,targetType,username);
        try{
            if(redisPoolMgr != null){
                key = REDIS_PUSHSETTING_KEY + key;
                redisPoolMgr.del(key);
            }
        }catch (Exception e){
            Log.error("remove PushSettingCacheUtil key : {} ,error : {} " , key , e.getMessage());
        }
    }

    /**
     * The parts are joined with ':' as separator, so ("a","bc","d") gives "a:bc:d" and
     * ("ab","c","d") gives "ab:c:d". A null part becomes the text "null".
     */
    private String getKey(String targetId , String targetType , String username){
        return targetId + ":" + targetType + ":" + username ;
    }
}
