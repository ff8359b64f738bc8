/*
 * Caches which users have read each message, using Redis sorted sets: "msgread:<msgId>" holds user
 * ids scored by read time in milliseconds. On a cache miss, the readers are loaded from
 * Social_Immsgread and written to the cache. An empty result is stored as member "0" with score 0,
 * so the key exists while reads, which start at score 1, skip it. Each updateMsgReadStatus call
 * also adds a JSON {msgid, userid} entry to the shared "msgread:queue" set, which callers count,
 * read and trim by rank.
 */
package org.jivesoftware.openfire.plugin.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgReadUtil {

    private static final Logger Log = LoggerFactory.getLogger(MsgReadUtil.class);

	private static final String MSG_READ_KEY = "msgread:";

	/**
	 * A single queue key shared by all messages; getMsgReadQueueKey always returns it.
	 */
	private static final String MSG_READ_QUEUE = "msgread:queue";
	/**
	 * Returns receiverid for each row of the given message whose status is 0.
	 */
	private static String GET_HISTORYMSGREAD =  " select receiverid from Social_Immsgread where msgid = ? and status = 0 ";

	// 已读队列的过期时间(秒)
	private static final int MSG_DESTROYED_TIME = 5184000;
	// 消息已读用户的过期时间(秒)
	private static final int MSG_IAKE_RECEIPT_DESTROYED_TIME = 604800;

	private static RedisPoolMgr redisPoolMgr = null;
	
	/**
	 * Public and static; getInstance overwrites it with a new object on each call while Redis is
	 * available.
	 */
	public static MsgReadUtil instance = null;

	/**
	 * Fetches the Redis manager and builds a new instance on every call. When the manager is null,
	 * it returns the previous instance, which is null if none was ever made.
	 */
	public static MsgReadUtil getInstance() {
		redisPoolMgr = RedisPoolMgr.getInstance();
		if(redisPoolMgr != null){
			instance =  new MsgReadUtil();
		}
		return instance;
	}

	
	private MsgReadUtil(){ 
		
	}

	public long getMsgReadQueueCount(){
		long count=0;
		try {
           // The upper bound is twice the current time in milliseconds, above any stored
           // timestamp, so every queued entry is counted; 0 is returned on error.
           count = redisPoolMgr.zcount(MSG_READ_QUEUE, 0L, System.currentTimeMillis() * 2);
		}catch (Exception e){
			Log.error("MsgReadUtil,getMsgReadQueueCount.error:{}",e.getMessage());
		}
	 return count;
	}


	public Set<String> getMsgReadQueue(long start, long end){
		Set<String> result = new HashSet<String>();
		try {
			// Reads entries by rank, oldest score first; for example, start 0 and end 99 return up
			// to 100 entries. An error yields an empty set.
			result = redisPoolMgr.zrange(MSG_READ_QUEUE, start, end);
		}catch (Exception e){
			Log.error("MsgReadUtil,getMsgReadQueue.error:{},start:{},end:{}",e.getMessage(),start,end);
		}
	  return result;
	}

	/**
	 * 消息已读数据缓存队列移除数据
	 */
	public void removeMsgReadQueue(long start,long end){
		try {
			// Callers should pass the same rank range they just read, so that the entries
			// processed are the ones removed.
			redisPoolMgr.zremrangeByRank(MSG_READ_QUEUE, start, end);
		}catch (Exception e){
			Log.error("MsgReadUtil,removeMsgReadQueue.error:{},start:{},end:{}",e.getMessage(),start,end);
		}
	}


	/**
	 * For each id, it reads the cached readers or, on a miss, loads them from the database and
	 * caches them. A map value can be null when the Redis read fails.
	 */
	public Map<String, Object> getMsgRead(JSONArray msgIdArray) {

		Map<String, Object> result = new HashMap<String, Object>();

		for (int i = 0; i < msgIdArray.size(); i++) {
			String msgId = msgIdArray.getString(i);
			String key = getMsgReadKey(msgId);
			boolean msgReadKeyExist = isMsgReadKeyExist(key);
			Set<String> userIdList = new HashSet<String>();
			if (msgReadKeyExist) {
				userIdList = getMsgReadUsers(key);
			} else {
				userIdList = getMsgRead(msgId);
				saveSetsToRedis(msgId, userIdList);
			}
			result.put(msgId, userIdList);
		}

		return result;
	}

	/**
	 * Single-id form of the lookup in getMsgRead(JSONArray), with the same miss handling.
	 */
	public Set<String> getMsgReadById(String msgId) {
		String key = getMsgReadKey(msgId);
		boolean msgReadKeyExist = isMsgReadKeyExist(key);
		Set<String> userIdList = new HashSet<String>();
		if (msgReadKeyExist) {
			userIdList = getMsgReadUsers(key);
		} else {
			userIdList = getMsgRead(msgId);
			saveSetsToRedis(msgId, userIdList);
		}
		return userIdList;
	}

	/**
	 * On a miss, it seeds the cache from the database only when rows exist, so no "0" placeholder
	 * is written here, and then adds the user. The helpers catch their own Redis errors, so true
	 * does not prove each write landed.
	 */
	public boolean updateMsgReadStatus(String msgid, String userid){
	 try {
		 String key = getMsgReadKey(msgid);
		 boolean msgReadKeyExist = isMsgReadKeyExist(key);
		 if(msgReadKeyExist){
			 setMsgRead(key,userid);
		 }else{
			 Set<String> valueSet = getMsgRead(msgid);
			 if (null != valueSet && !valueSet.isEmpty()) {
				 saveSetsToRedis(msgid, valueSet);
			 }
			 setMsgRead(key,userid);
		 }
		 String msgReadQueueKey =getMsgReadQueueKey(key);
		 setMsgReadQueue(msgReadQueueKey,msgid,userid);

		 return true;
	 }catch (Exception e){
			Log.error("MsgReadUtil,updateMsgReadStatus.msgid:{},userid:{},error:{}",msgid,userid,e.getMessage());
		}
		return false;
	}

	/**
	 * 更新消息已读的队列
	 * @param key
	 * @param msgid
	 * @param userid
	 */
	private void  setMsgReadQueue(String key,String msgid,String userid){
		// Produces a JSON object with the fields msgid and userid, for example msgid m1 and userid
		// u1.
		Map<String,String> map = new HashMap<String,String>();
		map.put("msgid",msgid);
		map.put("userid",userid);
		String value = JSON.toJSONString(map);
		try {
			redisPoolMgr.zadd(key, System.currentTimeMillis(),value,MSG_DESTROYED_TIME);
		} catch (Exception e) {
			Log.error("MsgReadUtil,setMsgReadQueue.key:{},value:{},error:{}",key,value,e.getMessage());
		}
	}


	private void setMsgRead(String key,String value){
		try {
			// Re-applies the lifetime after each new reader, so an active message's set lives on
			// past the time of its first read.
			redisPoolMgr.zadd(key, System.currentTimeMillis(),value, MSG_IAKE_RECEIPT_DESTROYED_TIME);
			redisPoolMgr.addExpire(key,MSG_IAKE_RECEIPT_DESTROYED_TIME);
		} catch (Exception e) {
			Log.error("MsgReadUtil,setMsgRead.key:{},value:{},error:{}",key,value,e.getMessage());
		}
	}

	/**
	 * Every member gets a timestamp close to the current time. The loop stops at the first Redis
	 * error, and members written before it remain.
	 */
	private void setMsgRead(String key,Set<String> value){
		try {
			Iterator<String> i = value.iterator();
			while(i.hasNext()){
				redisPoolMgr.zadd(key, System.currentTimeMillis(),i.next(), MSG_IAKE_RECEIPT_DESTROYED_TIME);
			}
		} catch (Exception e) {
			Log.error("MsgReadUtil,setMsgRead batch.key:{},value:{},error:{}",key,value,e.getMessage());
		}
	}
	/**
	 * 将消息已读用户的信息存入redis中
	 * @param msgid
	 * @param userids
	 * @return
	 */
	public boolean saveSetsToRedis(String msgid, Set<String> userids) {
		// A null or empty set stores the placeholder "0" at score 0. That write is outside any
		// try, so a Redis error reaches the caller, yet the return is always true otherwise.
		String key = getMsgReadKey(msgid);
		if (null != userids && !userids.isEmpty()) {
			setMsgRead(key, userids);
		} else {
			redisPoolMgr.zadd(key, 0L, "0", MSG_IAKE_RECEIPT_DESTROYED_TIME);
		}
		return true;
	}

	private Set<String> getMsgReadUsers(String key){
		Set<String> valueSet = null;
		try {
			// The minimum score of 1.0 excludes the score-0 placeholder, so a key holding only "0"
			// yields an empty set. A Redis error yields null.
			valueSet = redisPoolMgr.zrangeByScore(key, 1.0, System.currentTimeMillis() * 2);
		} catch (Exception e) {
			Log.error("MsgReadUtil,getMsgReadUsers,key:{},error:{}",key,e.getMessage());
		}
		return valueSet;
	}

	private boolean isMsgReadKeyExist(String key){
		boolean isExist = false;
		try {
			// A Redis error counts as "not cached", so callers fall back to the database.
			isExist = redisPoolMgr.exists(key);
		} catch (Exception e) {
			Log.error("MsgReadUtil,isMsgReadKeyExist,key:{},error:{}",key,e.getMessage());
		}
		return isExist;
	}


	/**
	 * Returns the ids collected before any error; the connection, statement and result set are
	 * closed in finally.
	 */
	private Set<String> getMsgRead(String msgId) {
		Set<String> userIdList = new HashSet<String>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(GET_HISTORYMSGREAD);
			pstmt.setString(1, msgId);
			rs = pstmt.executeQuery();
			while(rs.next()){
				userIdList.add(rs.getString("receiverid"));
			}
		} catch (Exception e) {
			Log.error("MsgReadUtil.getMsgRead error.msgId:{},error:{}",msgId,e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return userIdList;
	}
	/**
	 * 返回消息已读队列的key
	 * @param key
	 * @return
	 */
	private String getMsgReadQueueKey(String key){
		// Ignores its argument and always gives the shared queue key.
		return MSG_READ_QUEUE;
	}


	private String getMsgReadKey(String key){
		// Prefixes the message id; for example, "abc" becomes "msgread:abc".
		return MSG_READ_KEY+key;
	}
}
