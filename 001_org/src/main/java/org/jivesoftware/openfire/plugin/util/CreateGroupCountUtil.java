/*
 * Limits how many groups each user may create per calendar day by keeping a per-user, per-day
 * counter in Redis. checkUserCreateGroupCount compares that counter with a configured limit, and
 * setCurrCount raises it by one. Both lowercase the username and build the same date-stamped key,
 * so the check reads exactly what the increment writes.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制单个用户的每天的 建群数量
 */
public class CreateGroupCountUtil {

	private static final Logger Log = LoggerFactory.getLogger(CreateGroupCountUtil.class);
	
	private static final String REDIS_KEK = "msg:createGroupCheck:";
	private static final Integer REDIS_EXPIRE = 24 * 3600 ;
	/**
     * 判断当前用户当天是否可以新增群聊
     *
     * @param username
     * @return true:可以新增群聊 false:当天上限
     */
    public static boolean checkUserCreateGroupCount(String username){
		try {
			username = username.toLowerCase();
		    // The property defaults to -1, so an unset limit means unlimited, while 0 blocks all
		    // group creation.
		    int createGroupUserCount = JiveGlobals.getIntProperty( "xmpp.create.groupCount", -1 );
	        if( createGroupUserCount == 0 )
	        {
	            return false;
	        }
	        else if( createGroupUserCount < 0 )
	        {
	            return true;
	        }
	        //查询redis 当前用户已创建群的数量  小于createGroupUserCount，则可以创建
	        int userCount = getCurrCount(getRedisKey(username));
	        if(createGroupUserCount > userCount) return true;
	        return false;
		}catch (Exception e){
			Log.error("checkUserCreateGroupCount ,username :{} ,error:{} ,e  ", username, e.getMessage(), e );
			// Any error, such as a null username or a non-numeric stored value, lets the creation
			// through.
			return true;
		}
    }

	/**
	 * 查询redis ，当前用户当天已创建群的数量
	 * @return
	 */
	private static int getCurrCount(String key){
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		if (redisPoolMgr != null){
			String userCount = redisPoolMgr.get(key);
			if (userCount !=null && !userCount.isEmpty()){
				// A missing key, an empty value or no Redis instance all count as zero.
				return Integer.parseInt(userCount);
			}
		}
		return 0;
	}

	//新增redis中当前用户的已创建数量
	public static void setCurrCount(String username){
		try {
			username = username.toLowerCase();
			RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
			String key = getRedisKey(username);
			int count = getCurrCount(key);
			if (redisPoolMgr != null){
				// Each increment rewrites the value with a fresh 24-hour expiry; the next date
				// gives a new key starting from zero.
				redisPoolMgr.set(key,String.valueOf(count+1),REDIS_EXPIRE);
			}
		}catch (Exception e ){
			Log.error("setCurrCount ,username :{} ,error:{} ,e  ", username, e.getMessage(), e );
		}
	}


	private static String getRedisKey(String username){
		return REDIS_KEK + getDayStr() + ":" + username;
	}

	private static String getDayStr(){
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe, and
		// the date follows the server's default time zone.
		SimpleDateFormat SDF_SIMPLE = new SimpleDateFormat("yyyy-MM-dd");
		return SDF_SIMPLE.format(new Date());
	}
	
}
