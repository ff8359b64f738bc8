/*
 * Keeps each user's recent-conversation list in Redis and periodically copies changed entries into
 * the social_IMRecentConver table. Each conversation is a Redis hash under
 * "conversation:itmes:<targetId>:<userId>". Per user, the sorted set "conversation:right:<userId>"
 * orders these keys by last-message time, "conversation:top:<userId>" holds the pinned keys, and
 * "conversation:direct:<userId>" records keys the user recently touched. Writers such as
 * saveConversation, the unread and top setters and the content updaters push changed keys into the
 * shared "conversation:queue" sorted set, and run, scheduled by getInstance, drains that queue
 * into the database through updateCon. On a read miss, getIMConversation and getTopConversation
 * load rows from the database and write them back into Redis.
 */
package org.jivesoftware.openfire.plugin.cache;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import com.zalmevel.util.LanguageUtil;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.TimerTaskUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.LuaFileConfig;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * Lazily created singleton that is also the Runnable given to the scheduler. All state is held in
 * static fields, so every caller and the scheduled task share the same script hash and pool
 * manager.
 */
public class ConversationRedisCacheUtil implements Runnable {
	private static final Logger Log = LoggerFactory.getLogger(ConversationRedisCacheUtil.class);
	public static final int MAX_CONVERSATION_COUNT = 300;

	/**
	 * Each element the batch-exists Lua script returns is compared with this value, and 1 marks a
	 * key that already exists.
	 */
	private static final Long EXISTS = 1l;
	/**
	 * The script is read through LuaFileConfig at most once per load, and its hash is cached in
	 * sha.
	 */
	private static final String BATCHEXISTS_FILE_NAME = "batchExists.lua";


	/**
	 * One worker thread runs run(). It is shut down only by stop().
	 */
	private static ScheduledThreadPoolExecutor scheduled = new ScheduledThreadPoolExecutor(1);


	/**
	 * 保存最近更新的队列到redis
	 */
	private static final String CONVERSATION_QUEUE = "conversation:queue";

	/**
	 * 会话在redis里面保存的前缀
	 */
	public static final String CONVERSATION_ITMES = "conversation:itmes:";

	/**
	 * Sentinel member added with score 0 to a user's right and top sorted sets once the set has
	 * been fully filled from the database. With score 0 it sorts below every real timestamp, so
	 * getIMConversation reaches it only after all real entries and then reports reload "0",
	 * meaning no further pages.
	 */
	public static final String CONVERSATION_RIGHT_HAD_INIT = "conversation:itmes:-1";
	/**
	 * 最近会话列表记录某个时间的有效用户，一个log,用作清理会话列表
	 */
	private static final String CONVERSATION_RIGHT = "conversation:right:";


	/**
	 * Prefix of the per-user sorted set of pinned conversation keys, for example
	 * "conversation:top:u1".
	 */
	private static final String CONVERSATION_TOP = "conversation:top:";

	/**
	 * Created once under the class lock in getInstance.
	 */
	private static ConversationRedisCacheUtil instance = null;
	/**
	 * Reassigned on every getInstance call, and the instance methods use it without a null check,
	 * so getInstance must have returned non-null before any of them is called.
	 */
	private static RedisPoolMgr redisPoolMgr = null;

	/**
	 * TTL in seconds for item hashes written by batchSaveConvRight and batchSaveConv. The default
	 * 15*24*60*60 is 1,296,000 seconds, that is 15 days.
	 */
	private static final int CONVERSATION_EXPIRE = JiveGlobals.getIntProperty("CONVERSATION_EXPIRE",15*24*60*60);
	private static final String DELETE_IMCONVERSATION = "DELETE FROM social_IMConversation WHERE targetid = ? ";
	/**
	 * The 17 placeholders are bound by position in updateCon, so any change to this column list
	 * must be mirrored there.
	 */
	private static final String INSERT_IMRECENTCONVER = "INSERT INTO social_IMRecentConver (userid,targetid,isdel,istop,unreadcount,updatetime,sendId,targettype,msgId,msgcontent,targetname,lasttime,objectname,content,sharetypename,sharetype,isAt) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String SELECT_IMRECENTCONVER = "SELECT userid FROM social_IMRecentConver WHERE targetid = ? ";
	private static final String UPDATE_IMRECENTCONVER = "UPDATE social_IMRecentConver SET isdel =?,unreadcount=? ,istop = ?,updatetime=? WHERE targetid =? AND userid =?";
	private static final String DELETE_IMRECENTCONVER = "DELETE FROM social_IMRecentConver WHERE targetid =? AND userid =?";



	private static final UserManager userManager = UserManager.getInstance();

	/**
	 * Cached hash of the loaded batch-exists script. The empty string means nothing has been
	 * loaded yet, and stop() resets it to empty.
	 */
	private static String sha = "";
	/**
	 * When true, saveConversation reloads the script on every call instead of reusing the cached
	 * hash.
	 */
	private static boolean needReloadSha = JiveGlobals.getBooleanProperty("multiRouter.conversation.needReloadSha", false);
	/**
	 * When false, saveConversation never uses the script and checks keys with batchExists.
	 */
	private static boolean luaMode = JiveGlobals.getBooleanProperty("multiRouter.conversation.luaMode", true);

	private ConversationRedisCacheUtil() {
	}

	/**
	 * Double-checked creation of the singleton. The scheduled task starts only when TimerTaskUtil
	 * allows it, first after 5 seconds and then every 300 seconds. Returns null when no Redis pool
	 * manager is available, even though the instance and its schedule may already exist.
	 */
	public static ConversationRedisCacheUtil getInstance() {
		if (instance == null) {
			synchronized (ConversationRedisCacheUtil.class) {
				if (instance == null) {
					instance = new ConversationRedisCacheUtil();
					boolean needRunTimerTaskUtil = TimerTaskUtil.needRunTimerTaskUtil();
					if (needRunTimerTaskUtil){
						Log.info("ConversationRedisCacheUtil scheduled start");
						scheduled.scheduleAtFixedRate(instance, 5, 300, TimeUnit.SECONDS);
					}
				}
			}
		}
		// Runs on every call, outside the lock, so a pool manager that becomes available later is
		// picked up by the next call.
		redisPoolMgr = RedisPoolMgr.getInstance();
		if (redisPoolMgr == null) {
			return null;
		}
		return instance;
	}


	/**
	 * Records one message into the recent-conversation hash of every receiver. Phase one seeds
	 * missing hashes from database rows or from a template copied from the sender's entry. Phase
	 * two overwrites the message fields, moves each key in its user's right set, bumps unread and
	 * mention counters and queues the keys for run(). Returns false only when phase one throws.
	 * Exceptions from phase two reach the caller.
	 */
	public boolean saveConversation(String targetId, String userId, Set<String> receiverIds, boolean needRecordUnreadCount, Map<String, String> map,boolean fromisNumber) {


		long time = System.currentTimeMillis();
		// Parsed outside the try, so a missing or non-numeric "lasttime" in map throws
		// NumberFormatException straight to the caller, before any Redis write.
		Long lastTime = Long.valueOf(map.get("lasttime"));
		String recentConverKey = getConversationItmesKeyHead(targetId);
		List<String> receiverIdsKeysList = new ArrayList<>();
		Map<String, Double> scoreMembers = new HashMap<>();
//        最近会话的初始化时间如果不对的话，要以参数带的为准
		Double time1 = Double.parseDouble(map.get("lasttime"));
		try {
//        首先确定每个人都有自己的最近会话id
			List<String> needInitReceiverIds = new ArrayList<>();
			// needInitReceiverIds and receiverIdsKeysList are filled in the same iteration order,
			// so index i names the same receiver in both lists and in the exists results read
			// below.
			for (String str : receiverIds) {
				needInitReceiverIds.add(str);
				str = recentConverKey + str;
				receiverIdsKeysList.add(str);
				scoreMembers.put(str, time1);
			}

			// 把receiverIds这么多个key通过lua判断是否存在，有就为null
			/*************lua start ************************/
			List<String> keys = new ArrayList<String>();
			List<String> args = new ArrayList<String>();
			// All keys are passed to the script as one key joined with "|". The results are read
			// back by position, so the i-th result must belong to the i-th receiver.
			String concatKey = StringUtils.join(receiverIdsKeysList.toArray(), "|");
			keys.add(concatKey);
			// Loads the script when lua mode is on and no hash is cached, or on every call when
			// needReloadSha is set. If the file cannot be read, sha stays empty and the
			// batchExists branch below is used.
			if(luaMode && (null == sha || "".equals(sha) || needReloadSha)) {
				String luaScript = new LuaFileConfig().readLuaFromFile(BATCHEXISTS_FILE_NAME);
				if(null == luaScript) {
					Log.error("luaScript is empty, please check the file:{}", BATCHEXISTS_FILE_NAME);
				} else {
					sha = redisPoolMgr.scriptLoad(luaScript);
				}
			}
			// In cluster mode, or without a script hash, existence is checked through batchExists
			// instead, which returns 1 for each existing key.
			if (luaMode && null != sha && !"".equals(sha) && !redisPoolMgr.isUserCluster()) {
				List<Object> keysExisteList = new ArrayList<>();
				keysExisteList = (List<Object>) redisPoolMgr.eval(sha,keys,args);
				if (keysExisteList != null) {
					for (int i = 0; i < keysExisteList.size(); i++) {
						Object o = keysExisteList.get(i);
						// The cast assumes the script returns integers, and a null element leaves
						// that receiver marked for seeding.
						if (null != o && EXISTS.longValue() == ((Long) o).longValue()) {
							needInitReceiverIds.set(i, null);
						}
					}
				}
			} else {
				List<Integer> keysExisteList = new ArrayList<>();
				keysExisteList = redisPoolMgr.batchExists(receiverIdsKeysList);
				if (keysExisteList != null) {
					for (int i = 0; i < keysExisteList.size(); i++) {
						int o = keysExisteList.get(i);
						if (o == 1) {
							needInitReceiverIds.set(i, null);
						}
					}
				}

			}
			/*************lua end ************************/

			needInitReceiverIds.removeAll(Collections.singleton(null));

			// Only receivers whose hash did not exist remain at this point, because existing ones
			// were nulled out and then removed.
			if (needInitReceiverIds.size() > 0) {
				// Database rows for every user of this target, keyed by userid. A null result,
				// which happens when any row lacks lasttime, is treated as no rows.
				Map<String, Map<String, String>> recentConveMap = getRecentConverByTargetId(targetId);
				if (recentConveMap == null) {
					recentConveMap = new HashMap<>();
				}
				// Guarantees an entry for the sender, built from the incoming message with flags
				// and counts zeroed, so the copy at the template lookup below always finds a
				// sender entry.
				if (recentConveMap.size() == 0 || !recentConveMap.containsKey(userId)) {
					Map<String, String> obMap = new HashMap<>();
					obMap.putAll(map);
					obMap.put("istop", "0");
					obMap.put("isdel", "0");
					obMap.put("unreadcount", "0");
					obMap.put("groupName", "");
					obMap.put("groupIconUrl", "");
					recentConveMap.put(userId, obMap);
				}
				Map<String, Map<String, String>> recentConverToRedis = new HashMap<>();
				for (String str : needInitReceiverIds) {
					// A receiver with a database row gets that row. Otherwise the receiver gets
					// the sender's entry with userid replaced and istop, isdel and unreadcount
					// reset to "0". For example, receiver u3 with no row copies u1's fields but
					// stores userid "u3".
					if (recentConveMap.get(str) != null) {
						recentConverToRedis.put(recentConverKey + str, recentConveMap.get(str));
					} else {
						Map<String, String> obMap = new HashMap<>();
						obMap.putAll(recentConveMap.get(userId));
						obMap.put("userid",str);
						obMap.put("istop", "0");
						obMap.put("isdel", "0");
						obMap.put("unreadcount", "0");
						recentConverToRedis.put(recentConverKey + str, obMap);
					}
				}
				// Fields are written with hsetnx and null or empty values are skipped, so a field
				// another writer set in the meantime is not overwritten. The phase below then
				// replaces the message fields anyway.
				for (Map.Entry<String, Map<String, String>> kvs : recentConverToRedis.entrySet()) {
					String key = kvs.getKey();
					for(Map.Entry<String,String> kv : kvs.getValue().entrySet()) {
						if (kv.getValue() == null || kv.getValue().isEmpty()) {
							continue;
						}
						redisPoolMgr.hsetnx(key,kv.getKey(),kv.getValue());
					}
				}
			}


		} catch (Exception e) {
			Log.error("ConversationRedisCacheUtil -> saveConversation, targetId:{},userId{}, map{},err:{},{}", targetId, userId, map, e.getMessage(),e);
			return false;
		}


		// Per-receiver maps collected in the loop and written in batches after it: item fields,
		// right-set scores, unread increments and mention increments.
		Map<String, Map<String, String>> conversation_itmes = new HashMap<>();
		Map<String, Map<String, Long>> conversation_right = new HashMap<>();


		Map<String, Map<String, Long>> updateConvUnread = new HashMap<>();
		String groupIconUrl = "";
		String groupType = "0";
		String groupTop = "0";
		String secretGroupType = "0";

		// Group metadata is read only for targettype "1". A missing group is ignored, which leaves
		// the defaults "", "0", "0" and "0".
		if ("1".equals(map.get("targettype"))) {
			try {
				groupIconUrl = (String) GroupManager.getInstance().getGroup(targetId).getProperties().getOrDefault("groupIconUrl", "");
				groupType = (String) GroupManager.getInstance().getGroup(targetId).getProperties().getOrDefault("groupType", "0");
				groupTop = (String) GroupManager.getInstance().getGroup(targetId).getProperties().getOrDefault("isTop", "0");
				secretGroupType = (String) GroupManager.getInstance().getGroup(targetId).getProperties().getOrDefault("secretGroupType", "0");
			} catch (GroupNotFoundException e) {
			}

		}

		Map<String, Map<String, Long>> updateConvAt = new HashMap<>();

		for (String str : receiverIds) {

			// Each receiver gets its own copy of the message fields. msg_at_userid is taken out so
			// it is used for the mention check but never stored in the hash.
			Map<String, String> mapTemp = new HashMap<>(map);
			String msg_at_userid = mapTemp.get("msg_at_userid");
			mapTemp.remove("msg_at_userid");
			mapTemp.put("msgcontent", map.get("msgcontent"));
			mapTemp.put("msgid", map.get("msgid"));
			mapTemp.put("userid", str);
			mapTemp.put("lasttime", String.valueOf(lastTime));
			// For targettype "0" the sender keeps the supplied targetname, while every other
			// receiver sees the sender's display name from getUserName.
			if ("0".equals(map.get("targettype"))) {
				if (userId.equals(str)) {
					mapTemp.put("targetname", map.get("targetname"));
				} else {
					mapTemp.put("targetname", getUserName(userId));
				}

			}

			if ("1".equals(map.get("targettype"))) {

				mapTemp.put("groupName", map.get("targetname"));
				mapTemp.put("groupIconUrl", groupIconUrl);
				mapTemp.put("groupType", groupType);
				mapTemp.put("groupTop", groupTop);
				mapTemp.put("secretGroupType", secretGroupType);
				//私密讨论群，要返回对应的单聊群的id
				if ("1".equals(secretGroupType)) {
					DatabaseUtil db = new DatabaseUtil();
					mapTemp.put("secretGroupTargetId", db.getSecretChatTargetId(str, targetId));
				}
				//// 锁群、禁言要改内容为 接收了一条消息
				if ("1".equals(secretGroupType) || "2".equals(secretGroupType)) {
					// The replacement text is always taken for language "zh", whatever the
					// receiver's language.
					mapTemp.put("msgcontent", LanguageUtil.getInstance().getLanguage(
							"zh", "receive.a.message"));
				}
			}
			// A new message always sets isdel back to "0", so a conversation hidden through
			// deleteOFConversation reappears.
			mapTemp.put("isdel", "0");
			conversation_itmes.put(recentConverKey + str, mapTemp);

			Map<String, Long> updateConvMemberTemp = new HashMap<>();
			// The right-set update has the shape right key → {item key → lastTime}, which places
			// the conversation by message time in that user's list.
			updateConvMemberTemp.put(recentConverKey + str, lastTime);
			conversation_right.put(getConversationRightKey(str), updateConvMemberTemp);
			//unreadcount最后更新
			if (needRecordUnreadCount) {
				// The sender's own unread count is incremented only when fromisNumber is false.
				// With sender A and receivers {A, B}, true increments only B, while false
				// increments both A and B.
				if (!userId.equals(str) || !fromisNumber) {
					updateConvMemberTemp = new HashMap<>();
					updateConvMemberTemp.put("unreadcount", 1L);
					updateConvUnread.put(recentConverKey + str, updateConvMemberTemp);
				}
			}
			// The sender is never marked. Any other receiver named in the comma list, or every
			// receiver when the value is "msg_at_all", gets isAt incremented by 1.
			if(!str.equals(userId) && msgAtUtil(str,msg_at_userid)) {
				Map<String, Long> updateConvIsAtTemp = new HashMap<>();
				updateConvIsAtTemp.put("isAt", 1L);
				updateConvAt.put(recentConverKey + str, updateConvIsAtTemp);
			}

		}

		if (updateConvAt != null && updateConvAt.size() > 0) {
			redisPoolMgr.batchHincrBy(updateConvAt);
		}

		batchSaveConvRight(conversation_itmes);
		redisPoolMgr.batchzaddKey(conversation_right);
		if (needRecordUnreadCount) {
			redisPoolMgr.batchHincrBy(updateConvUnread);
		}
		if (scoreMembers.size() > 0) {
			// Queue members are scored by message time, and the trailing 60*24*60*60 is 5,184,000
			// seconds, 60 days. run() takes the lowest scores, that is the oldest messages, first.
			redisPoolMgr.zadd(CONVERSATION_QUEUE, scoreMembers, 60*24*60*60);
		}


		return true;
	}



	/**
	 * Returns true when the mention value is "msg_at_all" or one of its comma-separated parts
	 * equals userId exactly. Parts are not trimmed, so "a, b" does not match user "b" because that
	 * part is " b". Null or empty input gives false.
	 */
	private boolean msgAtUtil(String userId, String msg_at_userid) {
		boolean result = false;
		try {
			if (msg_at_userid == null || msg_at_userid.isEmpty()){
				result = false;
			} else if ("msg_at_all".equals(msg_at_userid)) {
				result = true;
			}else {
				String[] msgAtStr = msg_at_userid.split(",");
				for (int i = 0; i < msgAtStr.length; i++) {
					String s = msgAtStr[i];
					if (s != null && s.equals(userId)) {
						result = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.error("msgAtUtil ,userId:{},msg_at_userid:{},error:{}",userId,msg_at_userid,e.getMessage());
		}
		return result;
	}


	/**
	 * Renames a conversation for the given receivers. A receiver whose hash has no targetname
	 * field is skipped and makes the result false, while the others are still updated.
	 */
	public boolean updateConTargetname(String targetId,String targetName, Set<String> receiverIds){
		boolean result = true;
		String keyHead = getConversationItmesKeyHead(targetId);
		List<String> receiverIdsKeys = new ArrayList<>();
		try {
			// msgidList holds each receiver's current targetname, aligned by index with
			// receiverIdsKeys.
			List<Object> msgidList = new ArrayList<Object>();
			for (String str : receiverIds) {
				str = keyHead + str;
				receiverIdsKeys.add(str);
				msgidList.add(redisPoolMgr.hget(str, "targetname"));
			}
			long time = System.currentTimeMillis();
			for (int i = 0;i < msgidList.size();i++){
				Object o = msgidList.get(i);
				if (o == null){
					result = false;
					continue;
				}
				// Both targetname and groupName are set, so one-to-one and group entries show the
				// new name.
				redisPoolMgr.hset(receiverIdsKeys.get(i),"targetname",targetName);
				redisPoolMgr.hset(receiverIdsKeys.get(i),"groupName",targetName);
				// Queued with the current time and a TTL of 24*60*60*7, which is 604,800 seconds,
				// 7 days.
				redisPoolMgr.zadd(CONVERSATION_QUEUE, time,receiverIdsKeys.get(i), 24*60*60*7);
			}
		}catch (Exception e){
			Log.error("ConversationRedisCacheUtil -> updateConTargetname, targetId:{},targetName{},err:{}",targetId,targetName,e.getMessage());
			result = false;
		}
		return	result;
	}


	/**
	 * Clears the last-message preview and unread count of one user's conversation. When the Redis
	 * hash exists, only Redis is changed and the key is queued, so run() later copies it into the
	 * database. Otherwise the database row is updated directly. The Redis branch also drops
	 * sendId, which the SQL branch leaves in place.
	 */
	public boolean updateConMsgContent(String userid,String targetId){
		boolean result = true;
		String str = getConversationItmesKeyHead(targetId) + userid;
		if (redisPoolMgr.exists(str)){
			redisPoolMgr.hdel(str,"msgcontent");
			redisPoolMgr.hdel(str,"content");
			redisPoolMgr.hdel(str,"objectName");
			redisPoolMgr.hdel(str,"sharetypename");
			redisPoolMgr.hdel(str,"sharetype");
			redisPoolMgr.hset(str,"unreadcount","0");
			redisPoolMgr.hdel(str,"sendId");
			// 60*24*60*30 is 2,592,000 seconds, 30 days of TTL for the queue entry.
			redisPoolMgr.zadd(CONVERSATION_QUEUE, System.currentTimeMillis(),str, 60*24*60*30);
		}else{
			Connection con = null;
			PreparedStatement pstmt = null;
			try {
				con = DbConnectionManager.getConnection();
				pstmt = con.prepareStatement("update  social_IMRecentConver   set msgcontent = '' ,unreadcount  = '0',objectName = '',sharetypename ='',sharetype='' where userid = ? and targetid = ? ");
				pstmt.setString(1,userid);
				pstmt.setString(2,targetId);
				pstmt.executeUpdate();
			} catch (SQLException e) {
				Log.error("updateConMsgContent ,error ,userid:{},targetid:{},errmsg:{},e:{}",userid,targetId,e.getMessage(),e);
				return result;
			} finally {
				DbConnectionManager.closeConnection(pstmt, con);
			}
		}
		return result;
	}

	/**
	 * Sets the preview text and lasttime of one user's conversation. In Redis, empty content
	 * deletes both content fields and empty lasttime is stored as "0". The database branch writes
	 * the given values unchanged, including null.
	 */
	public boolean updateConSubTitle(String userid,String targetId,String content,String lasttime){
		boolean result = true;
		String str = getConversationItmesKeyHead(targetId) + userid;
		if (redisPoolMgr.exists(str)){
			if (content != null && !content.isEmpty()){
				redisPoolMgr.hset(str,"content",content);
				redisPoolMgr.hset(str,"msgcontent",content);
			}else{
				redisPoolMgr.hdel(str,"content");
				redisPoolMgr.hdel(str,"msgcontent");
			}
			if (lasttime != null && !lasttime.isEmpty()){
				redisPoolMgr.hset(str,"lasttime",lasttime);
			}else{
				redisPoolMgr.hset(str,"lasttime","0");
			}
			redisPoolMgr.zadd(CONVERSATION_QUEUE, System.currentTimeMillis(),str, 60*24*60*30);
		}else{
			Connection con = null;
			PreparedStatement pstmt = null;
			try {
				con = DbConnectionManager.getConnection();
				pstmt = con.prepareStatement("update  social_IMRecentConver  set msgcontent = ?,content=?,lasttime= ?  where userid = ? and targetid = ? ");
				pstmt.setString(1, content);
				pstmt.setString(2,content);
				pstmt.setString(3,lasttime);
				pstmt.setString(4,userid);
				pstmt.setString(5,targetId);
				pstmt.executeUpdate();
			} catch (SQLException e) {
				Log.error("updateConMsgContent ,error ,userid:{},targetid:{},errmsg:{},e:{}",userid,targetId,e.getMessage(),e);
				return result;
			} finally {
				DbConnectionManager.closeConnection(pstmt, con);
			}
		}
		return result;
	}

	/**
	 * Reads the mention list of a message. It loads the message through DatabaseUtil, parses its
	 * opBody JSON, then parses the "extra" string inside it again, and returns its msg_at_userid
	 * value. Returns null when the message, opBody, extra or key is missing. Malformed JSON throws
	 * to the caller.
	 */
	public static String getMsgAtUserId(String msgid,String userId){
		String result = null;
		DatabaseUtil db = new DatabaseUtil();
		Map<String,String> msgidmap = db.getMsgById(msgid,userId,true,null);
		if (msgidmap != null && !msgidmap.isEmpty()) {
			String opBody = msgidmap.get("opBody");
			if (opBody == null || opBody.isEmpty()){
				result = null;
			} else {
				JSONObject opBodyJson = JSONObject.parseObject(opBody);
				// The "extra" test is a substring check on the raw text. A body that merely
				// contains that word still reaches getString, which then yields null when the key
				// is absent.
				if (opBody != null && opBody.contains("extra")) {
					String extra = opBodyJson.getString("extra");
					if (extra != null && !extra.isEmpty()){
						JSONObject extraJSON = JSONObject.parseObject(extra);
						if (extraJSON != null && extraJSON.containsKey("msg_at_userid")){
							result = extraJSON.getString("msg_at_userid");
						}
					}
				}
			}
		} else {
			result = null;
		}
		return result;
	}


	/**
	 * Handles withdrawal of msgId for the given receivers in three steps. It reads each receiver's
	 * stored msgid. Then, for receivers who have not read the message according to MsgReadUtil, it
	 * decrements unreadcount and, when mentioned, isAt. Finally it rewrites the preview only where
	 * the stored msgid equals msgId, because only those conversations show the withdrawn message.
	 * The result is false when any receiver's hash lacks msgid.
	 */
	public boolean updateConMsgContent(String targetId,String msgId,String msgContent,Set<String> receiverIds,String sendId){
		boolean result = true;
		String keyHead = getConversationItmesKeyHead(targetId);
		List<String> receiverIdsKeys = new ArrayList<>();
		try {
			List<Object> msgidList = new ArrayList<Object>();
			for (String str : receiverIds) {
				str = keyHead + str;
				receiverIdsKeys.add(str);
				msgidList.add(redisPoolMgr.hget(str, "msgid"));
			}
			MsgReadUtil msgReadUtil = MsgReadUtil.getInstance();
			Set<String> readUses = msgReadUtil.getMsgReadById(msgId);
			if (receiverIdsKeys.size() > 0) {
				for (String str : receiverIdsKeys){
					// Stripping the key head yields the plain user id that the read set holds. For
					// example, "conversation:itmes:g1:u2" becomes "u2".
					if (readUses != null && readUses.contains(str.replace(keyHead,""))){
						continue;
					}
					try {
						// A missing unreadcount makes parseInt throw. The exception is swallowed
						// by the catch below, which also skips that receiver's isAt decrement.
						int unreadcount = Integer.parseInt(redisPoolMgr.hget(str, "unreadcount"));
						// Counts never go below zero. A count of 3 becomes 2, while 0 stays 0.
						if (unreadcount > 0) {
							unreadcount--;
							redisPoolMgr.hset(str, "unreadcount", String.valueOf(unreadcount));
						}
						String msg_at_userid = getMsgAtUserId(msgId,str);
						// The key prefix is removed again to get the user id for the mention
						// check.
						if(msgAtUtil(str.replaceAll(CONVERSATION_ITMES + targetId +":",""),msg_at_userid)){
							String isAt = redisPoolMgr.hget(str, "isAt");
							if (!(isAt == null || isAt.isEmpty())) {
								int at = Integer.parseInt(isAt);
								if (at > 0) {
									at--;
									redisPoolMgr.hset(str, "isAt", String.valueOf(at));
								}
							}
						}
					}catch (Exception e){
					}
				}
			}

			for (int i = 0;i < msgidList.size();i++){
				Object o = msgidList.get(i);
				if (o == null){
					result = false;
				}
				// msgId.equals compares against the stored msgid object. Non-matching and missing
				// entries are nulled and then removed, leaving only conversations whose latest
				// message is the withdrawn one.
				if (!msgId.equals(msgidList.get(i))){
					receiverIdsKeys.set(i,null);
				}
			}
			receiverIdsKeys.removeAll(Collections.singleton(null));
			Long time = System.currentTimeMillis();
			if (receiverIdsKeys.size() > 0) {

				for (String str : receiverIdsKeys){
					// A null msgContent removes the preview fields entirely. Otherwise the preview
					// becomes msgContent with the localized withdraw notice, a fixed objectName
					// and the given sendId.
					if (msgContent == null){
						redisPoolMgr.hdel(str,"msgcontent");
						redisPoolMgr.hdel(str,"content");
						redisPoolMgr.hdel(str,"objectName");
						redisPoolMgr.hdel(str,"sharetypename");
						redisPoolMgr.hdel(str,"sharetype");
						redisPoolMgr.zadd(CONVERSATION_QUEUE,time,str, 60*24*60*30);
						continue;
					}
					redisPoolMgr.hset(str,"msgcontent",msgContent);
					redisPoolMgr.hset(str,"content", LocaleUtils.getLocalizedString("message.withdraw", "multirouter"));
					redisPoolMgr.hset(str,"objectName","RC:InfoNtf:withdraw:RC:TxtMsg");
					redisPoolMgr.hset(str,"sendId",sendId);
					redisPoolMgr.zadd(CONVERSATION_QUEUE, time,str, 60*24*60*30);
				}
			}
		}catch (Exception e){
			Log.error("ConversationRedisCacheUtil -> updateConMsgContent, targetId:{},msgContent{},err:{}",targetId,msgContent,e.getMessage());
			result = false;
		}
		return	result;
	}

	/**
	 * Writes item hashes of the form key → fields with the 15-day TTL. It uses the non-hsetnx mode
	 * of batchStoreRedisHset, which the doc comment there describes.
	 */
	public boolean batchSaveConvRight(Map<String,Map<String, String>> map) {
		return batchStoreRedisHset(map,CONVERSATION_EXPIRE,false);
	}

	/**
	 * Returns the user's conversations with pinned groups, those whose ofgroup istop is '1', and
	 * adds each item key to groupTopSet so getIMConversation can leave them out of normal paging.
	 * A Redis hash with both msgcontent and lasttime is used directly. Otherwise the entry is
	 * loaded through getTopConversation. groupTop is set to "1" so sorting puts these entries
	 * first.
	 */
	private List<Map<String, String>> getTopGroupConversation(String userId,Set<String> groupTopSet) {
		List<Map<String, String>> result = new ArrayList<>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// The local pool manager shadows the static field and is fetched again and null-checked
		// here.
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(" select b.groupName as groupName from (select groupName from ofgroupuser where username = ?) a left join ofgroup b on a.groupName = b.groupName where istop = '1' ");
			// Group membership rows store the user as "<userId>|<SYSTEM_UDID>" in lower case, so
			// the parameter is built the same way.
			pstmt.setString(1,(userId + "|" + ServerInfo.SYSTEM_UDID ).toLowerCase());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String targetId = rs.getString("groupName");
				String redisConverKey = CONVERSATION_ITMES + targetId + ":" + userId;
				groupTopSet.add(redisConverKey);
				Map<String,String> rightMap = null;
				if (redisPoolMgr != null) {
					rightMap = redisPoolMgr.hgetall(redisConverKey);
				}
				if (rightMap != null && rightMap.containsKey("msgcontent") && rightMap.containsKey("lasttime")) {
					rightMap.put("groupTop","1");
					result.add(rightMap);
				}else {
					rightMap = getTopConversation(userId,targetId,redisConverKey);
					if (rightMap != null && rightMap.containsKey("msgcontent") && rightMap.containsKey("lasttime")) {
						rightMap.put("groupTop","1");
					}
					// In this branch the map is added even without the required fields.
					// getIMConversation later drops entries that have no targetid.
					result.add(rightMap);
				}
			}
		} catch (SQLException e) {
			Log.error("getTopGroupConversation ,userId : {} ,error:{} ",userId,e.getMessage());
			return result;
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return result;
	}

	/**
	 * Returns the item keys of the user's pinned conversations. When the top set already holds the
	 * init sentinel it is taken as complete and returned without the sentinel. Otherwise it is
	 * rebuilt from database rows with isTop '1' that are not deleted, and the sentinel is written
	 * along with them. With no such rows nothing is written, so later calls query the database
	 * again.
	 */
	private Set<String> getTopSet(String userId) {
		Set<String> topSet = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			topSet = redisPoolMgr.zrange(getConversationTopKey(userId),0,-1);
			if (topSet != null && !topSet.isEmpty() && topSet.contains(CONVERSATION_RIGHT_HAD_INIT)) {
				topSet.remove(CONVERSATION_RIGHT_HAD_INIT);
			} else {
				Set<String> dbSet = new HashSet<>();
				con = DbConnectionManager.getConnection();
				pstmt = con.prepareStatement(" select targetId,lasttime from Social_IMRecentConver where userId = ? and isTop = '1' and (isDel is null or isdel = '0') ");
				pstmt.setString(1, userId);
				rs = pstmt.executeQuery();
				Map<String,Double> scoreMembers = new HashMap<>();
				while (rs.next()) {
					String targetId = rs.getString("targetId");
					String lasttime = rs.getString("lasttime");
					String redisKey = getConversationItmesKeyHead(targetId) + userId;
					// lasttime becomes the score. A non-numeric value throws, which is logged by
					// the catch below.
					scoreMembers.put(redisKey,Double.parseDouble(lasttime));
					dbSet.add(redisKey);
				}
				if (dbSet != null && dbSet.size() > 0 ) {
					topSet.addAll(dbSet);
					scoreMembers.put(CONVERSATION_RIGHT_HAD_INIT,Double.parseDouble("0"));
					redisPoolMgr.zadd(getConversationTopKey(userId),scoreMembers,-1);
				}
			}
		} catch (Exception e) {
			Log.error("getTopSet,userId :{} , error:{},e:{}",userId,e.getMessage(),e);
			return topSet;
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return topSet;
	}

	/**
	 * 如果没有最近会话先查库再写入，有就直接redis里面查询
	 * @param userId
	 * @param pageSize
	 * @param lastTime
	 * @param targetTypes
	 * @return
	 */
	public Map<String, Object> getIMConversation(String userId, int pageSize,Long lastTime,String targetTypes ) {
		// result carries "reList" and, when the list is exhausted, "reload" set to "0". Pinned
		// groups are always included. Pinned personal conversations are added only on the first
		// page, when lastTime is null. The rest comes from the right set by score, keys from the
		// direct set are added on later pages, and the whole list is filtered and then sorted.
		Map<String,Object> result = new HashMap<>();//reload 0或 null
		String key = getConversationRightKey(userId);

		List<Map<String,String>> reList = new ArrayList<>();
		Set<String> set = new HashSet();
		//获取置顶的群聊最近会话
		Set<String> topSet = null;
		Set<String> groupTopSet = new HashSet<>();
		List<Map<String,String>> groupTopList = this.getTopGroupConversation(userId,groupTopSet);
		reList.addAll(groupTopList);
		// A null lastTime means the first page. It is replaced by 0 so the range below starts from
		// the lowest score.
		if (lastTime == null) {
			lastTime = 0L;
			//查询置顶的个人最近会话
			topSet = getTopSet(userId);
			if (topSet != null && topSet.size() > 0) {
				for (String topKey : topSet) {
					Map<String, String> topMap = redisPoolMgr.hgetall(topKey);
					if (topMap != null && topMap.containsKey("lasttime")){
						reList.add(topMap);
						continue;
					}
					topMap = getTopConversation(userId,getTargetIdByRedisKey(topKey),topKey);
					if (topMap != null && topMap.containsKey("lasttime")){
						reList.add(topMap);
					}
				}
			}
		}

		//如果有最近聊置顶（发消息），处理排序问题时，需要把发消息的目标id最近会话放在最末尾
		Set<String> directList = null;
		if (lastTime != null && lastTime > 0L){
			// Later pages also fetch up to pageSize*2 recently touched keys scored between
			// lastTime and twice the current time.
			directList = redisPoolMgr.zrevrangeByScore("conversation:direct:" + userId,lastTime,(System.currentTimeMillis() * 2),0,pageSize * 2);
		}

		// Up to pageSize*2 keys are read, for example 40 for a page of 20, because pinned keys are
		// removed next and entries are filtered later.
		Set<String> convRight = redisPoolMgr.zrevrangeByScore(key,lastTime,(System.currentTimeMillis() * 2),0,pageSize * 2);
		// Pinned keys already in reList are removed so they are not listed twice. topSet is
		// non-null only on the first page.
		if (groupTopSet != null && groupTopSet.size() > 0) {
			convRight.removeAll(groupTopSet);
		}
		if (topSet != null && topSet.size() > 0) {
			convRight.removeAll(topSet);
		}
		if (directList != null && directList.size() > 0) {
			convRight.addAll(directList);
		}

		// Each remaining key is read from Redis, falling back to the database through
		// getTopConversation. The sentinel only sets reload to "0".
		for (String rightKey : convRight) {
			//没有更多数据了
			if (CONVERSATION_RIGHT_HAD_INIT.equals(rightKey)){
				result.put("reload", "0");
				continue;
			}
			Map<String, String> rightMap = redisPoolMgr.hgetall(rightKey);
			if (rightMap != null && rightMap.containsKey("lasttime")){
				reList.add(rightMap);
			}else{
				rightMap = getTopConversation(userId, getTargetIdByRedisKey(rightKey), rightKey);
				if (rightMap != null && rightMap.containsKey("lasttime")) {
					reList.add(rightMap);
				}
			}
		}
		//没有更多数据了
		if (redisPoolMgr.zscore(key,CONVERSATION_RIGHT_HAD_INIT) != null){
			result.put("reload", "0");
		}

		// targetTypes is a comma list such as "0,1". When it is blank, every type passes.
		HashSet<String> targetTypeSet = new HashSet<>();
		if (StringUtils.isNotBlank(targetTypes)) {
			String[] targetTypeArray = targetTypes.split(",");
			for (int i = 0; i < targetTypeArray.length; i++) {
				targetTypeSet.add(targetTypeArray[i]);
			}
		}
		// Drops empty entries and entries without targetid. A non-group entry is kept only if the
		// user is one of its comma-separated target ids or the target is "bing_<userId>" or
		// "group_notice:<userId>". For user "u1", targetid "u1,u2" is kept and "u3,u2" is dropped.
		for (Iterator<Map<String, String>> it = reList.iterator(); it.hasNext();) {
			Map<String, String> temp = it.next();
			String targetidTemp = temp.get("targetid");
			if (temp.isEmpty() || targetidTemp == null){
				it.remove();
				continue;
			}
			if (!"1".equals(temp.get("targettype")) && !(Arrays.asList(targetidTemp.split(",")).contains(userId)) && !targetidTemp.equals("bing_"+ userId) && !targetidTemp.equals("group_notice:"+userId)){
				it.remove();
				continue;
			}
			set.remove(getConversationItmesKeyHead(targetidTemp)  + userId);
			//最近会话的类型
			if (StringUtils.isNotBlank(targetTypes) && !targetTypeSet.contains(temp.get("targettype"))) {
				it.remove();
				continue;
			}
			// recivesids is removed from every returned entry, and group entries without groupType
			// get "0".
			temp.remove("recivesids");
			if (!temp.containsKey("groupType") && "1".equals(temp.get("targettype"))){
				temp.put("groupType", "0");
			}

		}
//        result是结果集，reload为0表示没有更多数据，为null表示还有更多
		if (set.size() > reList.size()) {
			result.remove("reload");
			delInvalidTargetId(key, set);
			if (lastTime == 0) {
				delInvalidTargetId(getConversationTopKey(userId), set);
			}

		} else {
			//排序
			reList = sortConversationList(reList,pageSize);
		}

		// In the sorting branch reList has already been cut to pageSize by sortConversationList.
		result.put("reList", reList);
		return result;
	}

	/**
	 * The target id is the part between the item prefix and the last ':'. This assumes the user id
	 * contains no ':'.
	 */
	private String getTargetIdByRedisKey(String redisKey) {
		// Uses the last ':' so a target id that contains ':' stays whole. For example,
		// "conversation:itmes:group_notice:u1:u1" gives "group_notice:u1".
		String s = redisKey.substring(CONVERSATION_ITMES.length());
		return s.substring(0, s.lastIndexOf(":"));
	}

	/**
	 * Builds one conversation map from the database row for (userid, targetId), joined with
	 * ofGroup for group fields, and caches it in Redis under redisKey with a 30-day TTL. Redis
	 * errors during caching are ignored. SQL errors are logged and whatever was filled so far is
	 * returned.
	 */
	private Map<String,String> getTopConversation(String userid,String targetId,String redisKey){
		Map<String,String> map = new HashMap<>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT userid,targetid,targettype,targetname,t1.istop,isdel,unreadcount,lasttime,msgcontent,msgid,sendid,objectname,content,sharetypename,sharetype,isAt,t3.description AS groupName,t3.groupIconUrl AS groupIconUrl, t3.groupType AS groupType,t3.isTop AS groupTop,t3.secretGroupType AS secretGroupType from social_IMRecentConver  t1 left join ofGroup t3 on t1.targetid = t3.groupName where t1.userid= ? and t1.targetid = ?");
			pstmt.setString(1,userid);
			pstmt.setString(2,targetId);
			rs = pstmt.executeQuery();
			while (rs.next()){
				String targetid = rs.getString("targetid");
				if (targetid == null || targetid.isEmpty()){
					targetid = "";
				}
				String targettype = rs.getString("targettype");
				String userId = rs.getString("userid");
				if (userId == null || userId.isEmpty()){
					userId = "";
				}
				map.put("userid",userId);
				map.put("targetid",targetid);
				map.put("targettype",targettype);

				String targetname = rs.getString("targetname");
				map.put("targetname",targetname);

				String istop = rs.getString("istop");
				if (istop == null || istop.isEmpty()){
					istop = "0";
				}
				map.put("istop",istop);

				String isdel = rs.getString("isdel");
				if (isdel == null || isdel.isEmpty()){
					isdel = "0";
				}
				map.put("isdel",isdel);

				String lasttime = rs.getString("lasttime");
				if (lasttime == null || lasttime.isEmpty()){
					Log.warn("getTopConversation,lasttime is null,userId:{},targetid:{},targetType:{},targetname:{}",userId,targetid,targettype,targetname);
					// A row without lasttime is skipped after its first six fields were stored, so
					// the map can be non-empty yet lack lasttime. Callers test for lasttime before
					// using it.
					continue;
				}
				map.put("lasttime",lasttime);

				String msgcontent = rs.getString("msgcontent");
				map.put("msgcontent",msgcontent);

				String unreadcount = rs.getString("unreadcount");
				if (unreadcount == null || unreadcount.isEmpty()){
					unreadcount = "0";
				}
				map.put("unreadcount",unreadcount);

				String groupName = rs.getString("groupName");
				if (groupName == null || groupName.isEmpty()){
					groupName = "";
				}
				// Group fields come from a left join and are put only when non-empty, so non-group
				// rows carry no groupName or groupIconUrl.
				if (groupName != null && !groupName.isEmpty()) {
					map.put("groupName", groupName);
				}

				String groupIconUrl = rs.getString("groupIconUrl");
				if (groupIconUrl == null || groupIconUrl.isEmpty()){
					groupIconUrl = "";
				}
				if (groupIconUrl != null && !groupIconUrl.isEmpty()) {
					map.put("groupIconUrl", groupIconUrl);
				}
				String groupType = rs.getString("groupType");
				map.put("groupType", StringUtils.defaultIfEmpty(groupType, "0"));
				String groupTop = rs.getString("groupTop");
				map.put("groupTop", StringUtils.defaultIfEmpty(groupTop, "0"));

				String msgId = rs.getString("msgid");
				if (msgId != null && !msgId.isEmpty()) {
					map.put("msgid", StringUtils.defaultIfEmpty(msgId, ""));
				}

				String sendid = rs.getString("sendid");
				if (sendid != null && !sendid.isEmpty()) {
					map.put("sendId", StringUtils.defaultIfEmpty(sendid, ""));
				}
				String objectName = rs.getString("objectname");
				if (objectName != null && !objectName.isEmpty()) {
					map.put("objectName", StringUtils.defaultIfEmpty(objectName, ""));
				}
				String content = rs.getString("content");
				map.put("content", StringUtils.defaultIfEmpty(content, ""));
				String sharetypename = rs.getString("sharetypename");
				if (sharetypename != null && !sharetypename.isEmpty()) {
					map.put("sharetypename", StringUtils.defaultIfEmpty(sharetypename, ""));
				}
				String sharetype = rs.getString("sharetype");
				if (sharetype != null && !sharetype.isEmpty()) {
					map.put("sharetype", StringUtils.defaultIfEmpty(sharetype, ""));
				}
				String isAt = rs.getString("isAt");
				if (isAt != null && !isAt.isEmpty()) {
					map.put("isAt", StringUtils.defaultIfEmpty(isAt, ""));
				}
				String secretGroupType = rs.getString("secretGroupType");
				map.put("secretGroupType", StringUtils.defaultIfEmpty(secretGroupType, "0"));
				//私密讨论群，要返回对应的单聊群的id
				if ("1".equals(secretGroupType)) {
					DatabaseUtil db = new DatabaseUtil();
					map.put("secretGroupTargetId", db.getSecretChatTargetId(userId, targetId));
				}
			}


		} catch (SQLException e) {
			Log.error("getTopConversation,userid:{},targetId:{},error:{}",userid,targetId,e.getMessage());
		} finally {
			DbConnectionManager.closeConnection( rs,pstmt, con);

		}
		// The cache write happens whenever anything was read, including the partial map described
		// above.
		if (map != null && !map.isEmpty()) {
			try {
				redisPoolMgr.batchHset(redisKey, map, 60*24*60*30);
			} catch (Exception e) {

			}
		}

		return map;
	}


	/**
	 * 根据信息的时间unix时间大小排序
	 *
	 * @param list
	 * @return
	 */
	public static List<Map<String,String>> sortConversationList(List<Map<String,String>> list,int pageSize) {
		// Orders by groupTop "1" first, then istop "1", then lasttime descending. A missing or
		// non-numeric lasttime counts as 0, because Long.parseLong(null) also throws
		// NumberFormatException. For example, lasttime 200 sorts before 100, and an entry with no
		// lasttime sorts after both.
		Collections.sort(list, new Comparator<Map<String,String>>() {
			@Override
			public int compare(Map<String,String> o1, Map<String,String> o2) {
				long t1 = 0;
				long t2 = 0;
				String isGroupTop1 = o1.get("groupTop");
				String isGroupTop2 = o2.get("groupTop");
				if ("1".equals(isGroupTop1) && !"1".equals(isGroupTop2)){
					return -1;
				}
				if ("1".equals(isGroupTop2) && !"1".equals(isGroupTop1)){
					return 1;
				}

				String istop1 = o1.get("istop");
				String istop2 = o2.get("istop");
				if ("1".equals(istop1) && !"1".equals(istop2)){
					return -1;
				}
				if ("1".equals(istop2) && !"1".equals(istop1)){
					return 1;
				}
				try {
					t1 = Long.parseLong(o1.get("lasttime"));
				} catch (NumberFormatException e) {
				}
				try {
					t2 = Long.parseLong(o2.get("lasttime"));

				} catch (NumberFormatException e) {
				}

				if (t2 > t1) {
					return 1;
				} else if (t2 == t1) {
					return 0;
				} else {
					return -1;
				}
			}
		});
		// The list returned for a long input is a subList view of the sorted list, cut to
		// pageSize.
		return pageSize < list.size() ? list.subList(0,pageSize) : list;
	}

	/**
	 * Caches a page of database rows for one user. Each row becomes an item hash, written with
	 * hsetnx so existing fields are kept, and a member of the right set scored by lasttime. Pinned
	 * rows also go into the top set. isLastOne adds the init sentinel, which tells
	 * getIMConversation that nothing remains to load. isLastOne must not be null, because it is
	 * unboxed.
	 */
	public void batchSaveConv(String userId, List<Map<String,String>> mapList, Boolean isLastOne) {

		Map<String,Map<String,String>> recentConverToRedis = new HashMap<>();
		String right_key = getConversationRightKey(userId);
		Map<String, Double> scoreMembers = new HashMap<>();
		Map<String, Double> scoreTopMembers = new HashMap<>();
		for (Map<String,String> map : mapList) {
			String targetId = map.get("targetid");
			String key = getConversationItmesKeyHead(targetId) + userId;
			recentConverToRedis.put(key,map);
			String lasttime = map.get("lasttime");
			long replaceTimestamp = System.currentTimeMillis();
			// A missing lasttime falls back to the current time and is logged.
			if(null == lasttime || lasttime.isEmpty()) {
				lasttime = String.valueOf(replaceTimestamp);
				Log.error("batchSaveConv error, lasttime is null or empty, key:{}, userid:{}, targetid:{}，replaceTimestamp:{}", key, userId, targetId, replaceTimestamp);
			}
			// A non-numeric lasttime throws NumberFormatException to the caller, before anything
			// is written to Redis.
			scoreMembers.put(key,Double.parseDouble(lasttime));
			if ("1".equals(map.get("istop"))){
				scoreTopMembers.put(key,Double.parseDouble(lasttime));
			}
		}

		if (isLastOne) {
			scoreMembers.put(CONVERSATION_RIGHT_HAD_INIT,Double.parseDouble("0"));
		}
		redisPoolMgr.zadd(right_key,scoreMembers,-1);

		if (scoreTopMembers.size() > 0 ) {
			redisPoolMgr.zadd(getConversationTopKey(userId),scoreTopMembers,-1);
		}
		batchStoreRedisHset(recentConverToRedis,CONVERSATION_EXPIRE,true);
		return;
	}

	public List<String> getAllItmesOfTargetId(String targetId) {
		// The pattern matches every user's item key for this target, starting from cursor "0" with
		// a count hint of 1000.
		return redisPoolMgr.scan("0",getConversationItmesKeyHead(targetId) + "*",1000);
	}

	//    把redis里面的会话逻辑删除,并更新DB
	public boolean deleteOFConversation(String userId, String targetId){
		// Marks the conversation deleted and unpinned only when its hash has an isdel field,
		// rescores it to now in the right set and queues it for the database. The key is removed
		// from the top set in every case. The method returns false on every path.
		boolean result = false;
		try {
			String key = getConversationItmesKeyHead(targetId) + userId;
			result = redisPoolMgr.hexists(key, "isdel");
			if (result) {
				redisPoolMgr.hset(key, "isdel", "1");
				redisPoolMgr.hset(key, "istop", "0");
				redisPoolMgr.zadd(getConversationRightKey(userId), System.currentTimeMillis(), key, 60*24*60*7); 
				redisPoolMgr.zadd(CONVERSATION_QUEUE, System.currentTimeMillis(), key, 60*24*60*7); 
			}
			redisPoolMgr.zrem(getConversationTopKey(userId), key);
		}catch (Exception e){
			Log.error("ConversationRedisCacheUtil->deleteOFConversation: userid:{},targetid:{}, error:{}",userId,targetId,e.getMessage());
		}
		return false;
	};

	//    把redis里面的会话置顶,并更新DB
	public boolean setOFConversationTop(String userId, String targetId,String istop){
		// A null istop means pin.
		boolean result = false;
		if (istop == null){
			istop = "1";
		}
		try {
			String key = getConversationItmesKeyHead(targetId) + userId;
			String rightKey = getConversationRightKey(userId);
			long socre = System.currentTimeMillis();
			// The hash field is set unconditionally, so a missing hash gets a hash holding only
			// istop.
			redisPoolMgr.hset(key,"istop",istop);
			try {
				// Pinning scores the key at the current time. Unpinning restores the stored
				// lasttime, falling back to now when it is absent or unparsable. For example,
				// unpinning with lasttime 1000 puts the key back at score 1000.
				if ("0".equals(istop)) {
					String lasttimeStr = redisPoolMgr.hget(key, "lasttime");
					if (lasttimeStr != null && !lasttimeStr.isEmpty()) {
						socre = Long.parseLong(lasttimeStr);
					}
				}

			}catch (Exception e){

			}
			//标记为访问过的页面，结果集中要最后出现（排除用来判断是否还有更多会话的那个点），用于把发言的提前
			redisPoolMgr.zadd("conversation:direct:"+userId,System.currentTimeMillis(),key,-1);

			// The rescored key is placed in the right set.
			redisPoolMgr.zadd(rightKey,socre,key,-1);

			redisPoolMgr.zadd(CONVERSATION_QUEUE, System.currentTimeMillis(), key, 60*24*60*7); 
			// The top set gains the key with the current time on pin and loses it otherwise.
			// result is never set, so the method returns false.
			if ("1".equals(istop)){
				redisPoolMgr.zadd(getConversationTopKey(userId),System.currentTimeMillis(),key,-1);
			}else{
				redisPoolMgr.zrem(getConversationTopKey(userId),key);
			}
		}catch (Exception e){
			Log.error("ConversationRedisCacheUtil->setOFConversationTop: userid:{},targetid:{},istop:{}, error:{}",userId,targetId,istop,e.getMessage());
		}
		return	result;
	};

	//    把redis里面的会话未读消息数清理,并更新DB
	public boolean clearUnreadMsg(String userId, String targetId, int count){
		// Sets the unread count to count, which need not be 0, and clears isAt, but only when the
		// hash already has an unreadcount field. The return value tells whether it did.
		boolean result = false;
		try{
			String key = getConversationItmesKeyHead(targetId) + userId;
			result = redisPoolMgr.hexists(key,"unreadcount");
			if (result){
				redisPoolMgr.hset(key,"unreadcount", String.valueOf(count));
				redisPoolMgr.hset(key,"isAt", "0");
				// The right-set score is reset to the stored lasttime, or to now when it is
				// missing or unparsable.
				long score = System.currentTimeMillis();
				try {
					String lasttimeStr = redisPoolMgr.hget(key, "lasttime");
					if (lasttimeStr != null && !lasttimeStr.isEmpty()) {
						score = Long.parseLong(lasttimeStr);
					}

				} catch (Exception e) {

				}
				//标记为访问过的页面，结果集中要最后出现（排除用来判断是否还有更多会话的那个点），用于把发言的提前
				redisPoolMgr.zadd("conversation:direct:"+userId,System.currentTimeMillis(),key,-1);

				//unreadcount变为0的人下次重新加载的时候会排到后面，维持七天有效期
				redisPoolMgr.zadd(getConversationRightKey(userId),score,key,60*24*60*7); 
				redisPoolMgr.zadd(CONVERSATION_QUEUE, System.currentTimeMillis(), key, 60*24*60*7); 
			}
		}catch (Exception e){
			Log.error("ConversationRedisCacheUtil->clearUnreadMsg: userid:{},targetid:{} error:{}",userId,targetId,e.getMessage());
		}
		return	result;
	}

	//    把redis里面的会话未读消息数清理
	public void clearAllUnreadMsg(String userId){
		// Zeroes unreadcount on every key in the user's right set except the sentinel. These keys
		// are not added to conversation:queue, so run() does not copy the change into the
		// database. Failures are logged and not thrown.
		String key = getConversationRightKey(userId);
		try {
			Set<String> convKeys = redisPoolMgr.zrange(key, 0, -1);
			convKeys.remove(CONVERSATION_RIGHT_HAD_INIT);
			for (String str : convKeys) {
				redisPoolMgr.hset(str, "unreadcount", "0");
			}
		}catch (Exception e){
			Log.error("clearAllUnreadMsg  error, key:{}, userid:{}, err msg:{}",key,userId,e.getMessage());
		}
	}



	/**
	 * 把带更新的数据 更新redis，删除dB，更新db
	 */
	@Override
	public void run() {
		// Drains conversation:queue in batches of up to 11 members, because zrange 0..10 is
		// inclusive, taking the lowest scores first. Each batch is removed from the queue before
		// its hashes are read and written through updateCon, so a batch whose database write fails
		// is logged and not retried. The loop ends only when the queue is empty, so keys queued
		// while it runs are picked up too.
		Log.info("ConversationRedisCacheUtil task begin");
//        获取要更新的key，并移除掉
		if (redisPoolMgr != null) {
			try {
				Set<String> conversationItmes;
				List<Map<String,String>> targetIdsList = new ArrayList<>();
				while ((conversationItmes = redisPoolMgr.zrange(CONVERSATION_QUEUE,0,10)).size() > 0) {
					redisPoolMgr.batchZrem(CONVERSATION_QUEUE,conversationItmes);
					try {
//                        获取所有改变得会话信息
						targetIdsList = redisPoolMgr.batchHgetall(new ArrayList<>(conversationItmes));
						if (targetIdsList.size() > 0) {
							updateCon(targetIdsList);
						}
					} catch (Exception e) {
						Log.error("ConversationRedisCacheUtil task err ,targetIdsList:{}, msg:{}",targetIdsList,e.getMessage());
					}
				}
			} catch (Exception e) {
				Log.error("ConversationRedisCacheUtil error:{}", e.getMessage());
			}
		}
		Log.info("ConversationRedisCacheUtil task end");
	}

	/**
	 * Collects every member of a sorted set that matches pattern, following the cursor until Redis
	 * returns "0", with a count hint of 5000. On error it logs and returns the members gathered so
	 * far.
	 */
	private static final Set<String> zscan(String key,String pattern) {
		Set<String> list = new HashSet<>();
		ScanParams scanParams = new ScanParams();
		scanParams.count(5000);
		scanParams.match(pattern);
		String cursor = "0";
		try {
			while (true) {
				ScanResult<Tuple> zscan = redisPoolMgr.zscan(key, cursor, scanParams);
				for (Tuple tuple :zscan.getResult()) {
					list.add(tuple.getElement());
				}
				cursor = zscan.getStringCursor();
				if ("0".equals(cursor)){
					break;
				}
			}
		}catch (Exception e){
			Log.error("ConversationRedisCacheUtil -> zscan,key,:{},pattern:{},err:{}",key,pattern,e.getMessage());
		}

		return list;
	}

	/**
	 * The database sync works as delete-then-insert per (targetid, userid), and then deletes
	 * social_IMConversation rows for each targetid. This runs in one transaction, so a failure
	 * between the steps rolls back the deletes.
	 */
	private static final void updateCon(List<Map<String,String>> mapList) throws Exception {

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean abortTransaction = false;

		try {
			Map<String,Map<String,String>> recentConverToRedis = new HashMap<>();
			con = DbConnectionManager.getTransactionConnection();

			// Rows are deleted before insert so each (targetid, userid) ends with exactly the
			// Redis state of this batch.
			pstmt = con.prepareStatement(DELETE_IMRECENTCONVER);
			for (Iterator<Map<String, String>> it = mapList.iterator(); it.hasNext();) {
				Map<String,String> mapTemp = it.next();
				if (mapTemp != null) {
					String userId = mapTemp.get("userid");
					pstmt.setString(1, mapTemp.get("targetid"));
					pstmt.setString(2, userId);
					pstmt.addBatch();
				}
			}
			long time = System.currentTimeMillis();
			pstmt.executeBatch();
			pstmt.clearBatch();
			DbConnectionManager.closeStatement(pstmt);


			if (mapList.size() > 0) {
				pstmt = con.prepareStatement(INSERT_IMRECENTCONVER);
				for (Map<String,String> mapTemp : mapList) {
					pstmt.setString(1, mapTemp.get("userid"));
					pstmt.setString(2, mapTemp.get("targetid"));
					String isdel = mapTemp.get("isdel");
					if (isdel == null || isdel.isEmpty()) {
						isdel = "0";
					}
					pstmt.setInt(3, Integer.parseInt(isdel));

					String istop = mapTemp.get("istop");
					if (istop == null || istop.isEmpty()) {
						istop = "0";
					}
					pstmt.setInt(4, Integer.parseInt(istop));

					String unreadcount = mapTemp.get("unreadcount");
					if (unreadcount == null || unreadcount.isEmpty()) {
						unreadcount = "0";
					}
					pstmt.setInt(5, Integer.parseInt(unreadcount));

					pstmt.setLong(6, System.currentTimeMillis());
					pstmt.setString(7, mapTemp.get("sendId"));
					pstmt.setString(8, mapTemp.get("targettype"));
					pstmt.setString(9, mapTemp.get("msgid"));
					pstmt.setString(10, mapTemp.get("msgcontent"));
					pstmt.setString(11, mapTemp.get("targetname"));
					pstmt.setString(12, mapTemp.get("lasttime"));
					pstmt.setString(13, mapTemp.get("objectName"));
					pstmt.setString(14, mapTemp.get("content"));
					pstmt.setString(15, mapTemp.get("sharetypename"));
					pstmt.setString(16, mapTemp.get("sharetype"));
					pstmt.setString(17, mapTemp.get("isAt"));

					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.clearBatch();
				DbConnectionManager.closeStatement(pstmt);

			}
			//删除直接会话
			pstmt = con.prepareStatement(DELETE_IMCONVERSATION);
			if (mapList.size() > 0) {

				for (Map<String,String> mapTemp : mapList) {
					pstmt.setString(1, mapTemp.get("targetid"));
					pstmt.addBatch();
				}
				time = System.currentTimeMillis();
				pstmt.executeBatch();
				pstmt.clearBatch();
			}

		} catch (Exception e) {
			Log.error(" ConversationRedisCacheUtil updateCon,map={},error:{},{}",mapList ,e.getMessage(),e);
			abortTransaction = true;
			throw e;
		} finally {
			DbConnectionManager.closeStatement(rs, pstmt);
			DbConnectionManager.closeTransactionConnection(con, abortTransaction);
		}

	}

	/**
	 * Per-user sorted set key. For example, user "u1" gives "conversation:right:u1".
	 */
	private String getConversationRightKey(String userId) {
		return CONVERSATION_RIGHT + userId;
	}

	/**
	 * Item key head, to which a user id is appended. Target "g1" gives "conversation:itmes:g1:",
	 * and with user "u1" the key is "conversation:itmes:g1:u1".
	 */
	private String getConversationItmesKeyHead(String targetId) {
		return CONVERSATION_ITMES + targetId + ":";
	}

	/**
	 * Per-user pinned-set key. For example, user "u1" gives "conversation:top:u1".
	 */
	private String getConversationTopKey(String userId) {
		return CONVERSATION_TOP + userId;
	}


	/**
	 * Appends "|<SYSTEM_UDID>" when the id has no '|' and resolves the display name through
	 * UsernameUtil. It returns "" after logging when the lookup fails, for example for an unknown
	 * user.
	 */
	private String getUserName(String userid) {
		String userName = "";
		if (userid.indexOf("|") < 0) {
			userid = userid + "|" + ServerInfo.SYSTEM_UDID;
		}
		try {
			userName = UsernameUtil.getUserName(userid,userManager.getUser(userid).getName());
		} catch (Exception e) {
			Log.error("ConversationRedisCacheUtil->getUserName:userid:{},err:{}",userid,e.getMessage());
		}
		return userName;
	}

	/**
	 * Loads every user's row for one target, joined with ofGroup, keyed by userid, with every
	 * field defaulted to "" or "0". A row without lasttime makes the whole method return null,
	 * discarding rows already read. An exception returns the rows read so far.
	 */
	private Map<String, Map<String, String>> getRecentConverByTargetId(String targetId) {
		Map<String, Map<String, String>> result = new HashMap<>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT t1.userid,t1.targetid,t1.targettype,t1.targetname,t1.istop,t1.isdel,t1.unreadcount,t1.lasttime,t1.msgcontent,t1.msgid,t1.sendid,t1.objectname,t1.content,t1.sharetypename,t1.sharetype,t1.isAt, t3.description AS groupName,t3.groupIconUrl AS groupIconUrl, t3.groupType AS groupType,t3.isTop AS groupTop from social_IMRecentConver  t1 left join ofGroup t3 on t1.targetid = t3.groupName  where t1.targetid = ? ");
			pstmt.setString(1, targetId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<>();

				String targetid = rs.getString("targetid");
				if (targetid == null || targetid.isEmpty()){
					targetid = "";
				}
				String targettype = rs.getString("targettype");
				if (targettype == null || targettype.isEmpty()){
					targettype = StringUtils.defaultIfEmpty(targettype, "");
				}
				String userId = rs.getString("userid");
				if (userId == null || userId.isEmpty()){
					userId = "";
				}
				map.put("userid",userId);
				map.put("targetid",targetid);
				map.put("targettype",targettype);
				String targetname = rs.getString("targetname");
				if (targetname == null || targetname.isEmpty()){
					targetname = StringUtils.defaultIfEmpty(targetname, "");
				}
				map.put("targetname",targetname);

				String istop = rs.getString("istop");
				if (istop == null || istop.isEmpty()){
					istop = "0";
				}
				map.put("istop",istop);

				String isdel = rs.getString("isdel");
				if (isdel == null || isdel.isEmpty()){
					isdel = "0";
				}
				map.put("isdel",isdel);

				String lasttime = rs.getString("lasttime");
				if ((lasttime == null || lasttime.isEmpty()) && (lasttime == null || lasttime.isEmpty())){
					Log.warn("getRecentConverByTargetId,lasttime is null,userId:{},targetid:{},targetType:{},targetname:{}",userId,targetid,targettype,targetname);
					return null;
				}
				map.put("lasttime",lasttime);

				String msgcontent = rs.getString("msgcontent");
				if (msgcontent == null || msgcontent.isEmpty()){
					msgcontent = StringUtils.defaultIfEmpty(msgcontent, "");
				}
				map.put("msgcontent",msgcontent);

				String unreadcount = rs.getString("unreadcount");
				if (unreadcount == null || unreadcount.isEmpty()){
					unreadcount = "0";
				}
				map.put("unreadcount",unreadcount);

				String groupName = rs.getString("groupName");
				if (groupName == null || groupName.isEmpty()){
					groupName = "";
				}
				map.put("groupName", groupName);

				String groupIconUrl = rs.getString("groupIconUrl");
				if (groupIconUrl == null || groupIconUrl.isEmpty()){
					groupIconUrl = "";
				}
				map.put("groupIconUrl", groupIconUrl);
				String groupType = rs.getString("groupType");
				map.put("groupType", StringUtils.defaultIfEmpty(groupType, "0"));
				String groupTop = rs.getString("groupTop");
				map.put("groupTop", StringUtils.defaultIfEmpty(groupTop, "0"));

				String msgId = rs.getString("msgid");
				map.put("msgid", StringUtils.defaultIfEmpty(msgId, ""));

				String sendid = rs.getString("sendid");
				map.put("sendId", StringUtils.defaultIfEmpty(sendid, ""));

				String objectName = rs.getString("objectname");
				map.put("objectName", StringUtils.defaultIfEmpty(objectName, ""));

				String content = rs.getString("content");
				map.put("content", StringUtils.defaultIfEmpty(content, ""));

				String sharetypename = rs.getString("sharetypename");
				map.put("sharetypename", StringUtils.defaultIfEmpty(sharetypename, ""));

				String sharetype = rs.getString("sharetype");
				map.put("sharetype", StringUtils.defaultIfEmpty(sharetype, ""));

				String isAt = rs.getString("isAt");
				map.put("isAt", StringUtils.defaultIfEmpty(isAt, ""));

				// A repeated userid in the result set replaces the earlier row.
				result.put(userId,map);
			}


		} catch (Exception e) {

			Log.error("getRecentConverByTargetId,targetId:{},error:{}",targetId,e.getMessage());
			return result;

		} finally {
			DbConnectionManager.closeConnection( rs,pstmt, con);

		}
		return result;
	}

	/**
	 * Stops the scheduled task and clears the cached script hash so the next use reloads the
	 * script. A shut-down executor cannot run tasks again.
	 */
	public static void stop() {
		synchronized (scheduled) {
			if (!scheduled.isShutdown()) {
				sha = "";
				scheduled.shutdown();
				Log.info("ConversationRedisCacheUtil scheduled stop");
			}
		}
	}


	/**
	 *
	 * @param map
	 * @param expireSecond
	 * @param hsetnx true就用hsetnx的模式 false 就要reload * hmset
	 */
	public boolean batchStoreRedisHset(Map<String,Map<String, String>> map,int expireSecond,boolean hsetnx) {
		return redisPoolMgr.batchStoreRedisHset(map,expireSecond,hsetnx);
	}



	/**
	 * Removes the given members from the sorted set at key and returns false after logging when
	 * Redis throws.
	 */
	public boolean delInvalidTargetId(String key, Set<String> set) {
		Log.info("delInvalidTargetId,key:{},set={}", key,set);
		boolean result = true;
		try {
			redisPoolMgr.zrem(key,set.toArray(new String[set.size()]));
		} catch (Exception e) {
			result = false;
			Log.error("ConversationRedisCacheUtil ->delInvalidTargetId  error,key:{},set:{}, err msg:{}",key,set,e.getMessage());
		}
		return result;
	}

}
