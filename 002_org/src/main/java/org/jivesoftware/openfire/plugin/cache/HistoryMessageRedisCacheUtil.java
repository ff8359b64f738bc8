/*
 * Caches chat messages in Redis and later writes them into the relational database. saveHistoryMsg
 * stores each message as a hash with a time-to-live, plus a second "sync" hash copy. It adds the
 * message key to each viewer's per-conversation sorted set, scored by send time, and enqueues the
 * sync key in history:queue. A single-thread scheduler started from getInstance calls run(), which
 * drains that queue through record2Db into HistoryMsg, HistoryMsgRecently and the per-user right
 * tables, then deletes the sync hashes. Reads, withdraws, deletes and ding edits act on the same
 * cached hashes and conversation sets, and every method goes through the static redisPoolMgr that
 * getInstance assigns.
 */
package org.jivesoftware.openfire.plugin.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.emessage.multirouter.messagemanager.MessageStatisticsUtil;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.TimerTaskUtil;
import com.zalmevel.util.subtable.historymsg.CreateHistoryMsgTableUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.database.DbConnectionManager.DatabaseType;
import org.jivesoftware.database.SchemaManager;
import org.jivesoftware.openfire.plugin.util.ConverIDUtil;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.UDIDUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryMessageRedisCacheUtil implements Runnable
{
	private static final Logger Log = LoggerFactory.getLogger(HistoryMessageRedisCacheUtil.class);
	/**
	 * Serialises stop() and reStart() so that two callers cannot shut down and replace the
	 * scheduler at the same time.
	 */
	private final static ReentrantLock reentrantLock = new ReentrantLock();
	/**
	 * Prefix of the cached message hash, which expires after HISTORYMSG_EXPIRE; see getMsgKey for
	 * the optional target suffix.
	 */
	public static final String HISTORY_MSG = "history:msg:";
	/**
	 * Prefix of the sync copy of a message; these keys are the members of HISTORY_TO_DB_QUEUE and
	 * run() deletes them once processed.
	 */
	public static final String HISTORY_MSG_SYNC = "sync:history:msg:";
	private static ScheduledThreadPoolExecutor scheduled;
	/**
	 * Sorted set of sync keys scored by send time; run() reads it from the lowest score upward.
	 */
	private static final String HISTORY_TO_DB_QUEUE = "history:queue";
	/**
	 * Prefix of the per-user conversation sorted sets, built by getConversationIDKey as
	 * history:conv:<targetId>:<userId>.
	 */
	private static final String HISTORY_CONVERSATION = "history:conv:";
	/**
	 * Receives JSON copies of messages whose database insert threw, scored by the time of failure.
	 */
	private static final String HISTORY_TO_DB_QUEUE_ERROR = "history:errorqueue";
	private static HistoryMessageRedisCacheUtil instance = null;
	private static RedisPoolMgr redisPoolMgr = null;
	/**
	 * Passed to deleteExpiredData after each history read as the limit for one conversation set.
	 */
	private static final int MAX_MESSAGE_STORE_QUANTITY_OF_TARGETID = 500;
	/**
	 * Time-to-live in seconds for cached message and conversation keys; the default 604800 is 7 ×
	 * 86400, or seven days.
	 */
	private static final int HISTORYMSG_EXPIRE = JiveGlobals.getIntProperty("HISTORYMSG_EXPIRE", 604800);
	
	private static String INSERT_HISTORYMSG = "INSERT INTO HistoryMsg (fromUserId,targetId,targetType,GroupId,classname,msgContent,extra,type,imageUri,dateTime,msgid,fullAmount,updatetime) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Default Recently insert, used when the database type matches neither branch in record2Db or
     * record2DbBatch.
     */
    private static String INSERT_HISTORYMSGRECENTLY = "INSERT INTO HistoryMsgRecently (fromUserId,targetId,targetType,GroupId,classname,msgContent,extra,type,imageUri,dateTime,msgid,fullAmount) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Variant for oracle, dm, st, jc, ob and gs, where the id column is filled from the
     * HistoryMsgRecently_id sequence.
     */
    private static String INSERT_HISTORYMSGRECENTLY_oracle = "INSERT INTO HistoryMsgRecently (id,fromUserId,targetId,targetType,GroupId,classname,msgContent,extra,type,imageUri,dateTime,msgid,fullAmount) VALUES (HistoryMsgRecently_id.nextval,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static String INSERT_HISTORYMSGRECENTLY_mysql = "INSERT INTO HistoryMsgRecently (fromUserId,targetId,targetType,GroupId,classname,msgContent,extra,type,imageUri,dateTime,msgid,fullAmount) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * One row per viewer who may see a message; isdel is always written as 0 here.
     */
    private static String INSERT_SOCIALHISTORYMSGRIGHT = "INSERT INTO Social_historyMsgRight (userId, msgId,isdel,datetime) VALUES (?,?,?,?)";
    private static String INSERT_SOCIALHISTORYMSGRECENTLYRIGHT = "INSERT INTO Social_historyMsgRecentlyRight (userId, msgId,isdel,datetime,groupId) VALUES (?,?,?,?,?)";
    /**
     * Fallback source for getMsgReceiverIds when the cached userRight field is absent.
     */
    private static String SELECT_SOCIAL_HISTORYMSGRIGHT_BY_MSGID = " select * from Social_historyMsgRight where  msgId = ? ";
	
	private HistoryMessageRedisCacheUtil() {};
	
	/**
	 * Creates the singleton once under the class monitor and starts the scheduler at that moment.
	 * It re-reads the pool on every call and returns null whenever RedisPoolMgr has no instance,
	 * even though the singleton already exists.
	 */
	public static HistoryMessageRedisCacheUtil getInstance() 
	{
		if (instance == null)
		{
			synchronized (HistoryMessageRedisCacheUtil.class)
			{
				if (instance == null)
				{
					instance = new HistoryMessageRedisCacheUtil();
					//判断是否需要运行延时队列    false:不执行没有默认
					boolean needRunTimerTaskUtil = TimerTaskUtil.needRunTimerTaskUtil();
					// When this check is false, start() is never called and scheduled stays null.
					// stop() and reStart() then leave the scheduler unset.
					if(needRunTimerTaskUtil) {
						start();
						Log.info("HistoryMessageRedisCacheUtil scheduled start");
					}
				}
			}
		}
		// Static methods such as run() and getMsgReceiverIds use redisPoolMgr directly, so it must
		// have been set by an earlier call to this method.
		redisPoolMgr = RedisPoolMgr.getInstance();
		if (redisPoolMgr == null)
		{
			return null;
		}
		return instance;
	}
	
	/**
	 * 将历史消息存入redis并加入落库队列 全部成功返回true
	 * @param msgid  操作的消息的id
	 * @param map	存入历史消息redis中的map
	 * @param userRight	发消息的接收用户 可看到此消息的用户集合
	 * @return true 全部存入成功 false 存入异常
	 */
	public boolean saveHistoryMsg(final String msgid, final Map<String, String> map,final Set<String> userRight)
	{
		// Any step may fail after earlier Redis writes have succeeded; those earlier writes are
		// not undone, and the method only reports false.
		boolean result = true;
        //基于会话Id的消息集合
        try
        {
			String targetid = map.get("targetid");
			int targetType = Integer.parseInt(map.get("targetType"));
			// Keys are built from the raw targetid before it is rewritten below. For example,
			// msgid m1 with targetid g9 gives history:msg:m1 for type 1 and history:msg:m1:g9 for
			// type 101.
			String msgKey = getMsgKey(msgid, targetid, targetType);
            String msgSyncKey = getMsgSyncKey(msgid, targetid, targetType);
			// For every type other than "1", the conversation id combines the target and the
			// sender through ConverIDUtil. The result is used only for the conversation set keys.
			if(!"1".equals(map.get("targetType"))) {
				targetid = ConverIDUtil.genaralTargetId(targetid, map.get("fromUserId"));
			}
            //插入 key列表以此所对应的会话Id结尾保证唯一性
            Set<String> zaddKeys = new HashSet<>();
            // Each viewer gets their own conversation set; the HashSet collapses duplicate user
            // ids into one key.
            for (String userid : userRight)
            {
               zaddKeys.add(getConversationIDKey(targetid,userid, targetType));
            }
            // sendTime must parse as a long. A bad or missing value throws, the exception is
            // caught below, and the method returns false before any Redis write.
            Long dateTime = Long.parseLong(map.get("sendTime"));
             redisPoolMgr.batchzaddKey(zaddKeys, dateTime, msgKey, HISTORYMSG_EXPIRE);
           
            //方式并发  导致value没有值时  值为null hmset 不能set null 会抛异常 现将null赋值成字符串
            Iterator<Entry<String, String>> it = map.entrySet().iterator();
            // Works on the caller's map itself, so the caller sees null values replaced by empty
            // strings.
            while (it.hasNext())
            {
                Entry<String, String> entry = it.next();
                //reids 序列化抛异常
                
                if (entry.getValue() == null)
                {
                    entry.setValue("");
                }
            }
            boolean hmset1 = redisPoolMgr.hmset(msgKey, map, HISTORYMSG_EXPIRE);
            // The sync copy gets -1 rather than the cached time-to-live; run() deletes it after
            // the message has been processed.
            boolean hmset2 = redisPoolMgr.hmset(msgSyncKey, map, -1);
             // The queue write counts as successful only when zadd returns 0.
             boolean zadd = redisPoolMgr.zadd(HISTORY_TO_DB_QUEUE, dateTime, msgSyncKey, -1) == 0;
             result = hmset1 && hmset2 && zadd;
          
        }
        catch (Exception e)
        {
            result = false;
            Log.error("record msg error :{} ", e);
        }
        return result;
	}
	
	
	
	
	/**
	 * 批量插入
	 */
	public boolean batchSaveHistoryMsg(final int targetType,final String fromUserId,
		final String targetId,final  List<Map<String, String>> maps,
		final boolean	isLastOne) {
		// Stores a page of messages fetched elsewhere into the requesting user's own cache. The
		// "timestamp" field serves as the msgid, and fromUserId serves as the key suffix for types
		// above 100.
		Map<String, Map<String, String>> keys_map = new HashMap<>();
		Map<String, Double> scoreMembers = new HashMap<>();
		 for(Map<String, String> temp : maps){
			 String msgkey = getMsgKey(temp.get("timestamp"),fromUserId, targetType);
			 keys_map.put(msgkey, temp);
			 // Scores use sendTime, so a missing or non-numeric sendTime throws
			 // NumberFormatException out of this method.
			 scoreMembers.put(msgkey,Double.parseDouble(temp.get("sendTime")));
		 }
		 //非单聊
		 String targetId_temp = targetId;
		 if (targetType != 1)
		 {
			 targetId_temp = ConverIDUtil.genaralTargetId(targetId, fromUserId);
		 }
		 // Adds the sentinel member history:msg:0 with score 0. When getHistoryList later meets
		 // it, it sets reload to "0" and drops the sentinel from the page.
		 if(isLastOne){
			 scoreMembers.put(HISTORY_MSG+"0", Double.valueOf("0"));
		 }
		 // Only the fromUserId conversation set is written; the zadd result is ignored and only
		 // the hash writes decide the return value.
		 redisPoolMgr.zadd(getConversationIDKey(targetId_temp, fromUserId, targetType), scoreMembers, HISTORYMSG_EXPIRE);
		 
		return redisPoolMgr.batchHmset(keys_map, HISTORYMSG_EXPIRE);
	}
	
	/**
	 * 更新撤回消息 仅更新redis缓存 不更新presistdata
	 */
	public boolean updateHistoryMsg(final String msgid, final String className,final String userId)
	{
	    // Only the unsuffixed history:msg:<msgid> key is checked, so a message cached under a
	    // target suffix (type above 100) is left unchanged and false is returned.
	    if (redisPoolMgr.exists(HISTORY_MSG + msgid))
		{
			redisPoolMgr.hsetex(HISTORY_MSG + msgid, "objectName", className, HISTORYMSG_EXPIRE);
			redisPoolMgr.hsetex(HISTORY_MSG + msgid, "content", "withdraw", HISTORYMSG_EXPIRE);
			Map<String, String> extra = new HashMap<>();
			extra.put("msg_id", msgid);
			extra.put("receiverids", "");
			extra.put("withdrawUserId", userId);
			DatabaseUtil db = new DatabaseUtil();
			// The users mentioned in the original message are read from the database and kept in
			// the withdraw extra.
			extra.put("msg_at_userid", db.getMsgAtUserId(msgid, userId));
			Map<String, Object> fullAmount = new HashMap<>();
			fullAmount.put("extra", extra);
			fullAmount.put("content", "withdraw");
			// fullAmount always carries this fixed withdraw type, while the objectName field
			// receives the className the caller passes in.
			fullAmount.put("objectName", "RC:InfoNtf:withdraw:RC:TxtMsg");
			redisPoolMgr.hsetex(HISTORY_MSG + msgid, "extra", JSON.toJSONString(extra), HISTORYMSG_EXPIRE);
			redisPoolMgr.hsetex(HISTORY_MSG + msgid, "fullAmount", JSON.toJSONString(fullAmount), HISTORYMSG_EXPIRE);
			// The sync copy exists only while the message waits in the queue, so a withdraw made
			// after run() has persisted it reaches Redis but not the database.
			if (redisPoolMgr.exists(HISTORY_MSG_SYNC + msgid))
			{
				redisPoolMgr.hsetex(HISTORY_MSG_SYNC + msgid, "objectName", className, -1);
				redisPoolMgr.hsetex(HISTORY_MSG_SYNC + msgid, "content", "withdraw", -1);
				redisPoolMgr.hsetex(HISTORY_MSG_SYNC + msgid, "extra", JSON.toJSONString(extra), -1);
				redisPoolMgr.hsetex(HISTORY_MSG_SYNC + msgid, "fullAmount", JSON.toJSONString(fullAmount), -1);
			}
			// Returns what zrank reports for the sync key in the queue, so the result reflects
			// that lookup rather than the success of the writes above.
			return redisPoolMgr.zrank(HISTORY_TO_DB_QUEUE, HISTORY_MSG_SYNC + msgid);
		}
		return false;
	}

	/**
	 * 获取会话历史消息 redisKey为 history:conv:targetid:userid
	 */
	public Map<String, Object> getHistoryList(final int targetType,final String fromUserId,
			final String targetId,final Long lastTime,  int pageSize)
	{
		Map<String, Object> result = new HashMap<>();
		Set<String> msgIdSet = new HashSet<>();
		// reload is "-1" by default. It becomes "0" when the sentinel or a message missing from
		// the database is found, and "1" when invalid ids are removed.
		result.put("reload", "-1");
		String targetId_temp = targetId;
		//非单聊
		if (targetType != 1)
		{
			targetId_temp = ConverIDUtil.genaralTargetId(targetId, fromUserId);
		}
		int offset = 0;
		// A lastTime in the past makes the page one larger; for example, pageSize 20 fetches 21
		// members. The offset stays 0 in both cases.
		if (lastTime < System.currentTimeMillis())
		{
			offset = 0;
			pageSize += 1;
		}
		String redisKey = getConversationIDKey(targetId_temp, fromUserId, targetType);
		// Returns members scored from 0 up to lastTime in descending score order, so the newest
		// messages come first.
		List<String> list = new ArrayList<>(redisPoolMgr.zrevrangeByScore(redisKey,
				Long.valueOf("0"), lastTime, offset, pageSize));
		if(list.contains(HISTORY_MSG+"0")) {
			result.put("reload", "0");
			list.remove(HISTORY_MSG+"0");
		}
		// The conversation set is trimmed with limit 500 only after the page has been read, so
		// this call never shortens the current result.
		redisPoolMgr.deleteExpiredData(redisKey, MAX_MESSAGE_STORE_QUANTITY_OF_TARGETID);
		List<Map<String, String>> msgObj = new ArrayList<>();
		//需要从数据库中取值 并判断是否需要把此msgId从key中移除掉
		DatabaseUtil db = new DatabaseUtil();
		List<String> invalMsgIdList = new ArrayList<>();
		for (String msgId : list)
		{
			if(msgObj.size() > pageSize) {
				continue;
			}
				
			// Only the prefix is removed, so a suffixed key such as history:msg:m1:g9 passes on
			// m1:g9 as the id.
			String realMsgId = msgId.replace(HISTORY_MSG, "");
			//从数据库取消息
			Map<String, String> historyMap = db.getMsgById(realMsgId, fromUserId,false);
			// At the first message missing from the database, that member and every older member
			// (scores 0 up to its own) are removed from the set, and the page stops there. For
			// example, a miss at score 500 also drops the members at 100 and 300. Any Redis error
			// during that cleanup is ignored.
			if (historyMap == null || historyMap.isEmpty())
			{
			    result.put("reload", "0");
			    try {
			    	Double score = redisPoolMgr.zscore(redisKey, msgId);
			    	Set<String> expireData = redisPoolMgr.zrangeByScore(redisKey, Double.valueOf(0), score);
			    	if(expireData != null && expireData.size() > 0) {
			    		redisPoolMgr.batchZrem(redisKey, expireData);
			    	}
			    }catch (Exception e) {
				}
				break;
			}else {
				msgObj.add(historyMap);
			}
		}
		result.put("msgObj", msgObj);
		result.put("msgIdSet", msgIdSet);
		if (invalMsgIdList.size() > 0)
		{
			delInvalidMsg(getConversationIDKey(targetId_temp, fromUserId, targetType),
					invalMsgIdList);
			result.put("reload", "1");
		}
		return result;
	}
	
	@Override
	public void run()
	{
		Log.info("HistoryMessageRedisCacheUtil task begin");
		//消息落库
		if (redisPoolMgr != null)
		{
			try
			{
				Set<String> msgSet;
				// Repeats until the queue is empty, taking the members at indices 0 through 10 on
				// each pass, lowest send time first.
				while ((msgSet = redisPoolMgr.zrange(HISTORY_TO_DB_QUEUE, 0, 10)).size() > 0)
				{
					
					//消息存入db
					List<Map<String, String>> msgidsList = redisPoolMgr.batchHgetall(new ArrayList<String>(msgSet));
					List<Map<String, String>> msgList = new ArrayList<>();
					for (Map<String, String> msgTemp : msgidsList)
					{
						if (msgTemp.size() == 0)
						{
							continue;
						}
						msgList.add(msgTemp);
					}
					//插入数据到DB中 如果发生错误 放入失败队列中
					try
					{
					    // On success the rows are committed. On failure the batch is copied as
					    // JSON into the error queue, so the queue entries can still be removed
					    // below.
					    record2Db(msgList);
					}
					catch (Exception e)
					{
					    List<String> msgErrorList = new ArrayList<>();
					    for (Map<String, String> temp : msgList)
					    {
					        msgErrorList.add(JSON.toJSONString(temp));
					    }
					    //分值为当前时间戳  保存30天
					    redisPoolMgr.batchzaddKey(HISTORY_TO_DB_QUEUE_ERROR, System.currentTimeMillis(), msgErrorList, 2592000);
					}
					
					//删除对应的sync数据
					for (String msgId : msgSet){
					    if(msgId != null && msgId.startsWith("sync")){
					        redisPoolMgr.del(msgId);
					    }
					}
					// Runs whether the insert succeeded or failed, so a failed message remains
					// only in the error queue. An exception before this point leaves the batch
					// queued, and the next scheduled run retries it.
					redisPoolMgr.batchZrem(HISTORY_TO_DB_QUEUE, msgSet);
				}
			}
			catch (Exception e)
			{
				// Any uncaught failure ends this run; the scheduler keeps running because the
				// exception does not leave run().
				Log.error("HistoryMessageRedisCacheUtil error:{},ex:{}" ,e.getMessage(), e);
			}
		}
		Log.info("HistoryMessageRedisCacheUtil task end");
	}
	
	
	/**
	 * 此Key 值为 history:conv:targetId:userId 表示某个用户历史消息的key
	 * 
	 * @param targetId
	 * @param userId
	 * @return
	 */
	private String getConversationIDKey(String targetId, String userId, int targetType)
	{
		// targetType is not used. For example, targetId g9 and userId u1 give history:conv:g9:u1.
		StringBuilder sbld = new StringBuilder(HISTORY_CONVERSATION);
		sbld.append(targetId);
		sbld.append(":");
		sbld.append(userId);
		return sbld.toString();
	}
	
	/**
	 * With subtable.historyMsg enabled, the table name comes from CreateHistoryMsgTableUtil using
	 * the formatted send time; otherwise HistoryMsg is used.
	 */
	private static String getInsertHistoryMsgSQL(String sendTime)
	{
		String tableName = "HistoryMsg";
		if (JiveGlobals.getBooleanProperty("subtable.historyMsg", false))
		{
			tableName = CreateHistoryMsgTableUtil.getTableName(sendTime);
		}
		String sql = "INSERT INTO " + tableName
				+ " (fromUserId,targetId,targetType,GroupId,classname,msgContent,extra,type,imageUri,dateTime,msgid,fullAmount,updatetime) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		return sql;
	}
	
	/**
	 * Inserts one HistoryMsg row on its own transaction connection, so each row commits or rolls
	 * back by itself.
	 */
	private static final void recordHistoryMsg(final Map<String, String> map)
			throws SQLException
	{
		boolean abortTransaction = false;
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = DbConnectionManager.getTransactionConnection();
			SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// sendTime holds epoch milliseconds and is formatted as yyyy-MM-dd HH:mm:ss.SSS. The
			// same string also selects the subtable.
			String sendTime = SDF_ALL_TIME_FORMAT.format(Long.parseLong(map.get("sendTime")));
			String updateTime = SDF_ALL_TIME_FORMAT.format(new Date());
			String imgUrl = map.get("imgUrl");
			// Keeps the last 100 characters; for example, a 130-character URL loses its first 30.
			if(imgUrl != null && imgUrl.length() > 100){
				imgUrl = imgUrl.substring(imgUrl.length() - 100);
				Log.error("imgUrl>100,map:{}",map);
			}
			
			DbConnectionManager.closeStatement(pstmt);
			String InsertHistoryMsgSQL = getInsertHistoryMsgSQL(sendTime);
			pstmt = conn.prepareStatement(InsertHistoryMsgSQL);
			pstmt.setString(1, map.get("fromUserId"));
			pstmt.setString(2, map.get("targetid"));
			// The database column stores the cached targetType plus one, so a cached 0 becomes 1.
			pstmt.setInt(3, (Integer.parseInt(map.get("targetType")) + 1));
			pstmt.setString(4, map.get("GroupId"));
			pstmt.setString(5, map.get("objectName"));
			pstmt.setString(6, map.get("content"));
			pstmt.setString(7, map.get("extra"));
			pstmt.setString(8, map.get("type"));
			pstmt.setString(9, imgUrl);
			pstmt.setString(10, sendTime);
			pstmt.setString(11, map.get("msgid"));
			pstmt.setString(12, map.get("fullAmount"));
			pstmt.setString(13, updateTime);
			pstmt.executeUpdate();
		}
		catch (SQLException e)
		{
			// Setting the flag makes closeTransactionConnection roll back instead of commit; the
			// exception is then rethrown to the caller.
			abortTransaction = true;
			Log.error("存入数据异常:HISTORYMSG msg:{},err:{}",map,e.getMessage());
			throw e;
		}
		finally
		{
			DbConnectionManager.closeStatement(pstmt);
			DbConnectionManager.closeTransactionConnection(conn, abortTransaction);
		}
	}	
	
		/**
		 * Stops at the first failing message; rows for earlier messages have already been
		 * committed by their own transactions.
		 */
		private static final void recordHistoryMsg(final List<Map<String, String>> list)
			throws SQLException{
		
		for(final Map<String, String> map : list){
			recordHistoryMsg(map);
		}
	}
	
	/**
	 * When update.history.batch is true, each message goes through its own full transaction. When
	 * it is false, which is the default, record2DbBatch handles the whole list.
	 */
	private static void record2Db(final List<Map<String, String>> list)
			throws Exception{
		if(JiveGlobals.getBooleanProperty("update.history.batch", false)){
			for(final Map<String, String> map : list){
				record2Db(map);
			}	
		}
		else{
			record2DbBatch(list);
		}
	}
	
	/**
	 * Writes the HistoryMsg row, the HistoryMsgRecently row and the per-viewer right rows for one
	 * message in a single transaction that is rolled back on SQLException. map must be non-null
	 * and carry sendTime, targetType and userRight.
	 */
	private static final void record2Db(final Map<String, String> map)
			throws SQLException
	{
		boolean abortTransaction = false;
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = DbConnectionManager.getTransactionConnection();
			SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String sendTime = SDF_ALL_TIME_FORMAT.format(Long.parseLong(map.get("sendTime")));
			String updateTime = SDF_ALL_TIME_FORMAT.format(new Date());
			String delUserIds = null;

			if (map != null)
			{
				if(map.containsKey("delUsers"))
				{
					delUserIds = map.get("delUsers");
				}
			}

			List<String> delUser = new ArrayList<>();
			if (delUserIds != null)
			{
				// delUsers lists viewers who have deleted the message; they get no right row
				// below.
				delUser = UDIDUtil.getList(delUserIds);
			}
			
			String imgUrl = map.get("imgUrl");
			if(imgUrl != null && imgUrl.length() > 100){
				imgUrl = imgUrl.substring(imgUrl.length() - 100);
				Log.error("imgUrl>100,map:{}",map);
			}
			// userRight is a comma-separated list of viewer ids. A missing field throws
			// NullPointerException, which is not a SQLException and so skips the rollback flag.
			List<String> userRightList = Arrays.asList(map.get("userRight").split(","));
			DbConnectionManager.closeStatement(pstmt);
			String InsertHistoryMsgSQL = getInsertHistoryMsgSQL(sendTime);
			pstmt = conn.prepareStatement(InsertHistoryMsgSQL);
			pstmt.setString(1, map.get("fromUserId"));
			pstmt.setString(2, map.get("targetid"));
			pstmt.setInt(3, (Integer.parseInt(map.get("targetType")) + 1));
			pstmt.setString(4, map.get("GroupId"));
			pstmt.setString(5, map.get("objectName"));
			pstmt.setString(6, map.get("content"));
			pstmt.setString(7, map.get("extra"));
			pstmt.setString(8, map.get("type"));
			pstmt.setString(9, imgUrl);
			pstmt.setString(10, sendTime);
			pstmt.setString(11, map.get("msgid"));
			pstmt.setString(12, map.get("fullAmount"));
			pstmt.setString(13, updateTime);
			pstmt.executeUpdate();
			
			String sql = INSERT_HISTORYMSGRECENTLY;
            // Oracle-style databases need the sequence-based insert; mysql and postgresql use the
            // plain column list.
            if(DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)
                || DbConnectionManager.getDatabaseType().equals(DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)){
                sql = INSERT_HISTORYMSGRECENTLY_oracle;
            }else if(DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType()) || DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                sql = INSERT_HISTORYMSGRECENTLY_mysql;
            }
			
			DbConnectionManager.closeStatement(pstmt);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, map.get("fromUserId"));
			pstmt.setString(2, map.get("targetid"));
			pstmt.setInt(3, (Integer.parseInt(map.get("targetType")) + 1));
			pstmt.setString(4, map.get("GroupId"));
			pstmt.setString(5, map.get("objectName"));
			pstmt.setString(6, map.get("content"));
			pstmt.setString(7, map.get("extra"));
			pstmt.setString(8, map.get("type"));
			pstmt.setString(9, imgUrl);
			pstmt.setString(10, sendTime);
			pstmt.setString(11, map.get("msgid"));
			pstmt.setString(12, map.get("fullAmount"));
			pstmt.executeUpdate();
		
			DbConnectionManager.fastcloseStmt(pstmt);
			pstmt = conn.prepareStatement(INSERT_SOCIALHISTORYMSGRIGHT);
			// A viewer is skipped when they cleared this conversation after the message was sent.
			// For example, a cleared time of 1000 and a sendTime of 900 give -100 < 0, so no row;
			// a sendTime of 1000 still gets a row. Viewers in delUsers are skipped as well.
			for(String useridString : userRightList){
				String emptyTime = redisPoolMgr.get("emptyHistoryMsgByConver:"+ map.get("GroupId") + ":" +useridString);
				if(emptyTime != null &&  !emptyTime.isEmpty()){
					long sendtime = Long.parseLong(map.get("sendTime"));
					long strtime = Long.parseLong(emptyTime);
					if(sendtime - strtime < 0){
						Log.info("record2Db conversation has empty no db map :{} ,userid :{} ",useridString);
						continue;
					}
				}
				
				if(delUser != null && !delUser.isEmpty() &&  delUser.contains(useridString)){
					Log.info("record2Db msg has delete no db map :{},userid :{}  ",map,useridString);
					continue;
				}
				
				pstmt.setString(1, useridString);
				pstmt.setString(2, map.get("msgid"));
				pstmt.setInt(3, 0);
				pstmt.setString(4, sendTime);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.clearBatch();
			// When xmpp.social_hisotymsgrecentlyright.save is on, the same viewers, with the same
			// skip rules, also get a row carrying the GroupId.
			if(JiveGlobals.getBooleanProperty("xmpp.social_hisotymsgrecentlyright.save", false)){
				DbConnectionManager.fastcloseStmt(pstmt);
				pstmt = null;
				pstmt = conn.prepareStatement(INSERT_SOCIALHISTORYMSGRECENTLYRIGHT);
				for(String useridString : userRightList){
					String emptyTime = redisPoolMgr.get("emptyHistoryMsgByConver:"+ map.get("GroupId") + ":" +useridString);
					if(emptyTime != null &&  !emptyTime.isEmpty()){
						long sendtime = Long.parseLong(map.get("sendTime"));
						long strtime = Long.parseLong(emptyTime);
						if(sendtime - strtime < 0){
							continue;
						}
					}
					if(delUser != null && !delUser.isEmpty() &&  delUser.contains(useridString)){
						continue;
					}
					pstmt.setString(1, useridString);
					pstmt.setString(2, map.get("msgid"));
					pstmt.setInt(3, 0);
					pstmt.setString(4, sendTime);
					pstmt.setString(5, map.get("GroupId"));
					pstmt.addBatch();
			    }
					pstmt.executeBatch();
					pstmt.clearBatch();
			}
		}
		catch (SQLException e)
		{
			abortTransaction = true;
			Log.error("存入数据异常:HISTORYMSG msg:{},err:{}",map,e.getMessage());
			throw e;
		}
		finally
		{
			DbConnectionManager.closeStatement( pstmt);
			DbConnectionManager.closeTransactionConnection(conn, abortTransaction);
		}
	}
	/**
	 * 消息批量入库 如果开启检查且消息已存在 则写入文件并跳过该消息
	 * @param list
	 * @throws Exception
	 */
	private static final void record2DbBatch(final List<Map<String, String>> list)
			throws Exception{
    	// Writes a list of messages: HistoryMsg rows first, each committed on its own connection,
    	// then the Recently and right rows batched on one shared transaction.
    	boolean abortTransaction = false;
		Connection conn = null;
		PreparedStatement pstmt2 = null;
		PreparedStatement pstmt3 = null;
		PreparedStatement pstmt4 = null;
		int recordCount = 0;
		int msgCount = 0;
		int rightCount = 0;
		int recentRightCount =0;
		try
		{
			conn = DbConnectionManager.getTransactionConnection();
			//逐条写入HistoryMsg
			recordHistoryMsg(list);
			//prepare statements
			String sql = INSERT_HISTORYMSGRECENTLY;
            if(DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)
                || DbConnectionManager.getDatabaseType().equals(DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)){
                sql = INSERT_HISTORYMSGRECENTLY_oracle;
            }else if(DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType()) || DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                sql = INSERT_HISTORYMSGRECENTLY_mysql;
            }
			pstmt2 = conn.prepareStatement(sql);
			pstmt3 = conn.prepareStatement(INSERT_SOCIALHISTORYMSGRIGHT);
			// Errors while preparing are ignored here. A null statement then throws
			// NullPointerException in the loop below, which bypasses the SQLException catch and
			// its rollback flag.
			pstmt4 = conn.prepareStatement(INSERT_SOCIALHISTORYMSGRECENTLYRIGHT);
		}catch (Exception e) {
		}
		
		try
		{
		int index = 0;
		for (final Map<String, String> map : list)
		{
			String imgUrl = map.get("imgUrl");
			if(imgUrl != null && imgUrl.length() > 100){
				imgUrl = imgUrl.substring(imgUrl.length() - 100);
				Log.error("imgUrl>100,map:{}",map);
				//截断
			}
			
			List<String> userRightList = Arrays.asList(map.get("userRight").split(","));
			String fromUserId = map.get("fromUserId");
			int targetType = (Integer.parseInt(map.get("targetType")) + 1);
			String objectName = map.get("objectName");
			String groupId = map.get("GroupId");
			SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String sendTime = SDF_ALL_TIME_FORMAT.format(Long.parseLong(map.get("sendTime")));
			String updateTime = SDF_ALL_TIME_FORMAT.format(new Date());
			String delUserIds = null;

			if (map != null)
			{
				if(map.containsKey("delUsers")) 
				{
					delUserIds = map.get("delUsers");
				}
			}

			List<String> delUser = new ArrayList<>();
			if (delUserIds != null)
			{
				delUser = UDIDUtil.getList(delUserIds);
			}
			// When checkMessage is on, a message that DatabaseUtil reports as already stored is
			// written as JSON to historyMessage.txt. It then gets no Recently, right or statistics
			// entries.
			boolean checkMessage = JiveGlobals.getBooleanProperty("checkMessage", false);
			if(checkMessage) {
				//判断消息是否已经在数据库中存在
				DatabaseUtil du = new DatabaseUtil();
				boolean msgExisted = du.isHistoryMsgExisted(map.get("targetid"), map.get("msgid"));
				if(msgExisted) {
					String jsonString = JSON.toJSONString(map);
					//已存在的消息写入文件
					SchemaManager.writeErrorSqlToFile(jsonString, "", "historyMessage.txt");
					continue;
				}
			}

			pstmt2.setString(1, map.get("fromUserId"));
			pstmt2.setString(2, map.get("targetid"));
			pstmt2.setInt(3, (Integer.parseInt(map.get("targetType")) + 1));
			pstmt2.setString(4, map.get("GroupId"));
			pstmt2.setString(5, map.get("objectName"));
			pstmt2.setString(6, map.get("content"));
			pstmt2.setString(7, map.get("extra"));
			pstmt2.setString(8, map.get("type"));
			pstmt2.setString(9, imgUrl);
			pstmt2.setString(10, sendTime);
			pstmt2.setString(11, map.get("msgid"));
			pstmt2.setString(12, map.get("fullAmount"));
			pstmt2.addBatch();
			msgCount ++;

			// Applies the same skip rules as record2Db: viewers who cleared the conversation after
			// the send time, and viewers listed in delUsers.
			for(String useridString : userRightList){
				String emptyTime = redisPoolMgr.get("emptyHistoryMsgByConver:"+ map.get("GroupId") + ":" +useridString);
				if(emptyTime != null &&  !emptyTime.isEmpty()){
					long sendtime = Long.parseLong(map.get("sendTime"));
					long strtime = Long.parseLong(emptyTime);
					if(sendtime - strtime < 0){
						Log.info("record2Db conversation has empty no db map :{} ,userid :{} ",useridString);
						continue;
					}
				}

				if(delUser != null && !delUser.isEmpty() &&  delUser.contains(useridString)){
					Log.info("record2Db msg has delete no db map :{},userid :{}  ",map,useridString);
					continue;
				}

				pstmt3.setString(1, useridString);
				pstmt3.setString(2, map.get("msgid"));
				pstmt3.setInt(3, 0);
				pstmt3.setString(4, sendTime);
				pstmt3.addBatch();
				rightCount++;
			}
			if(JiveGlobals.getBooleanProperty("xmpp.social_hisotymsgrecentlyright.save", false)){
				for(String useridString : userRightList){
					String emptyTime = redisPoolMgr.get("emptyHistoryMsgByConver:"+ map.get("GroupId") + ":" +useridString);
					if(emptyTime != null &&  !emptyTime.isEmpty()){
						long sendtime = Long.parseLong(map.get("sendTime"));
						long strtime = Long.parseLong(emptyTime);
						if(sendtime - strtime < 0){
							continue;
						}
					}
					if(delUser != null && !delUser.isEmpty() &&  delUser.contains(useridString)){
						continue;
					}
					pstmt4.setString(1, useridString);
					pstmt4.setString(2, map.get("msgid"));
					pstmt4.setInt(3, 0);
					pstmt4.setString(4, sendTime);
					pstmt4.setString(5, map.get("GroupId"));
					pstmt4.addBatch();
					recentRightCount++;
			    }
			}
			
			//消息统计
			if(JiveGlobals.getBooleanProperty("message.statistics", true) && (targetType == 1 || targetType == 2)){
				MessageStatisticsUtil.recordMsg2Redis(fromUserId,userRightList,targetType,groupId);
			}
		}
			// All three batches run once after the loop on the shared transaction. pstmt4 runs
			// even when it holds no rows because the recently-right flag is off.
			pstmt2.executeBatch();
			pstmt2.clearBatch();
			pstmt3.executeBatch();
			pstmt3.clearBatch();
			pstmt4.executeBatch();
			pstmt4.clearBatch();
		}
		catch (SQLException e)
		{
			// Rolls back only the batched Recently and right rows; the HistoryMsg rows were
			// committed earlier.
			abortTransaction = true;
			Log.error("存入数据异常:msg:{},err:{}",list,e.getMessage());
			throw e;
		}
		finally
		{
			try {
			DbConnectionManager.closeStatement( pstmt2);
			DbConnectionManager.closeStatement( pstmt3);
			DbConnectionManager.closeStatement( pstmt4);
			}catch (Exception e) {
			}
			DbConnectionManager.closeTransactionConnection(conn, abortTransaction);
		}
    }
	
	/**
	 * 结束定时器
	 */
	public static void stop()
	{
		// Does nothing when no scheduler was created or it is already shut down. After this call,
		// only reStart can schedule run() again.
		reentrantLock.lock();
		try
		{
		if (scheduled != null && !scheduled.isShutdown())
		{
			scheduled.shutdown();
			Log.info("HistoryMessageRedisCacheUtil scheduled stop");
		}
		}
		finally
		{
		reentrantLock.unlock();
		}
	}
	
	/**
	 * 启动定时器
	 */
	private static void start()
	{
		// One thread runs run() first after 10 seconds and then every 300 seconds. Because the
		// single thread runs at a fixed rate, two runs never overlap; a run longer than 300
		// seconds delays the next one.
		scheduled = new ScheduledThreadPoolExecutor(1);
		scheduled.scheduleAtFixedRate(instance, 10, 300, TimeUnit.SECONDS);
	}
	
	/**
	 * Shuts down a running scheduler and then replaces it with a new one through start(). If a
	 * shutdown scheduler already exists, it is replaced directly.
	 */
	public static void reStart()
	{
		reentrantLock.lock();
		try
		{
		if (scheduled != null && !scheduled.isShutdown())
		{
			scheduled.shutdown();
			Log.info("HistoryMessageRedisCacheUtil scheduled had stopped");
		}
		if (scheduled != null && scheduled.isShutdown())
		{
			start();
			Log.info("HistoryMessageRedisCacheUtil had restarted");
		}
		}
		finally
		{
		reentrantLock.unlock();
		}
	}
	
	/**
	 * Returns the ids of the users allowed to see a message, reading the cached userRight field
	 * first and the Social_historyMsgRight table second.
	 */
	public static Set<String> getMsgReceiverIds(String msgId){
		
		Set<String> result = new HashSet<String>();
		if(redisPoolMgr != null){
			// The cache hit splits the stored comma-separated list and returns it without querying
			// the database.
			String userRight = redisPoolMgr.hget(HISTORY_MSG + msgId, "userRight");
			if(userRight != null){
				result.addAll(Arrays.asList(userRight.split(",")));
				return result;
			}
		}
		Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(SELECT_SOCIAL_HISTORYMSGRIGHT_BY_MSGID);
            pstmt.setString(1, msgId);
            rs = pstmt.executeQuery();
            while(rs.next()){
            	result.add(rs.getString("userId"));
            }
        }
        catch (SQLException e) {
        	// On a database error, the ids collected so far are returned and nothing is written
        	// back to the cache.
        	Log.error("getMsgReceiverIds,msgid:{},err:{}",msgId,e.getMessage());
        	return result;
        }
        finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        if(redisPoolMgr != null){
			// The ids read from the database are cached as a comma-joined userRight field, so the
			// next call is answered from Redis.
			redisPoolMgr.hsetex(HISTORY_MSG + msgId, "userRight", StringUtils.join(result, ","), HISTORYMSG_EXPIRE);
		}
		return result;
	}
	
	
	/**
	 * Removes the given members from the sorted set stored under key, returning false only if the
	 * Redis call throws.
	 */
	public boolean delInvalidMsg(final String key, final List<String> set)
	{
		Log.info("delInvalidMsg,key:{},set={}",key,set);
		boolean result = true;
		try{
			redisPoolMgr.zrem(key,set.toArray(new String[set.size()]));
		}
		catch (Exception e)
		{
			result = false;
			Log.error("HistoryMessageRedisCacheUtil ->delInvalidMsg  error,key:{},set:{}, err msg:{}",new Object[]{key,set,e.getMessage()});
		}
		finally {}
		return result;
	}
	
	/**
	 * 更改叮消息的  objectName为FW:CMDMsg
	 */
	public void updateDingClassName(String messageId,String msgContent)
	{
		// Rewrites only objectName and content on the unsuffixed message hash; the -1 expiry is
		// passed in place of the usual time-to-live.
		String messagekey = "history:msg:"+messageId;
		Map<String, String> map = new HashMap<String,String>();
		map.put("objectName", "FW:CMDMsg");
		map.put("content", msgContent);
		redisPoolMgr.hmset(messagekey, map, -1);
	}
	
	/**
	 * 更改叮消息为普通消息 
	 */
	public void revertDingClassName(String messageId,String msgContent)
	{
		// Undoes updateDingClassName by setting objectName back to RC:TxtMsg with the given
		// content.
		String messagekey = "history:msg:"+messageId;
		Map<String, String> map = new HashMap<String,String>();
		map.put("objectName", "RC:TxtMsg");
		map.put("content", msgContent);
		redisPoolMgr.hmset(messagekey, map, -1);
	}
	
	/**
	 * Only targetType above 100 adds the ":targetId" suffix; for example, msgid m1, target g9,
	 * type 101 gives history:msg:m1:g9.
	 */
	private String getMsgKey(String msgid, String targetId, Integer targetType)
	{
		StringBuilder key = new StringBuilder(HISTORY_MSG);
		key.append(msgid);
		if (targetType > 100)
		{
			key.append(":");
			key.append(targetId);
		}
		return key.toString();
	}
	
	/**
	 * Builds the same shape as getMsgKey under the sync prefix, so the two keys stay paired for a
	 * message.
	 */
	private String getMsgSyncKey(String msgid, String targetId, Integer targetType)
	{
		StringBuilder key = new StringBuilder(HISTORY_MSG_SYNC);
		key.append(msgid);
		if (targetType > 100)
		{
			key.append(":");
			key.append(targetId);
		}
		return key.toString();
	}
	
	/**
	 * Builds the conversation preview text without a sender name: some types map to a localized
	 * notice from the multirouter bundle, and others append the content. A null objectName or
	 * malformed JSON falls to the catch, which returns the raw content.
	 */
	private String getConversationContent(String sendId, String msgcontent,
			String objectName)
	{
		String pushContent;
		try
		{
			pushContent = msgcontent;
			if (objectName.equals("RC:VcMsg"))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.Vc", "multirouter");
			}
			if (objectName.equals("RC:LBSMsg"))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.lbs", "multirouter");
			}
			if (objectName.equals("FW:UniteMsg"))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.uniteMsg", "multirouter");
			}
			if ("RC:ExpMsg".equals(objectName))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.ExpMsg", "multirouter");
			}
			if (objectName.equals("RC:ImgMsg"))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.img", "multirouter");
			}
			if (objectName.equals("FW:CustomMsg"))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.shake", "multirouter");
			}
			if (objectName.equals("FW:attachmentMsg"))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.attachment", "multirouter")
						+ msgcontent;
			}
			if (objectName.equals("FW:CustomShareMsg")
					|| objectName.equals("FW:CustomShareMsgVote"))
			{
				pushContent = msgcontent;
			}
			if ("FW:VoIPMsg".equals(objectName))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.VoIPMsg", "multirouter")
						+ msgcontent;
			}
			if ("FW:Extension_Msg".equals(objectName))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.Extension_Msg", "multirouter");
			}
			if (objectName.equals("RC:PublicNoticeMsg"))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.PublicNotice", "multirouter")
						+ msgcontent;
			}
			if (objectName.equals("FW:PersonCardMsg"))
			{
				pushContent = LocaleUtils.getLocalizedString("push.notice.PersonCard", "multirouter")
						+ msgcontent;
			}
			/**
			 * 叮消息
			 */
			if ("FW:CMDMsg".equals(objectName))
			{

				// Ding messages nest JSON as para, then ding, then content. For example, content
				// "hi" inside ding inside para makes the preview "hi"; if any level is missing,
				// the raw content is kept.
				JSONObject msgcontentJSON = (JSONObject) JSON.parseObject(msgcontent);
				
				if (msgcontentJSON != null && msgcontentJSON.containsKey("para"))
				{
					String para = msgcontentJSON.getString("para");
					JSONObject paraJSON = (JSONObject) JSON.parseObject(para);
					if (paraJSON != null && paraJSON.containsKey("ding"))
					{
						String ding = paraJSON.getString("ding");
						JSONObject jsonJSON = (JSONObject) JSON.parseObject(ding);
						if (jsonJSON != null && jsonJSON.containsKey("content"))
						{
							pushContent = jsonJSON.getString("content");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.error("getConversationMsgContent,error:{},senderId:{},objectName:{},msgContent:{}",
					new Object[] { e.getMessage(), sendId, objectName, msgcontent });
			pushContent = msgcontent;
		}
		return pushContent;
	}
	
	/**
	 * Same mapping as getConversationContent but prefixed with the sender's name and a colon. A
	 * failed user lookup makes the catch return the bare content without the name.
	 */
	private String getConversationMsgContent(String sendId, String msgcontent,
			String objectName)
	{
		String pushContent;
		try
		{
			// The user is looked up as sendId|<lower-case SYSTEM_UDID>.
			User user = UserManager.getInstance()
					.getUser(sendId + "|" + ServerInfo.SYSTEM_UDID.toLowerCase());
			// Appending "" turns a null name into the text "null" rather than throwing.
			String pushBeforeText = user.getName() + "";
			pushContent = pushBeforeText + ":" + msgcontent;
			if (objectName.equals("RC:VcMsg"))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.Vc", "multirouter");
			}
			if (objectName.equals("RC:LBSMsg"))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.lbs", "multirouter");
			}
			if (objectName.equals("FW:UniteMsg"))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.uniteMsg", "multirouter");
			}
			if ("RC:ExpMsg".equals(objectName))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.ExpMsg", "multirouter");
			}
			if (objectName.equals("RC:ImgMsg"))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.img", "multirouter");
			}
			if (objectName.equals("FW:CustomMsg"))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.shake", "multirouter");
			}
			if (objectName.equals("FW:attachmentMsg"))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.attachment", "multirouter")
						+ msgcontent;
			}
			if (objectName.equals("FW:CustomShareMsg")
					|| objectName.equals("FW:CustomShareMsgVote"))
			{
				pushContent = pushBeforeText + ":" + msgcontent;
			}
			if ("FW:VoIPMsg".equals(objectName))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.VoIPMsg", "multirouter")
						+ msgcontent;
			}
			if ("FW:Extension_Msg".equals(objectName))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.Extension_Msg", "multirouter");
			}
			if (objectName.equals("RC:PublicNoticeMsg"))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.PublicNotice", "multirouter")
						+ msgcontent;
			}
			if (objectName.equals("FW:PersonCardMsg"))
			{
				pushContent = pushBeforeText + ":"
						+ LocaleUtils.getLocalizedString("push.notice.PersonCard", "multirouter")
						+ msgcontent;
			}
			/**
			 * 叮消息
			 */
			if ("FW:CMDMsg".equals(objectName))
			{

				JSONObject msgcontentJSON = (JSONObject) JSON.parseObject(msgcontent);

				if (msgcontentJSON != null && msgcontentJSON.containsKey("para"))
				{
					String para = msgcontentJSON.getString("para");
					JSONObject paraJSON = (JSONObject) JSON.parseObject(para);
					if (paraJSON != null && paraJSON.containsKey("ding"))
					{
						String ding = paraJSON.getString("ding");
						JSONObject jsonJSON = (JSONObject) JSON.parseObject(ding);
						if (jsonJSON != null && jsonJSON.containsKey("content"))
						{
							pushContent = pushBeforeText + ":" + jsonJSON.getString("content");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.error("getConversationMsgContent,error:{},senderId:{},objectName:{},msgContent:{}",
					new Object[] { e.getMessage(), sendId, objectName, msgcontent });
			pushContent = msgcontent;
		}
		return pushContent;
	}
	
	/**
	 * 更新数据库中的会话记录
	 * 
	 * @param targetId
	 *            会话id
	 * @param userId
	 *            用户id
	 * @param msgContent
	 *            会话的内容
	 * @param content
	 *            消息内容
	 * @param objectName
	 *            消息类型
	 * @param sharetypename
	 *            共享的类型
	 * @param sharetype
	 *            extra中sharetype
	 * @param msgId
	 *            msgId
	 * @param lasttime
	 *            最后消息时间
	 */
	private void updateConversation(String targetId, String userId,
			String msgContent, String content, String objectName,
			String sharetypename, String sharetype, String msgId,
			String lasttime)
	{
		// Updates the social_IMRecentConver row matched by user, target and msgId. The msgId
		// itself is not changed, and errors are only logged.
		Connection con = null;
		PreparedStatement pstmt = null;
		try
		{
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(" UPDATE social_IMRecentConver set msgContent = ?,content= ?,objectName= ?, sharetypename= ?,sharetype= ?,lasttime= ? where userId = ? and targetId = ? and msgId = ?  ");
			pstmt.setString(1, msgContent);
			pstmt.setString(2, content);
			pstmt.setString(3, objectName);
			pstmt.setString(4, sharetypename);
			pstmt.setString(5, sharetype);
			pstmt.setString(6, lasttime);
			pstmt.setString(7, userId);
			pstmt.setString(8, targetId);
			pstmt.setString(9, msgId);
			pstmt.executeUpdate();
		}
		catch (SQLException e)
		{
			Log.error("updateConversation ,error :{} ,e :{},targetId :{} ,userId :{} ",
					e.getMessage(),e,targetId,userId);
		}
		finally
		{
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
	
	/**
	 * For each id, marks the message deleted for userId and removes it from that user's
	 * conversation set. If the removed message was the one shown as the conversation preview, the
	 * cached summary and database row move to the newest remaining message. Any exception stops
	 * processing of the remaining ids.
	 */
	public void deleteHistoryMsg(final String userId,final String... msgids)
	{
		try{
		//删除后重新取history:conv:targetid:userid中的最新一条消息
		try
		{
			for(final String str : msgids){
				if(str != null){
					String msgKey = HISTORY_MSG+str;
					// Looks up the unsuffixed key first and falls back to the key suffixed with
					// the deleting user's id.
					Map<String, String> temp = redisPoolMgr.hgetall(msgKey);
					if(temp.size() == 0){
						msgKey = HISTORY_MSG+str+":"+userId;
						temp = redisPoolMgr.hgetall(msgKey);
					}
					if(temp.size() > 0)
					{
						String targetid = temp.get("targetid");
						int targetType = Integer.parseInt(temp.get("targetType"));
						if(1 != targetType){
							// Non-single chats rebuild the conversation id from the message's
							// toUserid field.
							targetid = ConverIDUtil.genaralTargetId(targetid, temp.get("toUserid"));
						}
						String delUsers = null;
						if(temp.containsKey("delUsers")){
							delUsers = temp.get("delUsers");
						}
						// Adds userId to delUsers so that record2Db and record2DbBatch skip this
						// viewer's right row if the message is still queued.
						if(delUsers != null && !delUsers.isEmpty()){
							delUsers = delUsers +","+userId;
						}else{
							delUsers = userId;
						}
						temp.put("delUsers", delUsers);
						redisPoolMgr.hmset(msgKey, temp, HISTORYMSG_EXPIRE);
						redisPoolMgr.zrem(getConversationIDKey(targetid, userId, targetType), msgKey);
						// Takes the single newest member scored from 0 up to now after the
						// removal.
						List<String> list = new ArrayList<>(redisPoolMgr.zrevrangeByScore(getConversationIDKey(targetid,userId, targetType),
									Long.valueOf("0"), Long.valueOf(System.currentTimeMillis()), 0, 1));
						if(list != null && list.size() > 0){
							Map<String,String> historyMap = redisPoolMgr.hgetall(list.get(0));
							String redisConverKey = "conversation:itmes:"+ targetid + ":"+ userId;
							Map<String,String> converMap = redisPoolMgr.hgetall(redisConverKey);
							//如果删除的是会话中展示的消息 用最新的一条消息修改会话
							String fromUserId = historyMap.get("fromUserId");
							String converMapMsgId = converMap.get("msgid");
							// Only a deleted message that the cached conversation currently shows
							// triggers rewriting the summary.
							if(str.equals(converMapMsgId)){
								String sendTime = historyMap.get("sendTime");
								String objectName = historyMap.get("objectName");
								String msgcontent = this.getConversationMsgContent(fromUserId,
										historyMap.get("content"), objectName);
								String content = this.getConversationContent(fromUserId,
										historyMap.get("content"), objectName);
								redisPoolMgr.hset(redisConverKey,"lasttime" , sendTime);
								redisPoolMgr.hset(redisConverKey,"msgcontent" , msgcontent);
								redisPoolMgr.hset(redisConverKey,"sendId" , fromUserId);
								// The new msgid comes from the remaining message's timestamp
								// field.
								redisPoolMgr.hset(redisConverKey,"msgid" , historyMap.get("timestamp"));
								redisPoolMgr.hset(redisConverKey,"content" , content);
								redisPoolMgr.hset(redisConverKey,"objectName" , objectName);
								String extraStr = historyMap.get("extra");
								String sharetypename = null;
								String shareType = null;
								JSONObject extra = JSON.parseObject(extraStr);
								if (extra != null && extra.containsKey("sharetypename"))
								{
									sharetypename = extra.getString("sharetypename");
								}
								if (extra != null && extra.containsKey("sharetype"))
								{
									shareType = extra.getString("sharetype");
								}
								
								// Stale share fields are cleared when the new newest message has
								// none, so an old share type does not stay on the preview.
								if(sharetypename == null){
									redisPoolMgr.hdel(redisConverKey, "sharetypename");
								}else{
									redisPoolMgr.hset(redisConverKey,"sharetypename" , sharetypename);
								}
								
								if(shareType == null){
									redisPoolMgr.hdel(redisConverKey, "shareType");
								}else{
									redisPoolMgr.hset(redisConverKey,"shareType" , shareType);
								}
								// Passes the deleted id as msgId, so the database row that still
								// points at that message is the one updated.
								updateConversation(targetid, userId, msgcontent, content, objectName, sharetypename, shareType, str, sendTime);
							}
							
							
							// fromUserId is the sender of the newest remaining message. When
							// another user sent it and userId has not read the deleted message,
							// the unread count drops by one but never below 0.
							if(!userId.equals(fromUserId)){
								Set<String> readUsers = MsgReadUtil.getInstance().getMsgReadById(str);
								if(readUsers != null)	{
									if (!readUsers.contains(userId))
									{
										int unreadCount = Integer.parseInt(converMap.get("unreadcount"));
										if(unreadCount > 0 ){
											unreadCount --;
											redisPoolMgr.hset(redisConverKey,"unreadcount" , String.valueOf(unreadCount));
										}
									}
								}
							}
						}
					}
				}
			}
		}catch (Exception e)
		{
			Log.error("deleteHistoryMsg ,userid:{},err:{}" ,userId,e.getMessage());
		}
	    }finally {}
	}
}
