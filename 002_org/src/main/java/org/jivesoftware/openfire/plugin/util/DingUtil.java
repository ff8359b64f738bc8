/*
 * Handles dings: checks who takes part in one, reads its id or content from JSON message bodies,
 * and deletes or withdraws it. Participant ids (sender plus receivers) are cached in a Redis
 * sorted set and otherwise read from the mobile_ding tables. Deleting and withdrawing run the same
 * three steps in order: soft-delete the ding rows in one transaction (delete also turns the
 * original message back into plain text), push a delete command message to every participant on a
 * thread pool, then rewrite each participant's conversation entry in Redis or, without Redis, in
 * the conversation tables.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.ThreadPoolFactory;
import com.zalmevel.util.WeiSouPropertiesUtil;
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
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.MultiRouterPlugin;
import org.jivesoftware.openfire.plugin.cache.HistoryMessageRedisCacheUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * Holds no mutable state; both instance fields are constants, so a new instance can be created for
 * each call, as main does.
 */
public class DingUtil {
    private static final Logger Log = LoggerFactory.getLogger(DingUtil.class);
    /**
     * Skips soft-deleted rows (isdel = 1). Both delete paths use it only to read the ding's
     * messageid.
     */
    private static final String SELECT_MOBILE_DING_BY_ID = "select * from mobile_ding where id =? and isdel <> 1";
    private static String REVERT_HISTORYMSGRECENTLY_DING ="UPDATE HistoryMsgRecently SET classname ='RC:TxtMsg', msgContent=? WHERE  msgid =? ";
    private static String REVERT_HISTORY_DING ="UPDATE HistoryMsg SET classname ='RC:TxtMsg', msgContent=? WHERE  msgid =?";
    /**
     * Sets isdel = 1, which the isdel <> 1 filters in this class then exclude, so once this runs
     * the ding disappears from those lookups.
     */
    private static String DELETE_MOBILE_DING ="update mobile_ding set isdel = 1,delete_date = ? where id = ?";
    private static String DELETE_MOBILE_DINGREPLY ="update mobile_dingreply set isdel = 1 where dingid = ?";
    private static String DELETE_MOBILE_DINGRECIVER ="update mobile_dingreciver set isdel = 1 where dingid = ?";
    /**
     * Matches on targetid alone, so every conversation row with that target gets the new userid,
     * time and text.
     */
    private static final String UPDATE_IMCONVERSATION = "update social_IMConversation  set userid =? ,lasttime=?,msgcontent=? where targetid = ?";
    /* isopenfire is always 1 for conversations written here */
    private static final String INSERT_IMCONVERSATION = "insert into social_IMConversation  (userid, targetid, targettype,targetname,lasttime, msgcontent,isopenfire) values (?,?,?,?,?,?,1)";
    
    /**
     * updateDingCon runs this update first and falls back to the INSERT statements only when it
     * matched no row.
     */
    private static final String UPDATE_IMRECENTCONVER_UPDATETIME = "update social_IMRecentConver set isdel = 0,updatetime = ? where targetid = ? ";
    private static final String INSERT_IMRECENTCONVER = "insert into social_IMRecentConver (userid,targetid,isdel,istop,unreadcount,updatetime) values (?,?,0,0,?,?)";
    /**
     * The four unread-count variants differ only in the null-to-zero function each database
     * accepts. All add one for every participant of the target except the given user.
     */
    private static final String UPDATE_IMRECENTCONVER_UNREADCOUNT_SQLSERVER = " update social_IMRecentConver set unreadcount = isNULL(unreadcount,0)+1 where targetid = ?  and userid <> ? ";
    private static final String UPDATE_IMRECENTCONVER_UNREADCOUNT_ORACLE = " update social_IMRecentConver set unreadcount = NVL(unreadcount,0)+1 where targetid = ?  and userid <> ? ";
    private static final String UPDATE_IMRECENTCONVER_UNREADCOUNT_MYSQL = " update social_IMRecentConver set unreadcount = ifnull(unreadcount,0)+1 where targetid = ? and userid <> ? ";
    private static final String UPDATE_IMRECENTCONVER_UNREADCOUNT_POSTGRESQL = " update social_IMRecentConver set unreadcount = coalesce(unreadcount,0)+1 where targetid = ?  and userid <> ? ";
    
    /**
     * Followed by the ding id; the key holds a sorted set of participant user ids.
     */
    private final String DING_RECIVER_REDIS_KEY="ding:reciver:redis:key:";
    /**
     * 2592000 = 30 × 24 × 3600, i.e. thirty days if read as seconds; passed as the expiry when the
     * participant set is cached.
     */
    private final int DING_RECIVEAR_REDIS_KEY_EXPIRE=2592000;
    
    /**
     * Checks whether the user is the sender or a receiver of the ding.
     * @param userId user id
     * @param ding_id ding id
     * @return true if the user takes part in the ding
     */
    public boolean chechUserDing(String userId, int ding_id){
        // An empty ding is cached as the marker set {"-1"}, so an ordinary user id returns false
        // for it.
        Set<String> userIds=getUsersByDingId(ding_id);
        if(userIds!=null&&userIds.size()>0){
        	if(userIds.contains(userId)){
        		return true;
        	}
        }
        return false;
    }
    
    /**
     * Returns the sender and receivers of a ding, from redis when cached,
     * otherwise from the database, caching the result.
     * @param ding_id ding id
     * @return user ids of the ding
     */
    public Set<String> getUsersByDingId(int ding_id){
    	// Sender and receivers go into one set, so a sender who is also listed as a receiver
    	// appears once.
    	Set<String> userIds=new HashSet<String>();
    	RedisPoolMgr redisPoolMgr=RedisPoolMgr.getInstance();
    	if(redisPoolMgr!=null){
    		// The range 0 to -1 reads the whole sorted set. A non-empty hit is returned as is and
    		// the database is not queried.
    		Set<String> user=redisPoolMgr.zrange(DING_RECIVER_REDIS_KEY+ding_id, 0, -1);
    		if(user!=null && !user.isEmpty()){
    			return user;
    		}
    	}
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            // First query: the sender of a ding that is not soft-deleted.
            pstmt = con.prepareStatement(" select sendid from mobile_ding where id =? and isdel <> 1");
            pstmt.setInt(1, ding_id);
            rs = pstmt.executeQuery();
            while (rs.next()){
                userIds.add(rs.getString("sendid"));
            }
            // pstmt and rs are reassigned for the second query, and the finally block closes only
            // the last pair, so the first pair must be closed here.
            DbConnectionManager.closeResultSet(rs);
            DbConnectionManager.closeStatement(pstmt);

            // Only the userid column of each receiver row is used.
            pstmt = con.prepareStatement(" select id, userid ,dingid ,confirm from mobile_dingReciver where dingid = ? and isdel <> 1 ");
            pstmt.setInt(1,ding_id);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                userIds.add(rs.getString("userid"));
            }
        } catch (SQLException e) {
            // On a SQL error the partial set is still returned, but it is not cached.
            Log.error("getUsersByDingId ,error :{} ,ding_id :{} ", e.getMessage(),ding_id);
            return userIds;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        // Storing "-1" keeps the cached set non-empty, so the check at the top treats it as a hit.
        // A ding with no rows is therefore not queried again until the key expires.
        if(userIds!=null&&userIds.size()==0){
        	userIds.add("-1");
        }
        if(redisPoolMgr!=null){
            // Every member gets the same score, the current time in milliseconds.
            redisPoolMgr.batchzaddKey(DING_RECIVER_REDIS_KEY+ding_id, System.currentTimeMillis(), userIds, DING_RECIVEAR_REDIS_KEY_EXPIRE);
        }
        return userIds;
    }

    public static void main(String[] args){
        // For this sample body the nested para.ding.id is 12194, so the call prints 12194.
        String content = "{\"alert\":\"\u76ef\u529e\",\"badge\":\"1\",\"para\":{\"ding\":{\"confirmUpdate\":\"true\",\"content\":\"\u6d4b\u8bd5\",\"dingRecivers\":[{\"confirm\":\"false\",\"dingid\":\"12194\",\"id\":\"53350\",\"userid\":\"9069\"},{\"confirm\":\"false\",\"dingid\":\"12194\",\"id\":\"53351\",\"userid\":\"9067\"},{\"confirm\":\"true\",\"dingid\":\"12194\",\"id\":\"53352\",\"userid\":\"12334\"}],\"dingReplys\":[],\"displayedContent\":\"\u5f20\u4e09\u786e\u5b9a\u4e86\u5fc5\u8fbe: \u6d4b\u8bd5\",\"id\":12194,\"messageid\":\"de487b6b-d35e-4761-8454-b8f185dda059\",\"module\":0,\"operate_date\":\"2020-07-21 19:36:38\",\"replyUpdate\":\"false\",\"scopeid\":\"\",\"sendid\":\"6374\",\"udid\":\"5f72215b-89c3-4cb1-bd2e-5407af80b6ce\"}},\"sound\":\"default\",\"vibrate\":\"1\"}";
        System.out.println(new DingUtil().getDingIdByMessageContent(content));
    }

    /**
     * Reads the ding content from a message body.
     * @param content message body
     * @return the ding content, or an empty string
     */
    public String getDingContent(String content){
    	Log.info("getDingContent contnet :{} ", content);
    	String ding_content="";
        if(content==null || content.isEmpty()){
        	ding_content="";
        }
    	// Each level is read with getString and parsed again. For a nested object fastjson's
    	// getString yields its JSON text, so this works whether para and ding are objects or JSON
    	// strings.
    	JSONObject json = JSON.parseObject(content);
    	// Example: {"para":{"ding":{"content":"x"}}} returns "x"; a missing para, ding or content
    	// leaves the result "".
    	if(json != null && json.containsKey("para")){
    		String para = json.getString("para");
    		if(para==null || para.isEmpty()){
    			ding_content="";
    			return ding_content;
    		}
    		JSONObject paraJson = JSON.parseObject(para);
    		if(paraJson != null && paraJson.containsKey("ding")){
        		String ding = paraJson.getString("ding");
        		JSONObject dingJson = JSON.parseObject(ding);

                if(dingJson != null && dingJson.containsKey("content")){
                	ding_content=dingJson.getString("content");
                }
            }
    	}
    	
    	Log.info("getDingContent contnet :{},dingContent:{}  ", content,ding_content);
    	return ding_content;
    }
    
    /**
     * Reads the ding id from a message body.
     * @param content message body
     * @return the ding id, or 0
     */
    public int getDingIdByMessageContent(String content){
    	int ding_id=0;
        // Null or empty input returns 0 without parsing; 0 also comes back when any of para, ding
        // or id is missing.
        if(content==null || content.isEmpty()){
        	return ding_id;
        }
    	JSONObject json = JSON.parseObject(content);
    	if(json != null && json.containsKey("para")){
    		String para = json.getString("para");
    		if(para==null || para.isEmpty()){
    			return ding_id;
    		}
    		JSONObject paraJson = JSON.parseObject(para);
    		if(paraJson != null && paraJson.containsKey("ding")){
        		String ding = paraJson.getString("ding");
        		JSONObject dingJson = JSON.parseObject(ding);

                if(dingJson != null && dingJson.containsKey("id")){
                	// getIntValue accepts the id as a number (as in the sample in main) or as a
                	// numeric string.
                	ding_id=dingJson.getIntValue("id");
                }
            }
    	}
    	return ding_id;
    }
    
    /**
     * Order matters: the rows are soft-deleted first, then both later steps look the ding up again
     * through DatabaseUtil to find its sender, receivers and messageid.
     */
    public void deleteDingUtil(int ding_id){
    	deleteDing(ding_id);
        sendMessageToUpdateDing(ding_id);
        updateCon(ding_id);
    }
    
    /**
     * Same three steps as deleteDingUtil, except that the database step does not turn the history
     * message back into text.
     */
    public void withdrawDing(int ding_id){
    	withdrawDingDb(ding_id);
        sendMessageToUpdateDing(ding_id);
        updateCon(ding_id);
    }
    /**
     * Rewrites a conversation entry for the sender and each receiver, with target "bing_" plus
     * that user's bare id and the sender as userid. All entries share one random 8-character
     * message id.
     */
    private  void updateCon(int ding_id){
        DatabaseUtil du=new DatabaseUtil();
        Map<String,Object> dingMap=du.getDingInfoByDingId(ding_id,true);
        final String dingSendid = (String)dingMap.get("sendid");
        List<Map<String, Object>> dingRecivers=(List<Map<String, Object>>)dingMap.get("dingRecivers");//receivers of the ding
        String userid;
        List<String> toUserIds=new ArrayList<>();
        toUserIds.add(dingSendid);
        // Sender first, then every receiver, in the order DatabaseUtil returns them.
        Iterator<Map<String, Object>> iterator=dingRecivers.iterator();
        Log.info("ding start to delete");
        while (iterator.hasNext()){
            Map<String, Object> dingReciverMap=iterator.next();
            userid=(String)dingReciverMap.get("userid");
            toUserIds.add(userid);
        }
        String xmppid= StringUtils.randomString(8);
        if(toUserIds!=null && toUserIds.size()>0){
            for(String i :toUserIds ){
            	// Receiver ids may carry a "|" suffix; the conversation key and target use the
            	// part before it.
            	String reciverId=getRealUserId(i);
                // Target type "3", no unread-count increase. The empty msgcontent and content are
                // replaced inside updateDingCon by localized text when the sender can be looked
                // up.
                updateDingCon((String)dingMap.get("sendid"), "bing_"+reciverId, "3", "\u5fc5\u8fbe",  "",xmppid,reciverId,false,"","RC:InfoNtf:withdraw:RC:TxtMsg");
            }
        }
        // Writes the sender's entry again after the loop, using the same message id and the same
        // keys the loop used for the sender.
        updateDingCon((String)dingMap.get("sendid"), "bing_"+(String)dingMap.get("sendid"), "3", "\u5fc5\u8fbe",  "",xmppid,(String)dingMap.get("sendid"),false,"","RC:InfoNtf:withdraw:RC:TxtMsg");
    }
    
    /**
     * Cuts everything from the first "|": "9069|abc" becomes "9069". Because the index must be
     * greater than 0, a string that starts with "|" is returned unchanged.
     */
    private String getRealUserId(String jidNode){
        if(jidNode.indexOf("|")>0){
            jidNode=jidNode.substring(0,jidNode.indexOf("|"));
        }
        return jidNode;
    }
    
    /**
     * Builds the same participant list as updateCon and sends all of them one delete command for
     * the ding's original messageid.
     */
    private void sendMessageToUpdateDing(int ding_id){
        DatabaseUtil du=new DatabaseUtil();
        Map<String,Object> dingMap=du.getDingInfoByDingId(ding_id,true);
        final String dingSendid = (String)dingMap.get("sendid");
        List<Map<String, Object>> dingRecivers=(List<Map<String, Object>>)dingMap.get("dingRecivers");//receivers of the ding
        String userid;
        List<String> toUserIds=new ArrayList<>();
        toUserIds.add(dingSendid);
        Iterator<Map<String, Object>> iterator=dingRecivers.iterator();
        while (iterator.hasNext()){
            Map<String, Object> dingReciverMap=iterator.next();
            userid=(String)dingReciverMap.get("userid");
            toUserIds.add(userid);
        }

        //tell the sender and all receivers that the ding was deleted
        sendDingMessage(getDeleteMessage(ding_id,(String)dingMap.get("messageid"),dingSendid),toUserIds,true);
    }

    /**
     * The caller's list is rewritten in place to node ids. Sending then runs on the shared fixed
     * thread pool, so this method returns before any message goes out.
     */
    private void sendDingMessage(final Message message,List<String> toUserIds,final boolean isDelDing){
        for(int i=0;i<toUserIds.size();i++){
            toUserIds.set(i,getNodeID(toUserIds.get(i)));
        }
        final List<String> toUserIdsFinal=toUserIds;
        final Message messageFinal=message;

        ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if(toUserIdsFinal!=null && toUserIdsFinal.size() > 0) {
                    for(int i = 0; i < toUserIdsFinal.size(); i++) {
                        // pause briefly after every 200 messages
                        if(i != 0 && i % 200 == 0) {
                            if(isDelDing){
                                Log.info("sendDelMessage,sendMessageNumber is {} ,and now thread sleep,msgid={}", i, messageFinal.getID());
                            }else{
                                Log.info("sendConfirmMessage,sendMessageNumber is {} ,and now thread sleep,msgid={}", i, messageFinal.getID());
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                if(isDelDing){
                                    Log.error("sendDelMessage,sendMessageThread sleep msgid={}, error={},", messageFinal.getID(), e.getMessage());
                                }else{
                                    Log.error("sendConfirmMessage,sendMessageThread sleep msgid={}, error={},", messageFinal.getID(), e.getMessage());
                                }

                            }
                        }
                        // Each recipient gets its own copy, so setting the address never changes
                        // the shared template; every copy keeps the template's id.
                        Message message = messageFinal.createCopy();
                        // Ids are lowercased here because the final JID argument skips stringprep
                        // normalization.
                        String toUserId = toUserIdsFinal.get(i).toLowerCase();
                        message.setTo(new JID(toUserId, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
                        MultiRouterPlugin.serverPlugin.sendPacket(message);
                    }
                }
            }
        });

    }
    
    /**
     * Body is {"objectName":"FW:CMDMsg","content":"..."}, where content is the JSON text of
     * {"para":{"ding":{id,sendid,messageid}},"type":"delete"}. Content is nested as a string, so
     * readers must parse it a second time, as the getString-then-parse code above does.
     */
    private  Message getDeleteMessage(int ding_id,String messageid,String sendid){
        Message message=new Message();
        JSONObject dingMessage=new JSONObject();
        JSONObject contentObject=new JSONObject();
        JSONObject paraObject=new JSONObject();
        Map<String,Object> dingMap=new HashMap<>();
        dingMap.put("id",ding_id);
        dingMap.put("sendid",sendid);
        dingMap.put("messageid",messageid);
        paraObject.put("ding",dingMap);
        contentObject.put("para",paraObject);
        contentObject.put("type","delete");
        dingMessage.put("objectName","FW:CMDMsg");
        dingMessage.put("content",contentObject.toJSONString());
        message.setType(Message.Type.chat);
        message.setBody(dingMessage.toJSONString());
        // Sent from the system node SYSTEM_UDID + "|ding" on this server's domain.
        message.setFrom(new JID(ServerInfo.SYSTEM_UDID+"|ding", XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
        message.setID(StringUtils.randomString(8));
        Log.info("DingUtil,getDeleteMessage : ding_id :{} ,message :{} ", ding_id,message.toString());
        return message;
    }
    
    private boolean withdrawDingDb(int dingId){
        // A new formatter is created on every call because SimpleDateFormat instances must not be
        // shared across threads.
        SimpleDateFormat SDF_ALL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String deleteDate = SDF_ALL.format(new Date());
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;

        String messageid=null;
        String msgContent=null;
        try {
            // All statements run on one transaction connection; abortTransaction is passed to
            // closeTransactionConnection so that an SQL error ends the transaction without
            // committing.
            con = DbConnectionManager.getTransactionConnection();
            pstmt=con.prepareStatement(SELECT_MOBILE_DING_BY_ID);
            pstmt.setInt(1,dingId);
            rs=pstmt.executeQuery();
            while (rs.next()){
                messageid=rs.getString("messageid");
            }
            DbConnectionManager.fastcloseStmt(pstmt);

            // Ding, replies and receivers are soft-deleted in that order within the same
            // transaction.
            pstmt=con.prepareStatement(DELETE_MOBILE_DING);
            pstmt.setString(1,deleteDate);
            pstmt.setInt(2,dingId);
            int dingResult=pstmt.executeUpdate();
            DbConnectionManager.fastcloseStmt(pstmt);

            pstmt=con.prepareStatement(DELETE_MOBILE_DINGREPLY);
            pstmt.setInt(1,dingId);
            int dingReplyResult=pstmt.executeUpdate();
            DbConnectionManager.fastcloseStmt(pstmt);

            pstmt=con.prepareStatement(DELETE_MOBILE_DINGRECIVER);
            pstmt.setInt(1,dingId);
            int dingReciverResult=pstmt.executeUpdate();
            // Update counts are never negative, so this is true whenever no SQLException occurred,
            // even when no rows matched.
            return dingResult>-1&&dingReplyResult>-1&&dingReciverResult>-1;
        } catch (SQLException e) {
            abortTransaction = true;
            Log.error("deleteDing, dingId={},operateDate={},err={}", dingId, deleteDate,e.getMessage());
            return false;
        } finally {
            DbConnectionManager.closeStatement(pstmt);
            DbConnectionManager.closeTransactionConnection(con, abortTransaction);
        }
    }
    
    /**
     * Writes one conversation entry for reciverId with target targetid: into Redis hashes when
     * Redis is available, otherwise into the IM conversation tables.
     */
    private void updateDingCon(String userid, String targetid, String targettype,
    		String targetname, String msgcontent,String msgId,String reciverId,boolean needRecordUnreadCount,String content,String objectName) {
    	Log.info("updateDingCon,userid={},targetid={},msgId={},reciverId={},targetname={}",userid,targetid,msgId,reciverId, targetname);
    	try{
    		UserManager userManager = UserManager.getInstance();
    		// The user is looked up by the lowercased node "userid|SYSTEM_UDID", the same form
    		// getNodeID builds. If the lookup or the localized text fails, msgcontent and content
    		// keep the values passed in.
    		User user=userManager.getUser((userid + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
    		String username = UsernameUtil.getUserName(user.getUsername(),user.getName());
            msgcontent = username + LocaleUtils.getLocalizedString("ding.delete","multirouter");
            content = LocaleUtils.getLocalizedString("ding.delete","multirouter");
    	}catch(Exception e){
    		Log.error("updateDingCon error :{}",e.getMessage());
    	}
    	// One timestamp in milliseconds serves as lasttime, the Redis score and the database
    	// updatetime.
    	Long updatetime = System.currentTimeMillis();
    	if (RedisPoolMgr.getInstance()!=null) {
            Map<String,String> obMap = new HashMap<String, String>();
            obMap.put("userid",userid);
            obMap.put("targetid",targetid);
            obMap.put("targettype",targettype);
            obMap.put("targetname",targetname);
            obMap.put("msgcontent",msgcontent);
            obMap.put("msgid",msgId);
            obMap.put("lasttime",String.valueOf(updatetime));
            obMap.put("istop","0");
            obMap.put("isdel","0");
            obMap.put("isopenfire","1");
            obMap.put("unreadcount","0");
            obMap.put("groupName","");
            obMap.put("groupIconUrl","");
            obMap.put("objectName",objectName);
            obMap.put("content",content);
            obMap.put("sendId", userid);
            // One hash per target and receiver; key_right is the receiver's sorted index of
            // conversation hashes.
            String key_itme = "conversation:itmes:"+targetid+":"+reciverId;
            String key_right = "conversation:right:"+reciverId;
            RedisPoolMgr redisPoolMgr=null;
    		try {
                redisPoolMgr=RedisPoolMgr.getInstance();
                for (Map.Entry<String, String> kv : obMap.entrySet()) {
                    // hsetnx sets fields only where absent, so istop and unreadcount start at "0"
                    // only for a new conversation.
                    redisPoolMgr.hsetnx(key_itme,kv.getKey(),kv.getValue());
                }
                // Removed before the overwrite pass so an existing pin and unread count are kept;
                // an unread count of 5 stays 5.
                obMap.remove("istop");
                obMap.remove("unreadcount");
                for (Map.Entry<String, String> kv : obMap.entrySet()) {
                    redisPoolMgr.hset(key_itme,kv.getKey(),kv.getValue());
                }
                if (needRecordUnreadCount) {
                    redisPoolMgr.hincrBy(key_itme,"unreadcount",1);
                }
                // Ordered by update time in the receiver's index; the global queue is scored with
                // the time of this call.
                redisPoolMgr.zadd(key_right,updatetime,key_itme,-1);
                redisPoolMgr.zadd("conversation:queue",System.currentTimeMillis(),key_itme,-1);

            } catch (Exception e) {
                Log.error("updateDingCon,userid={},targetid={},msgId={},targetname={},err={}",userid,targetid,msgId, targetname, e.getMessage());
            }
    	} else {
    		Connection con = null;
    		PreparedStatement pstmt = null;
    		ResultSet rs = null;
    		try {

    			con = DbConnectionManager.getConnection();
    			pstmt = con
    					.prepareStatement(UPDATE_IMRECENTCONVER_UPDATETIME);
    			pstmt.setLong(1, updatetime);
    			pstmt.setString(2, targetid);

    			// No matching recent-conversation row means a new conversation: insert the recent
    			// row for reciverId with unread count 0, then the conversation row. Otherwise only
    			// the conversation row is updated.
    			int ret = pstmt.executeUpdate();
    			if (ret < 1) {
    				DbConnectionManager.closeStatement(pstmt);

    				pstmt = con.prepareStatement(INSERT_IMRECENTCONVER);
    				pstmt.setString(1, reciverId);
    				pstmt.setString(2, targetid);
    				pstmt.setInt(3, 0);
    				pstmt.setLong(4, updatetime);

    				pstmt.executeUpdate();

    				DbConnectionManager.closeStatement(pstmt);

    				pstmt = con.prepareStatement(INSERT_IMCONVERSATION);
    				pstmt.setString(1, userid);
    				pstmt.setString(2, targetid);
    				pstmt.setString(3, targettype);
    				pstmt.setString(4, targetname);
    				pstmt.setLong(5, updatetime);
    				pstmt.setString(6, msgcontent);

    				pstmt.executeUpdate();
    			}else{
    				DbConnectionManager.closeStatement(pstmt);
    				pstmt =con.prepareStatement(UPDATE_IMCONVERSATION);
    				pstmt.setString(1, userid);
    				pstmt.setLong(2, updatetime);
    				pstmt.setString(3, msgcontent);
    				pstmt.setString(4, targetid);
    				pstmt.executeUpdate();
    			}

    			if (needRecordUnreadCount) {
    				DbConnectionManager.closeStatement(pstmt);
    				pstmt = con
    						.prepareStatement(UPDATE_IMRECENTCONVER_UNREADCOUNT_SQLSERVER);
    				if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
    						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) 
    						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)
    						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
    						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
    						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)) {

    					pstmt = con
    							.prepareStatement(UPDATE_IMRECENTCONVER_UNREADCOUNT_ORACLE);
    				}else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())){
    					pstmt = con
    							.prepareStatement(UPDATE_IMRECENTCONVER_UNREADCOUNT_MYSQL);
    				} else if(DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
    					pstmt = con
    							.prepareStatement(UPDATE_IMRECENTCONVER_UNREADCOUNT_POSTGRESQL);
    				}
    				Log.info("now record users unreadcount.targetId:{}",
    						targetid);
    				pstmt.setString(1, targetid);
    				// The acting user is excluded, so only the other participants' unread counts
    				// rise.
    				pstmt.setString(2, userid);
    				pstmt.executeUpdate();
    			}



    		} catch (Exception e) {
    			Log.error("updateDingCon,userid={},targetid={},msgId={},targetname={},err={}",userid, targetid,msgId,targetname, e.getMessage());

    		} finally {

    			DbConnectionManager.closeConnection(rs, pstmt, con);
    		}
    	}
    }
    
    private boolean deleteDing(int dingId){
        // delete_date is stored to the second; the history row's updatetime is stored to the
        // millisecond.
        SimpleDateFormat SDF_ALL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat SDF_ALL_UP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String deleteDate = SDF_ALL.format(new Date());
        String updateTime = SDF_ALL_UP.format(new Date());
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;

        String messageid=null;
        String msgContent=null;
        try {
            con = DbConnectionManager.getTransactionConnection();
            pstmt=con.prepareStatement(SELECT_MOBILE_DING_BY_ID);
            pstmt.setInt(1,dingId);
            rs=pstmt.executeQuery();
            while (rs.next()){
                messageid=rs.getString("messageid");
            }
            DbConnectionManager.fastcloseStmt(pstmt);

            // The message is reverted only when messageid is non-empty, the history cache and
            // Redis are both available, and the Redis hash history:msg:<messageid> holds a
            // non-empty fullAmount. Otherwise only the soft delete runs.
            if(null!=messageid&&!"".equals(messageid)){
                Log.info("deleteDing, dingId={},start to revert ding to noarmal msg, messageid={}", dingId,messageid);
                //turn the ding message back into a plain text message, using the cached full message
                if(HistoryMessageRedisCacheUtil.getInstance()!=null){
                    RedisPoolMgr redisPoolMgr=RedisPoolMgr.getInstance();
                    if(redisPoolMgr!=null){
                        String fullAmount=redisPoolMgr.hget("history:msg:"+messageid,"fullAmount");
                        Log.info("deleteDing, dingId={},redis data history:msg exists, messageid={}, fullAmount is={}", dingId,messageid,fullAmount);
                        if(fullAmount!=null&&!"".equals(fullAmount)){
                            JSONObject fullAmountObj=JSONObject.parseObject(fullAmount);
                            // The "content" field of the cached full message becomes the restored
                            // text, written to the cache, HistoryMsgRecently and the history table
                            // for that message.
                            msgContent = fullAmountObj.getString("content");
                            HistoryMessageRedisCacheUtil.getInstance().revertDingClassName(messageid,msgContent);

                            pstmt=con.prepareStatement(REVERT_HISTORYMSGRECENTLY_DING);
                            pstmt.setString(1,msgContent);
                            pstmt.setString(2,messageid);
                            pstmt.executeUpdate();
                            DbConnectionManager.fastcloseStmt(pstmt);

                            // The history table is picked from the message id and put into the SQL
                            // text, because a table name cannot be a bound parameter.
                            String tableName = MsgIndexUpdateUtil.getTableNameByMsgId(messageid);
                            String sql = "UPDATE "+tableName+" SET classname ='RC:TxtMsg', msgContent=?,updatetime=? WHERE  msgid =?";
                            pstmt=con.prepareStatement(sql);
                            pstmt.setString(1, msgContent);
                            pstmt.setString(2, updateTime);
                            pstmt.setString(3, messageid);
                            pstmt.executeUpdate();
                            DbConnectionManager.fastcloseStmt(pstmt);
                            WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
                            // The search index is refreshed only when that search service is
                            // enabled and subtable.historyMsg is true.
                            if (w.isWeiSouEnable() && JiveGlobals.getBooleanProperty("subtable.historyMsg", false)) {
                                MsgIndexUpdateUtil msg = new MsgIndexUpdateUtil();
                                msg.updateMsgIndex("1", tableName, messageid);
                            }
                        }
                    }
                }
            }
            // The soft delete follows the revert in the same transaction, so an SQL error in
            // either rolls back both sets of database changes.
            pstmt=con.prepareStatement(DELETE_MOBILE_DING);
            pstmt.setString(1,deleteDate);
            pstmt.setInt(2,dingId);
            int dingResult=pstmt.executeUpdate();
            DbConnectionManager.fastcloseStmt(pstmt);

            pstmt=con.prepareStatement(DELETE_MOBILE_DINGREPLY);
            pstmt.setInt(1,dingId);
            int dingReplyResult=pstmt.executeUpdate();
            DbConnectionManager.fastcloseStmt(pstmt);

            pstmt=con.prepareStatement(DELETE_MOBILE_DINGRECIVER);
            pstmt.setInt(1,dingId);
            int dingReciverResult=pstmt.executeUpdate();
            return dingResult>-1&&dingReplyResult>-1&&dingReciverResult>-1;
        } catch (SQLException e) {
        	abortTransaction = true;
            Log.error("deleteDing, dingId={},operateDate={},err={}", dingId, deleteDate,e.getMessage());
            return false;
        } finally {
            DbConnectionManager.closeStatement(pstmt);
            DbConnectionManager.closeTransactionConnection(con, abortTransaction);
        }
    }
    
    /**
     * Adds the server's UDID to bare ids: "9069" becomes "9069|" + SYSTEM_UDID. An id that already
     * contains "|" is returned unchanged.
     */
    private String getNodeID(String userid){
		if(userid.indexOf("|")<0){
			userid = userid + "|" + ServerInfo.SYSTEM_UDID;
		}
		return userid;
	}

}
