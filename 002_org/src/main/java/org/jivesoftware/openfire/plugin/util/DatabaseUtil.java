package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.subtable.historymsg.MsgIndexUpdateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.IQ.ConversationPageIQHandler;
import org.jivesoftware.openfire.plugin.bean.PushDevice;
import org.jivesoftware.openfire.plugin.cache.ConversationRedisCacheUtil;
import org.jivesoftware.openfire.plugin.cache.HistoryMessageRedisCacheUtil;
import org.jivesoftware.openfire.plugin.cache.MsgReadUtil;
import org.jivesoftware.openfire.plugin.cache.PushSettingCacheUtil;
import org.jivesoftware.openfire.plugin.dao.HistorySearchIQDao;
import org.jivesoftware.openfire.plugin.push.PushDbUtil;
import org.jivesoftware.openfire.plugin.util.deleteHistorMsg.DeleteHistoryMsgUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * The plugin's data access: conversations, history, read receipts, push settings and dings, over
 * the Redis caches and the database. Where a piece stands in another class, this one hands on
 * to it.
 */
public class DatabaseUtil {

	private static final Logger Log = LoggerFactory.getLogger(DatabaseUtil.class);

	/** Message types whose fullAmount fields are merged into opBody. */
	public static final List<String> GRAY_BAR_TYPE = HistorySearchIQDao.GRAY_BAR_TYPE;

	public static final List<String> FULL_AMOUNT_TYPE = HistorySearchIQDao.FULL_AMOUNT_TYPE;

	/** Most messages one history request with an end time returns. */
	private static final int MAX_HISTORY_COUNT = 500;

	private static final String HISTORY_COLUMNS = "h.id,h.fromUserId,h.targetId,h.targetType,h.GroupId,h.classname,h.msgContent,h.extra,h.imageUri,h.dateTime,h.msgid,h.fullAmount";

	private final PushDbUtil pushDbUtil = new PushDbUtil();

	// ---------------------------------------------------------------- conversations

	public Map<String, Object> getIMConversation(String userid, int pageSize, Long lasttime, String targetTypes) {
		return new ConversationPageIQHandler().getIMConversation(userid, pageSize, lasttime, targetTypes);
	}

	/** Marks the conversation deleted (and not pinned), in Redis and in social_IMRecentConver. */
	public boolean deleteOFConversation(String userid, String targetid) {
		ConversationRedisCacheUtil cache = ConversationRedisCacheUtil.getInstance();
		if (cache != null) {
			cache.deleteOFConversation(userid, targetid);
		}
		// This is also true when no row matched. The Redis copy is changed first, even if the
		// update then fails.
		return update("update social_IMRecentConver set isdel = '1', istop = '0' where userid = ? and targetid = ?", userid, targetid) >= 0;
	}

	/** Pins ("1", the default) or unpins ("0") the conversation, in Redis and in social_IMRecentConver. */
	public boolean setOFConversationTop(String userid, String targetid, String istop) {
		if (istop == null) {
			istop = "1";
		}
		ConversationRedisCacheUtil cache = ConversationRedisCacheUtil.getInstance();
		if (cache != null) {
			cache.setOFConversationTop(userid, targetid, istop);
		}
		return update("update social_IMRecentConver set istop = ? where userid = ? and targetid = ?", istop, userid, targetid) >= 0;
	}

	/** The user's pinned conversations, or with hasTargetId only the one of targetId. */
	public Map<String, Object> getTopConversation(String userid, String targetId, boolean hasTargetId) {
		Map<String, Object> conversations = getIMConversation(userid, ConversationPageIQHandler.MAX_CONVERSATION_COUNT, null, null);
		List<Map<String, String>> top = new ArrayList<>();
		for (Map<String, String> conversation : (List<Map<String, String>>) conversations.get("conversations")) {
			// Only the first MAX_CONVERSATION_COUNT conversations are searched. With hasTargetId,
			// targetId must not be null.
			if ("1".equals(conversation.get("istop")) && (!hasTargetId || targetId.equals(conversation.get("targetid")))) {
				top.add(conversation);
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("userid", userid);
		result.put("conversations", top);
		return result;
	}

	/** For a secret group chat: the other member's user id (the user's own when alone). */
	public String getSecretChatTargetId(String userId, String groupId) {
		String targetId = userId;
		try {
			// The result is the first member who is not the user. Any error leaves the user's own
			// id.
			for (JID jid : GroupManager.getInstance().getGroup(groupId).getAll()) {
				String nodeUserId = JIDUtil.conNodeToID(jid.getNode());
				if (!nodeUserId.equals(userId)) {
					targetId = nodeUserId;
					break;
				}
			}
		} catch (Exception e) {
			Log.error("getSecretChatTargetId, userId:{}, groupId:{}, error:{}", userId, groupId, e.getMessage());
		}
		return targetId;
	}

	// ---------------------------------------------------------------- history

	public Map<String, String> getMsgById(String msgId, String userId, boolean checkDeleted) {
		return getMsgById(msgId, userId, checkDeleted, null);
	}

	/**
	 * A history message as the clients get it: fromUserId, targetId, sendTime and opBody (JSON of
	 * objectName, msgType, targetid, targetType, toUserid, chatdivid, timestamp, content, imgUrl,
	 * extra, dataId). It is read from the Redis copy (history:msg:<msgId>[:<targetId>]) or else
	 * the history table. With checkDeleted, a message the user deleted gives an empty map.
	 */
	public Map<String, String> getMsgById(String msgId, String userId, boolean checkDeleted, String targetId) {
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		if (redisPoolMgr != null && msgId != null) {
			// A message cached per target sits under history:msg:<msgId>:<targetId>, otherwise
			// under history:msg:<msgId>.
			Map<String, String> hash = redisPoolMgr.hgetall(HistoryMessageRedisCacheUtil.HISTORY_MSG + msgId + (targetId == null ? "" : ":" + targetId));
			// A hash without sendTime counts as not cached, because sendTime is parsed below, and
			// the table is read instead. Cached items carry no dataId, and timestamp falls back to
			// msgid.
			if (hash != null && hash.containsKey("sendTime")) {
				if (checkDeleted && UDIDUtil.getList(hash.get("delUsers")).contains(userId)) {
					return new HashMap<>();
				}
				return historyItem(hash.get("fromUserId"), hash.get("targetid"), hash.get("targetType"), hash.get("objectName"),
						hash.get("timestamp") != null ? hash.get("timestamp") : hash.get("msgid"), hash.get("content"),
						hash.get("imgUrl"), hash.get("extra"), hash.get("fullAmount"), null, Long.parseLong(hash.get("sendTime")));
			}
		}
		// The history table holding the message is chosen by its msgId. Only the first matching
		// row is returned.
		String sql = "select " + HISTORY_COLUMNS + " from " + MsgIndexUpdateUtil.getTableNameByMsgId(msgId)
				+ " h where h.msgid = ? and (h.isdel != 1 or h.isdel is null)";
		if (checkDeleted) {
			// This subquery adds a second placeholder, so userId is bound only when checkDeleted
			// is set.
			sql += " and not exists (select 1 from Social_historyMsgRight b where b.msgId = h.msgid and b.userId = ? and b.isdel = 1)";
		}
		List<Map<String, String>> rows = checkDeleted ? queryHistory(sql, msgId, userId) : queryHistory(sql, msgId);
		return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
	}

	/**
	 * A page of the user's history with a target, newest first, sent before lastTime: the Redis
	 * index first, then the history tables for the older rest.
	 */
	public Map<String, Object> getHisttroyMsgList(int targetType, String userId, String targetId, Long lastTime, int pageSize) {
		return getHistory(targetType, userId, targetId, lastTime, null, pageSize);
	}

	/** The user's history with a target sent before lastTime and not before endTime (at most 500). */
	public Map<String, Object> getHisttroyMsgList(int targetType, String userId, String targetId, Long lastTime, Long endTime) {
		return getHistory(targetType, userId, targetId, lastTime, endTime, MAX_HISTORY_COUNT);
	}

	private Map<String, Object> getHistory(int targetType, String userId, String targetId, Long lastTime, Long endTime, int pageSize) {
		List<Map<String, String>> history = new ArrayList<>();
		Set<String> msgIds = new HashSet<>();
		// lastTime is unboxed here, so it must not be null. before tracks the oldest sendTime
		// taken from Redis, so the database only fills in messages older than the cached ones.
		// With lastTime 5000 and cached sendTimes 4000 and 3000, the query asks for dateTime
		// before 3000.
		long before = lastTime;
		HistoryMessageRedisCacheUtil cache = HistoryMessageRedisCacheUtil.getInstance();
		if (cache != null) {
			List<Map<String, String>> cached = (List<Map<String, String>>) cache.getHistoryList(targetType, userId, targetId, lastTime, pageSize).get("msgObj");
			for (Map<String, String> item : cached) {
				long sendTime = Long.parseLong(item.get("sendTime"));
				// msgIds.add is tested last, so an item rejected by time or by a full page leaves
				// no id behind. A message already taken, with the same timestamp (its msgid), is
				// skipped.
				if (sendTime < lastTime && (endTime == null || sendTime >= endTime) && history.size() < pageSize
						&& msgIds.add(JSON.parseObject(item.get("opBody")).getString("timestamp"))) {
					history.add(item);
					before = Math.min(before, sendTime);
				}
			}
		}
		if (history.size() < pageSize) {
			// A single chat's GroupId joins both user ids with "-", the smaller (ignoring case)
			// first, so both sides get the same id. userId "b" with targetId "a" gives "a-b", and
			// so does userId "a" with targetId "b".
			String groupId = targetType == 1 ? targetId
					: (userId.compareToIgnoreCase(targetId) >= 0 ? targetId + "-" + userId : userId + "-" + targetId);
			String sql = "select " + HISTORY_COLUMNS + " from HistoryMsg h inner join Social_historyMsgRight b on h.msgid = b.msgId"
					+ " and (b.isdel != 1 or b.isdel is null) where h.GroupId = ? and b.userId = ? and (h.isdel != 1 or h.isdel is null)"
					+ " and h.dateTime < ?" + (endTime == null ? "" : " and h.dateTime >= ?") + " order by h.dateTime desc, h.id desc";
			List<Map<String, String>> rows = endTime == null ? queryHistory(sql, groupId, userId, formatTime(before))
					: queryHistory(sql, groupId, userId, formatTime(before), formatTime(endTime));
			// Rows already taken from Redis are skipped by timestamp, and the loop stops as soon
			// as the page is full.
			for (Iterator<Map<String, String>> it = rows.iterator(); it.hasNext() && history.size() < pageSize; ) {
				Map<String, String> item = it.next();
				if (msgIds.add(JSON.parseObject(item.get("opBody")).getString("timestamp"))) {
					history.add(item);
				}
			}
		}
		Map<String, Object> result = new HashMap<>();
		// The next page starts at the sendTime of the last item, the oldest one, since database
		// rows are all older than the cached ones. With no items, lastTime is handed back as it
		// came.
		result.put("lastTime", history.isEmpty() ? lastTime : Long.valueOf(history.get(history.size() - 1).get("sendTime")));
		result.put("history", history);
		return result;
	}

	/**
	 * A ding message (FW:CMDMsg) goes out as the text of the ding (RC:TxtMsg) to a client older
	 * than EM7, and to a user who no longer takes part in the ding.
	 */
	public List<Map<String, String>> reprocessHistoryMsgList(String userId, List<Map<String, String>> list, boolean isEM7) {
		DingUtil dingUtil = new DingUtil();
		for (Map<String, String> item : list) {
			JSONObject opBody = JSON.parseObject(item.get("opBody"));
			if ("FW:CMDMsg".equals(opBody.getString("objectName"))) {
				String content = opBody.getString("content");
				// EM7 clients keep the command form only while the user still takes part in the
				// ding. Items are changed in place, and the list returned is the one passed in.
				if (!isEM7 || !dingUtil.chechUserDing(userId, dingUtil.getDingIdByMessageContent(content))) {
					opBody.put("content", dingUtil.getDingContent(content));
					opBody.put("objectName", "RC:TxtMsg");
					item.put("opBody", opBody.toJSONString());
				}
			}
		}
		return list;
	}

	/** The message's sender, targetType (as stored in the history table) and receivers (userRightList). */
	public Map<String, Object> getMsgObjectById(String msgId) {
		return WithdrawDelMsgThread.getMsgObjectById(msgId);
	}

	public String getMsgAtUserId(String msgId, String userId) {
		return ConversationRedisCacheUtil.getMsgAtUserId(msgId, userId);
	}

	/** groupId, targetType, shareType and shareId (from extra) of a history message. */
	public Map<String, String> getMsgMapById(String msgId) {
		Map<String, String> result = new HashMap<>();
		for (Map<String, String> row : query("select GroupId, targetType, extra from " + MsgIndexUpdateUtil.getTableNameByMsgId(msgId)
				+ " where msgid = ?", msgId)) {
			// With several rows the last one wins, and no row gives an empty map.
			result.put("groupId", row.get("GroupId"));
			result.put("targetType", row.get("targetType"));
			JSONObject extra = parseObject(row.get("extra"));
			if (extra != null) {
				result.put("shareType", extra.getString("sharetype"));
				result.put("shareId", extra.getString("shareid"));
			}
		}
		return result;
	}

	public boolean isHistoryMsgExisted(String targetid, String msgid) {
		return !query("select id from HistoryMsg where targetId = ? and msgid = ?", targetid, msgid).isEmpty();
	}

	/** The id of the message's history row (its dataId), or null. */
	public String getDataIdByMsgId(String msgId) {
		List<Map<String, String>> rows = query("select id from " + MsgIndexUpdateUtil.getTableNameByMsgId(msgId) + " where msgid = ?", msgId);
		return rows.isEmpty() ? null : rows.get(0).get("id");
	}

	/**
	 * Deletes a message for one user: off the user's Redis history and conversation preview, its
	 * Social_historyMsgRight row marked deleted, and the deletion recorded in ofDeleteHistoryMsg.
	 */
	public void deleteHistoryMsg(String userId, String msgId, String operator, String ip, String device, String targetType) {
		HistoryMessageRedisCacheUtil cache = HistoryMessageRedisCacheUtil.getInstance();
		if (cache != null) {
			cache.deleteHistoryMsg(userId, msgId);
		}
		update("update Social_historyMsgRight set isdel = 1 where userId = ? and msgId = ?", userId, msgId);
		update("update Social_historyMsgRecentlyRight set isdel = 1 where userId = ? and msgId = ?", userId, msgId);
		// Read with checkDeleted false, since the message was just marked deleted for this user
		// and its sender and content are still wanted for the record. When nothing is found,
		// opBody is null and the record gets a null sender and content.
		Map<String, String> msg = getMsgById(msgId, userId, false);
		JSONObject opBody = parseObject(msg.get("opBody"));
		if (targetType == null && opBody != null) {
			// Adding one turns opBody's targetType back into the stored form (see queryHistory),
			// so "0" becomes "1".
			targetType = String.valueOf(opBody.getIntValue("targetType") + 1);
		}
		DeleteHistoryMsgUtil.saveDeleteHistoryMsg(operator, msgId, opBody == null ? null : opBody.getString("content"), ip,
				msg.get("fromUserId"), targetType, device);
	}

	// ---------------------------------------------------------------- read receipts

	public Map<String, Object> getMsgRead(JSONArray msgIdArray) {
		MsgReadUtil msgReadUtil = MsgReadUtil.getInstance();
		return msgReadUtil == null ? new HashMap<String, Object>() : msgReadUtil.getMsgRead(msgIdArray);
	}

	/** For each of the user's messages: the receivers who read it ("read") and who did not ("unread"). */
	public Map<String, Object> getMsgReadInfo(Set<String> msgIds, String userId) {
		Map<String, Object> result = new HashMap<>();
		MsgReadUtil msgReadUtil = MsgReadUtil.getInstance();
		for (String msgId : msgIds) {
			// Both sets are copies, so the sets handed back by the caches are not changed. Without
			// MsgReadUtil every receiver counts as unread.
			Set<String> read = new HashSet<>(msgReadUtil == null ? new HashSet<String>() : msgReadUtil.getMsgReadById(msgId));
			Set<String> unread = new HashSet<>(HistoryMessageRedisCacheUtil.getMsgReceiverIds(msgId));
			unread.remove(userId);
			unread.remove("");
			// read keeps only receivers of the message, and unread then drops them. Receivers {a,
			// b, c, user} with readers {a, x} give read {a} and unread {b, c}. The user and an
			// empty id are never listed.
			read.retainAll(unread);
			unread.removeAll(read);
			Map<String, Object> info = new HashMap<>();
			info.put("read", read);
			info.put("unread", unread);
			result.put(msgId, info);
		}
		return result;
	}

	// ---------------------------------------------------------------- push

	/** Records the device a client registers; its userType is the client's resource (mobile, pad). */
	public void registerPush(JID jid, PushDevice pd) {
		// The resource is used only when the device sets no userType.
		if (pd.getUserType() == null) {
			pd.setUserType(jid.getResource());
		}
		pushDbUtil.registerPush(jid, pd);
	}

	public void unregisterPush(JID jid) {
		pushDbUtil.unregisterPush(jid);
	}

	public PushDevice getRegisterPush(JID jid) {
		return pushDbUtil.getRegisterPush(jid);
	}

	public PushDevice getRegisterPush(JID jid, String resource) {
		return pushDbUtil.getRegisterPush(jid, resource);
	}

	public boolean setPushStatus(JID jid, String pushStatus) {
		return pushDbUtil.setPushStatus(jid, pushStatus, jid.getResource());
	}

	public int getBadgeByUserId(String userId) {
		return pushDbUtil.getBadgeByUserId(userId);
	}

	/** Sets the user's APNs badge count (apns:badge:<node>). */
	public void refreshBadge(String node, int badge) {
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		if (redisPoolMgr != null) {
			redisPoolMgr.set("apns:badge:" + node, String.valueOf(badge), -1);
		}
	}

	/** The user's push setting of a conversation ("1" muted), kept in ofPushSetting. */
	public void setPushSetting(String targetId, String targetType, String node, String pushValue) {
		// The delete and insert replace the row whether or not one existed. The cache entry is
		// dropped afterwards, so the next read reloads it.
		update("delete from ofPushSetting where username = ? and targetId = ? and targetType = ?", node, targetId, targetType);
		update("insert into ofPushSetting (username, targetId, targetType, pushValue) values (?, ?, ?, ?)", node, targetId, targetType, pushValue);
		PushSettingCacheUtil.getInstance().remove(targetId, targetType, node);
	}

	/** The user's push setting of a conversation, "0" when none is set. */
	public String getPushSetting(String targetId, String targetType, String node) {
		PushSettingCacheUtil cache = PushSettingCacheUtil.getInstance();
		String value = cache.get(targetId, targetType, node);
		if (value == null) {
			List<Map<String, String>> rows = query("select pushValue from ofPushSetting where username = ? and targetId = ? and targetType = ?",
					node, targetId, targetType);
			// A missing row or a null value reads as "0". That default is cached too, so later
			// reads skip the database.
			value = rows.isEmpty() || rows.get(0).get("pushValue") == null ? "0" : rows.get(0).get("pushValue");
			cache.put(targetId, targetType, node, value);
		}
		return value;
	}

	/** The user's muted conversations: targetId, targetType, pushValue. */
	public List<Map<String, String>> getPushSesstings(String node) {
		return query("select targetId, targetType, pushValue from ofPushSetting where username = ? and pushValue = '1'", node);
	}

	// ---------------------------------------------------------------- ding

	/**
	 * The user's dings sent before lastTime, newest first: "send" those the user sent, "receive"
	 * those sent to the user (with confirm "true"/"false" those the user did or did not confirm),
	 * else both; content filters on the text.
	 */
	public Map<String, Object> getDingList(String userId, Long lastTime, String sendOrReceive, String content, String confirm, int pageSize) {
		String received = "select dingid from mobile_dingReciver where userid = ? and isdel <> 1" + (confirm == null ? "" : " and confirm = ?");
		String sql = "select id from mobile_ding where isdel <> 1 and operate_date < ? and content like ?";
		List<String> params = new ArrayList<>();
		params.add(formatDate(lastTime));
		params.add("%" + content + "%");
		if ("send".equals(sendOrReceive)) {
			sql += " and sendid = ?";
			params.add(userId);
		} else if ("receive".equals(sendOrReceive)) {
			sql += " and id in (" + received + ")";
			params.add(userId);
		} else {
			sql += " and (sendid = ? or id in (" + received + "))";
			params.add(userId);
			params.add(userId);
		}
		// Parameters are bound in placeholder order: lastTime, the content pattern, then the user
		// id once (send or receive) or twice (both), and confirm last, because the confirm test
		// ends the received subquery at the end of the statement. With "send" that subquery is
		// absent, so confirm is not bound.
		if (confirm != null && !"send".equals(sendOrReceive)) {
			params.add(confirm);
		}
		List<Map<String, Object>> dings = new ArrayList<>();
		for (Map<String, String> row : query(sql + " order by operate_date desc, id desc limit " + pageSize, params.toArray(new String[0]))) {
			dings.add(getDingInfoByDingId(Integer.parseInt(row.get("id")), false));
		}
		Map<String, Object> result = new HashMap<>();
		result.put("dingList", dings);
		// The next page's lastTime is the oldest ding's operate_date, at second precision, or 0
		// when it does not parse.
		result.put("lastTime", dings.isEmpty() ? lastTime : parseDate((String) dings.get(dings.size() - 1).get("operate_date")));
		return result;
	}

	/** The replies to a ding made before lastTime, newest first. */
	public Map<String, Object> getDingReplyDetailById(String dingId, Long lastTime, int pageSize) {
		List<Map<String, String>> replys = query("select id, dingid, userid, content, reply_date from mobile_dingreply where dingid = ? and isdel <> 1"
				+ " and reply_date < ? order by reply_date desc, id desc limit " + pageSize, dingId, formatDate(lastTime));
		Map<String, Object> result = new HashMap<>();
		result.put("dingReplys", replys);
		result.put("lastTime", replys.isEmpty() ? lastTime : parseDate(replys.get(replys.size() - 1).get("reply_date")));
		return result;
	}

	/** The receivers of a ding who confirmed it and who did not. */
	public Map<String, Object> getDingConfirmDetailById(int dingId) {
		List<String> confirmed = new ArrayList<>();
		List<String> unconfirmed = new ArrayList<>();
		for (Map<String, String> row : query("select userid, confirm from mobile_dingReciver where dingid = ? and isdel <> 1", String.valueOf(dingId))) {
			("true".equals(row.get("confirm")) ? confirmed : unconfirmed).add(row.get("userid"));
		}
		Map<String, Object> result = new HashMap<>();
		result.put("confirmList", confirmed);
		result.put("unconfirmList", unconfirmed);
		return result;
	}

	/**
	 * A ding: id, sendid, content, messageid, module, scopeid, udid, operate_date, its receivers
	 * (dingRecivers: id, dingid, userid, confirm) and replies (dingReplys); withDeleted also reads
	 * a deleted one. Empty when there is none.
	 */
	public Map<String, Object> getDingInfoByDingId(int dingId, boolean withDeleted) {
		String live = withDeleted ? "" : " and isdel <> 1";
		Map<String, Object> result = new HashMap<>();
		List<Map<String, String>> dings = query("select id, sendid, content, messageid, module, scopeid, udid, operate_date from mobile_ding where id = ?" + live,
				String.valueOf(dingId));
		if (dings.isEmpty()) {
			return result;
		}
		result.putAll(dings.get(0));
		// id is replaced by the int dingId in place of the text read from the row.
		result.put("id", dingId);
		// Null text columns become "" for callers.
		for (String key : new String[] { "content", "messageid", "scopeid", "udid" }) {
			if (result.get(key) == null) {
				result.put(key, "");
			}
		}
		// Without withDeleted, the isdel filter applies to receivers and replies as well. Replies
		// here run oldest first.
		result.put("dingRecivers", query("select id, dingid, userid, confirm from mobile_dingReciver where dingid = ?" + live, String.valueOf(dingId)));
		result.put("dingReplys", query("select id, dingid, userid, content, reply_date from mobile_dingreply where dingid = ?" + live
				+ " order by reply_date, id", String.valueOf(dingId)));
		return result;
	}

	/** The ding as the user sees it, with the user's own confirm state. */
	public Map<String, Object> getDingSingleById(String userId, int dingId) {
		Map<String, Object> ding = getDingInfoByDingId(dingId, false);
		List<Map<String, String>> recivers = (List<Map<String, String>>) ding.get("dingRecivers");
		if (recivers != null) {
			for (Map<String, String> reciver : recivers) {
				if (userId.equals(reciver.get("userid"))) {
					// confirm stays absent when the user is not a receiver. The map is empty when
					// the ding is not live.
					ding.put("confirm", reciver.get("confirm"));
				}
			}
		}
		return ding;
	}

	/** The receiver confirms the ding; false when the user is no receiver of a live ding. */
	public boolean updateDingConfirm(int dingId, String userId) {
		// The current state is not tested, so confirming again also returns true and moves
		// confirm_date.
		return update("update mobile_dingReciver set confirm = 'true', confirm_date = ? where dingid = ? and userid = ? and isdel <> 1"
				+ " and dingid in (select id from mobile_ding where isdel <> 1)", formatDate(System.currentTimeMillis()), String.valueOf(dingId), userId) > 0;
	}

	/** A reply to a live ding. */
	public boolean insertDingReply(int dingId, String userId, String content) {
		if (getDingInfoByDingId(dingId, false).isEmpty()) {
			return false;
		}
		return update("insert into mobile_dingreply (dingid, userid, content, reply_date, isdel) values (?, ?, ?, ?, 0)",
				String.valueOf(dingId), userId, content, formatDate(System.currentTimeMillis())) > 0;
	}

	/** Whether the ding may be deleted: it exists and is not deleted yet. DingUtil deletes it. */
	public boolean deleteDing(int dingId) {
		return !getDingInfoByDingId(dingId, false).isEmpty();
	}

	/** The ding message becomes a ding command (FW:CMDMsg) with the new content, in Redis and the history tables. */
	public void updateDingClassName(String msgId, String msgContent) {
		HistoryMessageRedisCacheUtil cache = HistoryMessageRedisCacheUtil.getInstance();
		if (cache != null) {
			cache.updateDingClassName(msgId, msgContent);
		}
		// Only the history table gets updatetime; HistoryMsgRecently has its classname and content
		// updated to match.
		update("update " + MsgIndexUpdateUtil.getTableNameByMsgId(msgId) + " set classname = 'FW:CMDMsg', msgContent = ?, updatetime = ? where msgid = ?",
				msgContent, formatTime(System.currentTimeMillis()), msgId);
		update("update HistoryMsgRecently set classname = 'FW:CMDMsg', msgContent = ? where msgid = ?", msgContent, msgId);
	}

	// ---------------------------------------------------------------- helpers

	/** Rows of history as history items (see getMsgById). */
	private List<Map<String, String>> queryHistory(String sql, String... params) {
		List<Map<String, String>> items = new ArrayList<>();
		for (Map<String, String> row : query(sql, params)) {
			try {
				// The history table keeps targetType one above the client's value, so a stored 2
				// becomes "1". A row whose targetType or dateTime does not parse is logged and
				// left out.
				items.add(historyItem(row.get("fromUserId"), row.get("targetId"), String.valueOf(Integer.parseInt(row.get("targetType")) - 1),
						row.get("classname"), row.get("msgid"), row.get("msgContent"), row.get("imageUri"), row.get("extra"),
						row.get("fullAmount"), row.get("id"), parseTime(row.get("dateTime"))));
			} catch (Exception e) {
				Log.error("queryHistory, row:{}, error:{}", row, e.getMessage());
			}
		}
		return items;
	}

	private static Map<String, String> historyItem(String fromUserId, String targetId, String targetType, String objectName,
			String msgId, String content, String imgUrl, String extra, String fullAmount, String dataId, long sendTime) {
		JSONObject opBody = new JSONObject();
		opBody.put("objectName", objectName);
		opBody.put("msgType", HistorySearchIQDao.getMsgTypeValueByName(objectName));
		opBody.put("targetid", targetId);
		opBody.put("targetType", targetType);
		// toUserid carries the sender's id, and chatdivid carries the target id.
		opBody.put("toUserid", fromUserId);
		opBody.put("chatdivid", targetId);
		opBody.put("timestamp", msgId);
		opBody.put("content", content);
		opBody.put("imgUrl", imgUrl);
		opBody.put("extra", extra);
		if (dataId != null) {
			opBody.put("dataId", dataId);
		}
		// Only gray-bar and full-amount types merge fullAmount. An empty or malformed fullAmount
		// adds nothing.
		JSONObject full = GRAY_BAR_TYPE.contains(objectName) || FULL_AMOUNT_TYPE.contains(objectName) ? parseObject(fullAmount) : null;
		if (full != null) {
			for (String key : full.keySet()) {
				// Keys set above take precedence over the same keys in fullAmount.
				if (!opBody.containsKey(key)) {
					opBody.put(key, full.getString(key));
				}
			}
		}
		Map<String, String> item = new HashMap<>();
		item.put("fromUserId", fromUserId);
		item.put("targetId", targetId);
		item.put("opBody", opBody.toJSONString());
		item.put("sendTime", String.valueOf(sendTime));
		return item;
	}

	private static JSONObject parseObject(String json) {
		try {
			// Null, empty or malformed JSON all give null, so callers only test for null.
			return json == null || json.isEmpty() ? null : JSON.parseObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	private static String formatTime(long time) {
		// SimpleDateFormat keeps state while formatting, so a new instance is made for each call
		// rather than shared between threads. Milliseconds are kept for history dateTime bounds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	private static String formatDate(long time) {
		// A time above 253402300799000 ms formats as that bound, so a lastTime such as
		// Long.MAX_VALUE still gives a date string. This format keeps whole seconds only.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Math.min(time, 253402300799000L)));
	}

	private static long parseTime(String dateTime) throws Exception {
		// Exactly 19 characters is "yyyy-MM-dd HH:mm:ss" with no fraction; longer values are read
		// with milliseconds.
		return dateTime.length() == 19 ? parseDate(dateTime) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(dateTime).getTime();
	}

	private static long parseDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (Exception e) {
			// An unparsable date gives 0 rather than an error.
			return 0L;
		}
	}

	/** The rows of a query, each as column label to text. */
	private static List<Map<String, String>> query(String sql, String... params) {
		List<Map<String, String>> rows = new ArrayList<>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				pstmt.setString(i + 1, params[i]);
			}
			rs = pstmt.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Map<String, String> row = new HashMap<>();
				for (int i = 1; i <= columns; i++) {
					row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			// On an SQL error the rows read so far, often none, are returned, so a failure looks
			// like an empty result. All parameters are bound as strings, numbers included.
			Log.error("query, sql:{}, error:{}", sql, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return rows;
	}

	/** The count of rows changed, -1 on an error. */
	private static int update(String sql, String... params) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				pstmt.setString(i + 1, params[i]);
			}
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			Log.error("update, sql:{}, error:{}", sql, e.getMessage());
			// -1 comes only from an SQL error, while 0 means no row matched. Callers testing >= 0
			// therefore report success when nothing matched.
			return -1;
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
}
