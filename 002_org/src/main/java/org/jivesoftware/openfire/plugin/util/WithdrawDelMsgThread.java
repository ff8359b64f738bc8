package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.plugin.cache.MsgReadUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfre.plugin.msgcollect.MsgCollectUtil;
import org.jivesoftware.util.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WithdrawDelMsgThread extends Thread {
	
	private String msgid;
	private String notiType;
	private String userId;
	
	public static final String HISTORY_MSG = "history:msg:";
	public static final String HISTORY_MSG_SYNC = "sync:history:msg:";
	private static final String HISTORY_TO_DB_QUEUE = "history:queue";
	private static final String HISTORY_CONVERSATION = "history:conv:";
	private static final Logger Log = LoggerFactory.getLogger(WithdrawDelMsgThread.class);
	
	public WithdrawDelMsgThread(String msgid, String notiType, String userId){
		this.msgid = msgid;
		this.notiType = notiType;
		this.userId = userId;
	}
	
	public void run(){
		// Steps run in order: Redis first, then the database, collections, and finally the
		// conversation previews, which must read the index after the withdrawn entry has been
		// removed from it.
		Map<String,Object> msgMap = getMsgObjectById(msgid);
		
		// If neither Redis nor the database knows the message, these are null and the parseInt
		// calls below throw, so nothing is deleted.
		String fromUserId = (String) msgMap.get("fromUserId");
		String targetId = (String) msgMap.get("targetId");
		String targetType = (String) msgMap.get("targetType");
		List<String> userList = (List<String>) msgMap.get("userRightList");
		
	    deleteMsgFromRedis( msgid,userList,targetId,targetType,fromUserId);
		deleteMsgFromDb(msgid);
		MsgCollectUtil.deleteMsgCollect(msgid);
        updateCon(targetId,targetType,userList,fromUserId);   

	}

	private void updateCon(String targetid, String targetType, List<String> userList, String fromUserId) {
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		// Only the single newest entry (limit 1) with a score between 0 and now is fetched from
		// this user's conversation index. The key is built from the thread's userId, not from each
		// user in userList, so one user's index decides the new last message for everyone.
		List<String> list = new ArrayList<String>(redisPoolMgr.zrevrangeByScore(getConversationIDKey(targetid, userId, Integer.parseInt(targetType),fromUserId), 0L, System.currentTimeMillis(), 0, 1));
		
		if (list != null && !list.isEmpty()) {
			// An entry for message id "0" is dropped so that it never becomes the conversation's
			// last message. If it was the only entry, the else branch below runs.
			list.remove(HISTORY_MSG + "0");
		}
		if (list != null && !list.isEmpty()) {
			// This runs after deleteMsgFromRedis, so the withdrawn message has already been
			// removed from the index and the entry fetched is the next newest remaining message.
			Map<String, String> historyMap = redisPoolMgr.hgetall(list.get(0));
       
			for (String userId : userList) {
				if (list != null && list.size() > 0) {
 
	                String targetId = targetid;
	                if (!"2".equals(targetType)) {
	                    targetId = ConverIDUtil.genaralTargetId(targetid, fromUserId);
	                }
	                
	                String redisConverKey = "conversation:itmes:" + targetId + ":" + userId;
	                Map<String, String> converMap = redisPoolMgr.hgetall(redisConverKey);
 
						
						String lastMsgSendId = historyMap.get("fromUserId");
						String converMapMsgId = converMap.get("msgid");
						// 传过来的消息id与会话中代表的消息是同类，代表会话撤回也会变更
						if (msgid.equals(converMapMsgId)) {

							String sendTime = historyMap.get("sendTime");
							String objectName = historyMap.get("objectName");
							String msgcontent = getConversationMsgContent(lastMsgSendId, historyMap.get("content"), objectName);
							String content = getConversationContent(lastMsgSendId, historyMap.get("content"), objectName);
             

						
							 redisPoolMgr.hset(redisConverKey, "lasttime", sendTime);
							 redisPoolMgr.hset(redisConverKey, "msgcontent", msgcontent);
							 redisPoolMgr.hset(redisConverKey, "sendId", lastMsgSendId);
							 // The conversation's msgid becomes the new last message's timestamp
							 // field, not its message id, because the displayed id is that
							 // timestamp.
							 redisPoolMgr.hset(redisConverKey, "msgid", historyMap.get("timestamp")); // 消息展示的消息id是这个timestamp
							 redisPoolMgr.hset(redisConverKey, "content", content);
							 redisPoolMgr.hset(redisConverKey, "objectName", objectName);
 
							

 
							String extraStr = historyMap.get("extra");
							String sharetypename = null;
							String shareType = null;
							JSONObject extra = JSON.parseObject(extraStr);
							if (extra != null && extra.containsKey("sharetypename")) {
								sharetypename = extra.getString("sharetypename");
							}
							if (extra != null && extra.containsKey("sharetype")) {
								shareType = extra.getString("sharetype");
							}
 
							// Share fields missing from the new last message are removed rather
							// than kept, so the previous message's share type does not linger in
							// the preview.
							if (sharetypename == null) {
								 redisPoolMgr.hdel(redisConverKey, "sharetypename");
							} else {
								 redisPoolMgr.hset(redisConverKey, "sharetypename", sharetypename);
							}

							if (shareType == null) {
								 redisPoolMgr.hdel(redisConverKey, "shareType");
							} else {
								 redisPoolMgr.hset(redisConverKey, "shareType", shareType);
							}
 
							// converMapMsgId (the withdrawn id) is passed so the SQL only updates
							// rows that still reference that message.
							updateConversation(targetid, userId, msgcontent, content, objectName, sharetypename, shareType, converMapMsgId, sendTime);
						}
					// The sender never had an unread count for their own message, so only
					// recipients are decremented.
					if (!userId.equals(fromUserId)) {
						Set<String> readUsers = MsgReadUtil.getInstance().getMsgReadById(msgid);
						// Only recipients who had not read the withdrawn message lose one unread;
						// a null read set skips the decrement for everyone.
						if (readUsers !=null && !readUsers.contains(userId)) {
							// A hash with no unreadcount counts as 0, so nothing is decremented.
							int unreadCount = NumberUtils.toInt(converMap.get("unreadcount"));
							if (unreadCount > 0) {
								unreadCount--;
								 redisPoolMgr.hset(redisConverKey, "unreadcount", String.valueOf(unreadCount));
							}
						}
					}
				
				}
			}
		} else {
			// No message is left in the conversation, so each recipient's stored conversation row
			// is deleted instead of updated.
			DatabaseUtil db = new DatabaseUtil();
	             String targetId = targetid;
	             if (!"2".equals(targetType)) {
	                 targetId = ConverIDUtil.genaralTargetId(targetid, fromUserId);
	             }
 
	        	for (String userid:userList) {
	                 db.deleteOFConversation(userid,targetId);
	            }
		}


	}
	
	
	
	/**
	 * Updates the stored recent-conversation row only when it still references msgId; zero
	 * matching rows is not an error. SQL errors are logged and swallowed.
	 */
	private void updateConversation(String targetId,String userId,String msgContent,String content,String objectName,String sharetypename,String sharetype,String msgId,String lasttime) {
		Connection con  = null;
		PreparedStatement pstmt = null;
		try {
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
		}catch (SQLException e ) {
			Log.error("updateConversation ,error :{} ,e :{},targetId :{} ,userId :{} ",e.getMessage(),e,targetId,userId);
		}finally {
			 DbConnectionManager.closeConnection(pstmt, con);
		}
		
	}

	
	
	
	 /**
     * 获取pushcontent
     *
     * @param sendId
     * @param msgcontent
     * @return
     */
    private String getConversationContent(String sendId, String msgcontent, String objectName) {
        String pushContent ;

        try {

            // Default is the raw content; the checks below replace it with a localized label for
            // known object types. Later matches win, though the types are distinct.
            pushContent = msgcontent;;

            // objectName is dereferenced directly, so a null objectName throws and the catch falls
            // back to the raw content.
            if (objectName.equals("RC:VcMsg")) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.Vc", "multirouter");
            }
            if (objectName.equals("RC:LBSMsg")) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.lbs", "multirouter");
            }
            if (objectName.equals("FW:UniteMsg")) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.uniteMsg", "multirouter");
            }

            if ("RC:ExpMsg".equals(objectName)) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.ExpMsg", "multirouter");
            }

            if (objectName.equals("RC:ImgMsg")) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.img", "multirouter");
            }
            if (objectName.equals("FW:CustomMsg")) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.shake", "multirouter");
            }
            if (objectName.equals("FW:attachmentMsg")) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.attachment", "multirouter") + msgcontent;
            }
            if (objectName.equals("FW:CustomShareMsg") || objectName.equals("FW:CustomShareMsgVote")) {
                pushContent = msgcontent;
            }
            if ("FW:VoIPMsg".equals(objectName)) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.VoIPMsg", "multirouter") + msgcontent;
            }
            if ("FW:Extension_Msg".equals(objectName)) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.Extension_Msg", "multirouter");
            }
            if (objectName.equals("RC:PublicNoticeMsg")) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.PublicNotice", "multirouter") + msgcontent;
            }

            if (objectName.equals("FW:PersonCardMsg")) {
                pushContent = LocaleUtils.getLocalizedString("push.notice.PersonCard", "multirouter") + msgcontent;
            }


            if ("FW:CMDMsg".equals(objectName)) {
                // Command messages show the nested para.ding.content text when every level parses
                // and has the key; otherwise the raw content stays.
                JSONObject msgcontentJSON = JSON.parseObject(msgcontent);
                if (msgcontentJSON != null && msgcontentJSON.containsKey("para")) {

                    String para = msgcontentJSON.getString("para");
                    JSONObject paraJSON = JSON.parseObject(para);
                    if (paraJSON != null && paraJSON.containsKey("ding")) {
                        String ding = paraJSON.getString("ding");
                        JSONObject jsonJSON = JSON.parseObject(ding);
                        if (jsonJSON != null && jsonJSON.containsKey("content")) {
                            pushContent =  jsonJSON.getString("content");
                        }
                    }
                }

            }

        } catch (Exception e) {
            pushContent = msgcontent;
            Log.error("getConversationMsgContent,error:{},senderId:{},objectName:{},msgContent:{}", e.getMessage(), sendId, objectName, msgcontent);


        }
        return pushContent;

    }
    /**
     * 获取pushcontent
     *
     * @param sendId
     * @param msgcontent
     * @return
     */
    private String getConversationMsgContent(String sendId, String msgcontent, String objectName) {
        String pushContent ;

        try {
            // The user lookup key appends the lower-cased system id to the sender id after a "|".
            // If the lookup fails, the catch returns the raw content without a sender prefix.
            User user = UserManager.getInstance().getUser(sendId + "|" + ServerInfo.SYSTEM_UDID.toLowerCase());

            // Appending "" turns a null name into the text "null" instead of throwing.
            String pushBeforeText = user.getName() + "";
            pushContent = pushBeforeText + ":" + msgcontent;

            if (objectName.equals("RC:VcMsg")) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.Vc", "multirouter");
            }
            if (objectName.equals("RC:LBSMsg")) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.lbs", "multirouter");
            }
            if (objectName.equals("FW:UniteMsg")) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.uniteMsg", "multirouter");
            }

            if ("RC:ExpMsg".equals(objectName)) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.ExpMsg", "multirouter");
            }

            if (objectName.equals("RC:ImgMsg")) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.img", "multirouter");
            }
            if (objectName.equals("FW:CustomMsg")) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.shake", "multirouter");
            }
            if (objectName.equals("FW:attachmentMsg")) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.attachment", "multirouter") + msgcontent;
            }
            if (objectName.equals("FW:CustomShareMsg") || objectName.equals("FW:CustomShareMsgVote")) {
                pushContent = pushBeforeText + ":" + msgcontent;
            }
            if ("FW:VoIPMsg".equals(objectName)) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.VoIPMsg", "multirouter") + msgcontent;
            }
            if ("FW:Extension_Msg".equals(objectName)) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.Extension_Msg", "multirouter");
            }
            if (objectName.equals("RC:PublicNoticeMsg")) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.PublicNotice", "multirouter") + msgcontent;
            }

            if (objectName.equals("FW:PersonCardMsg")) {
                pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.PersonCard", "multirouter") + msgcontent;
            }


            if ("FW:CMDMsg".equals(objectName)) {
                JSONObject msgcontentJSON = JSON.parseObject(msgcontent);
                if (msgcontentJSON != null && msgcontentJSON.containsKey("para")) {

                    String para = msgcontentJSON.getString("para");
                    JSONObject paraJSON = JSON.parseObject(para);
                    if (paraJSON != null && paraJSON.containsKey("ding")) {
                        String ding = paraJSON.getString("ding");
                        JSONObject jsonJSON = JSON.parseObject(ding);
                        if (jsonJSON != null && jsonJSON.containsKey("content")) {
                            pushContent = pushBeforeText + ":" + jsonJSON.getString("content");
                        }
                    }
                }

            }

        } catch (Exception e) {
            pushContent = msgcontent;
            Log.error("getConversationMsgContent,error:{},senderId:{},objectName:{},msgContent:{}", e.getMessage(), sendId, objectName, msgcontent);


        }
        return pushContent;

    }

	/**
	 * 从数据库上删除消息
	 * 
	 * @param msgId
	 */
	private void deleteMsgFromDb(String msgId) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			// Permission rows are deleted before the message rows, all on one connection without a
			// transaction, so a failure partway leaves the earlier deletes in place.
			pstmt = con.prepareStatement("delete from Social_historyMsgRight where  msgId = ? ");
			pstmt.setString(1, msgId);
			pstmt.executeUpdate();
			DbConnectionManager.closeStatement(pstmt);
 
			pstmt = con.prepareStatement("delete from Social_historyMsgRecentlyRight where msgId = ? ");
			pstmt.setString(1, msgId);
			pstmt.executeUpdate();
			DbConnectionManager.closeStatement(pstmt);

			pstmt = con.prepareStatement("delete from HistoryMsg where msgId = ? ");
			pstmt.setString(1, msgId);
			pstmt.executeUpdate();
			DbConnectionManager.closeStatement(pstmt);
 
			pstmt = con.prepareStatement("delete from historyMsgRecently where msgId = ? ");
			pstmt.setString(1, msgId);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Log.error("deleteMsgFromDb error ,e :{} ,error:{},msgId:{}", e.getMessage(), e, msgId);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}

	}


	
 

 
	/**
	 * 从redis中删除消息数据
	 * 
	 * @param msgId
	 * @param userList
	 */
	private void deleteMsgFromRedis(String msgId, List<String> userList, String targetId, String targetType,
			String fromUserId) {
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		// The message hash key gets ":targetId" only when targetType is above 100; e.g. id 7,
		// target 9, type 101 gives "history:msg:7:9", and type 2 gives "history:msg:7". The msgid
		// field is used here, not the msgId parameter.
		String msgkey = getMsgKey(msgid, targetId, Integer.parseInt(targetType));
		String msgSyncKey = getMsgSyncKey(msgid, targetId, Integer.parseInt(targetType));
		// A set is used because several users can map to the same index key, which avoids
		// duplicate removals.
		Set<String> zaddKeys = new HashSet<String>();
		for (String userid : userList) {
			zaddKeys.add(getConversationIDKey(targetId, userid, Integer.parseInt(targetType),fromUserId));
		}
		redisPoolMgr.batchZrem(new ArrayList<String>(zaddKeys), msgkey);
		redisPoolMgr.del(msgkey);
		// The sync key is removed from the write-to-database queue so the deleted message is not
		// persisted again later.
		redisPoolMgr.zrem(HISTORY_TO_DB_QUEUE, msgSyncKey);
		redisPoolMgr.del(msgSyncKey);

	}

	
	/**
	 * For any type other than 2, the target is first converted with ConverIDUtil from the target
	 * and the sender, so both sides of a one-to-one chat share a key. Type 2 uses the target id as
	 * is.
	 */
	private String getConversationIDKey(String targetId, String userId, int targetType,String fromUserId) {
		StringBuilder sbld = new StringBuilder(HISTORY_CONVERSATION);
 
		if (targetType != 2) {
			targetId = ConverIDUtil.genaralTargetId(targetId, fromUserId);
		}
 
		sbld.append(targetId);
		sbld.append(":");
		sbld.append(userId);
		return sbld.toString();
   }
	
	private String getMsgSyncKey(String msgid, String targetId, Integer targetType) {
		StringBuilder key = new StringBuilder(HISTORY_MSG_SYNC);
		key.append(msgid);
		if (targetType > 100) {
			key.append(":");
			key.append(targetId);
		}
 
		return key.toString();
	}
	
	private String getMsgKey(String msgid, String targetId, Integer targetType) {
		StringBuilder key = new StringBuilder(HISTORY_MSG);
		key.append(msgid);
		if (targetType > 100) {
			key.append(":");
			key.append(targetId);
		}
		return key.toString();
	}
	
	
	/**
	 * 从redis获取消息信息，取不到时查数据库
	 * 
	 * @param msgId
	 * @return
	 */
	static Map<String, Object> getMsgObjectById(String msgId) {
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		if (redisPoolMgr != null) {
			Map<String, String> msgMap = redisPoolMgr.hgetall(HISTORY_MSG + msgId);
			if (msgMap != null && !msgMap.isEmpty()) {

				String fromUserId = msgMap.get("fromUserId");
				if (fromUserId != null && !fromUserId.isEmpty()) {

					resultMap.put("fromUserId", fromUserId);
				}

				String targetId = msgMap.get("targetid");
				if (targetId != null && !targetId.isEmpty()) {
					resultMap.put("targetId", targetId);
				}

				String targetType = msgMap.get("targetType");
				if (targetType != null && !targetType.isEmpty()) {

					try {

						// The stored targetType is shifted up by one here, so every later check
						// ("2", != 2, > 100) works on the shifted value; a stored 1 becomes 2. The
						// database fallback below does not shift it, so the same message can yield
						// different targetType values depending on which source answered.
						targetType = String.valueOf((Integer.parseInt(targetType) + 1));
						resultMap.put("targetType", targetType);
					} catch (Exception e) {

						// A non-numeric targetType discards everything read from Redis, which
						// forces the database lookup below instead of returning a partial map.
						resultMap = null;
					}

				}

				// This throws if the hash has no "userRight" field, ending the thread before any
				// deletion happens. An empty string yields a one-element list holding "".
				List<String> userRightList = Arrays.asList(msgMap.get("userRight").split(","));
				if (resultMap != null) {
					resultMap.put("userRightList", userRightList);
				}
			}
		}
		// An empty map here means Redis had no hash for the message, or its targetType could not
		// be parsed; only then is the database consulted.
		if (resultMap == null || resultMap.isEmpty()) {
			resultMap = new HashMap<String, Object>();
			Connection con = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				con = DbConnectionManager.getConnection();
				pstmt = con.prepareStatement(" select fromuserId,targetId,targetType from historyMsg where msgid = ? ");
				pstmt.setString(1, msgId);
				rs = pstmt.executeQuery();
				// msgid is expected to match one row. If several match, the last row's values win
				// and the user list is reloaded for each row.
				while (rs.next()) {
					String fromuserId = rs.getString("fromuserId");
          
					String targetId = rs.getString("targetId");
					String targetType = rs.getString("targetType");

					resultMap.put("fromUserId", fromuserId);
					resultMap.put("targetId", targetId);
					resultMap.put("targetType", targetType);

					List<String> userRightList = getUserMsgIdRight(msgId);
					resultMap.put("userRightList", userRightList);

				}
			} catch (SQLException e) {
				Log.error("getMsgIdObject error : {} ,msgid :{},e :{}", e.getMessage(), msgId, e);
			} finally {
				DbConnectionManager.closeConnection(rs, pstmt, con);
			}
		}

		return resultMap;
	}

	/**
	 * Duplicate user ids are collapsed through a set, so the returned order is not defined. A SQL
	 * error yields the users read so far, possibly none.
	 */
	private static List<String> getUserMsgIdRight(String msgId) {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<String> userRight = new ArrayList<String>();
		Set<String> set = new HashSet<String>();
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("select userId from Social_historyMsgRight where msgId = ? ");
			pstmt.setString(1, msgId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				set.add(rs.getString("userId"));
			}
		} catch (SQLException e) {
			Log.error("getUserMsgIdRight,msgId:{},error:{}", msgId, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		userRight.addAll(set);
		return userRight;
	}
	
	
	
	
}
