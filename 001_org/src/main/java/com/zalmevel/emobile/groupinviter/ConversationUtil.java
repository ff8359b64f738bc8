/*
 * Records a group-invitation notice in Redis as a conversation entry for the user who processes
 * the notice. The public method cuts ids down to their part before "|", builds the notice text and
 * hands everything to the private writer. The writer fills a per-receiver hash and indexes it in
 * two sorted sets.
 */
package com.zalmevel.emobile.groupinviter;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.util.HashMap;
import java.util.Map;

import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import org.jivesoftware.openfire.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationUtil {

	private static final Logger Log = LoggerFactory.getLogger(ConversationUtil.class);

	public static void updateInviterCon(String username, String inviterId, String noticeProcessUserId, String xmppid) {
		String userId = getRealUserId(noticeProcessUserId);
		String inviter = getRealUserId(inviterId);
		String content = getContent(inviterId, username);
		// The receiver's id forms the target id, and the same text is passed as both message
		// content and content.
		updateInviterCon(inviter, "group_notice:" + userId, "3", "群通知", content, xmppid, userId, true,"FW:CMDMsg", content);
	}

	private static String getContent(String inviterId, String username) {
		String content = "群通知";
		try {
			// Looks users up by the raw ids; any failure, such as an unknown user, leaves the
			// default text.
			String inviterIdName = UserManager.getInstance().getUser(inviterId).getName();
			String inviterIdUserName = UserManager.getInstance().getUser(username).getName();
			String i = UsernameUtil.getUserName(username, inviterIdName);
			String name = UsernameUtil.getUserName(username, inviterIdUserName);
			content = i + " 邀请" + name + "加入群 ";
		} catch (Exception e) {
		}
		return content;
	}

	/**
	 * "abc|res" becomes "abc"; null, empty, no "|" or a leading "|" return the input unchanged.
	 */
	private static String getRealUserId(String imUserId) {
		String result = null;
		if (imUserId != null && !imUserId.isEmpty() && imUserId.indexOf("|") > 0) {
			result = imUserId.substring(0, imUserId.indexOf("|"));
		} else {
			result = imUserId;
		}
		return result;
	}

	private static void updateInviterCon(String userid, String targetid, String targettype, String targetname,
			String msgcontent, String msgId, String reciverId, boolean needRecordUnreadCount, String objectName,String content) {

		Log.info("updateInviterCon,userid={},targetid={},msgId={},reciverId={},targetname={}", userid, targetid, msgId,
				reciverId, targetname);

		Long updatetime = System.currentTimeMillis();

		Map<String, String> obMap = new HashMap<String, String>();
		obMap.put("userid", reciverId);
		obMap.put("targetid", targetid);
		obMap.put("targettype", targettype);
		obMap.put("targetname", targetname);
		obMap.put("msgcontent", msgcontent);
		obMap.put("msgid", msgId);

		obMap.put("lasttime", String.valueOf(updatetime));
		obMap.put("istop", "0");
		obMap.put("isdel", "0");
		obMap.put("unreadcount", "0");
		obMap.put("groupName", "");
		obMap.put("groupIconUrl", "");
		obMap.put("objectName", objectName);
		obMap.put("content", content);
		obMap.put("sendId", userid);

		String key_itme = "conversation:itmes:" + targetid + ":" + reciverId;
		String key_right = "conversation:right:" + reciverId;
		RedisPoolMgr redisPoolMgr = null;
		try {
			redisPoolMgr = RedisPoolMgr.getInstance();
			// 默认两个字段只有第一次创建的时候添加
			for (Map.Entry<String, String> kv : obMap.entrySet()) {
				redisPoolMgr.hsetnx(key_itme, kv.getKey(), kv.getValue());
			}
			// 每次必须更新的字段
			obMap.remove("istop");
			obMap.remove("unreadcount");
			for (Map.Entry<String, String> kv : obMap.entrySet()) {
				redisPoolMgr.hset(key_itme, kv.getKey(), kv.getValue());
			}
			// 消息记录未读
			if (needRecordUnreadCount) {
				// On a new conversation the count was seeded with 0, so it becomes 1.
				redisPoolMgr.hincrBy(key_itme, "unreadcount", 1);
			}

			// Scores the item key by update time in the receiver's set and in a shared queue.
			redisPoolMgr.zadd(key_right, updatetime, key_itme, -1);
			redisPoolMgr.zadd("conversation:queue", System.currentTimeMillis(), key_itme, -1);
		} catch (Exception e) {
			// Redis failures are logged and not rethrown, so callers see no error.
			Log.error("updateInviterCon,userid={},targetid={},msgId={},targetname={},err={}", userid, targetid, msgId,
					targetname, e.getMessage());
		}
	}
}
