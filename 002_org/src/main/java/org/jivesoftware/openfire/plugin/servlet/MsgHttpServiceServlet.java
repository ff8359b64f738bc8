/*
 * Serves an HTTP endpoint for chat-message administration and lookups, where each GET or POST is
 * routed by its "method" parameter to one handler branch after a header signature check. doGet
 * verifies that the "sign" header equals the SHA-1 hex of the server secret plus the "udid" and
 * "timestamp" headers, and that the timestamp is recent. It then fills a result map from database,
 * Redis, group-manager or helper-utility calls and writes that map back as JSON. getUniteMsgIds
 * resolves a merged-message id to its message ids, Redis first and the database second, and
 * hexSHA1 with byteToHexString computes the signature. Exceptions thrown inside doGet are caught
 * there and logged.
 */
package org.jivesoftware.openfire.plugin.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.emessage.multirouter.messagemanager.ChatStatisticUtil;
import com.zalmevel.emessage.multirouter.messagemanager.HistoryMessageSearchUtil;
import com.zalmevel.emessage.multirouter.messagemanager.MessageManagerUtil;
import com.zalmevel.emessage.multirouter.sharemessage.ShareMessageUtil;
import com.zalmevel.group.util.GetGroupUtil;
import com.zalmevel.multirouter.msgpushutil.MsgPushBean;
import com.zalmevel.multirouter.msgpushutil.MsgPushUtil;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.WeiSouPropertiesUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.bean.PushDevice;
import org.jivesoftware.openfire.plugin.deleteConver.DeleteConverUtil;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.deleteHistorMsg.DeleteHistoryMsgUtil;
import org.jivesoftware.openfire.plugin.util.deleteHistorMsg.GetRequestAddress;
import org.jivesoftware.openfire.plugin.util.deleteHistorMsg.SearchHistoryUtil;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

import weaver.fullsearch.interfaces.service.MegSearch;

/**
 * Keeps no per-request state in fields; every handler branch builds its own helper objects and
 * result map on each call, and only the manager singletons are shared.
 */
public class MsgHttpServiceServlet extends HttpServlet {
    private static final Logger Log = LoggerFactory.getLogger(MsgHttpServiceServlet.class);
    /**
     * Openfire's shared group manager, used to read group properties and member lists when group
     * conversations are enriched in the conversation-list branch.
     */
    private GroupManager groupManager = GroupManager.getInstance();
    private UserManager userManager = UserManager.getInstance();

    /**
     * Handles every request, including POSTs forwarded by doPost: check the signature, pick a
     * branch by "method", fill result, then serialize it once at the end. Branches that return
     * early skip the serialization, so those requests get no JSON body.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        try {
            Map<String, Object> data = new HashMap<String, Object>();
            
            // The secret goes first in the signed string, so a client must know the same server
            // property to produce a matching sign.
            String weaversecret = JiveGlobals.getProperty("serverSecret");
        	// A missing udid header becomes the empty string, so it adds nothing to the signed
        	// text; for example, secret "s", no udid and timestamp "1700" sign the text "s1700".
        	String udid = StringUtils.defaultString(request.getHeader("udid"),"");
        	// When the timestamp header is absent, StringBuilder appends the literal text "null",
        	// and NumberUtils.toLong turns a missing or non-numeric value into 0. That makes the
        	// age check fail, so such requests are always rejected.
        	String timestamp = request.getHeader("timestamp");
        	String sign = request.getHeader("sign");
        	
        	StringBuilder toSign = new StringBuilder(weaversecret)
        			.append(udid)
        			.append(timestamp);
                	 
        	// The expected sign is 40 lowercase hex characters, so the client's header must also
        	// be lowercase hex for the exact equals comparison to succeed.
        	String signtemp = hexSHA1(toSign.toString());
        	// The caller's address is resolved once here but is only passed on by the deleteMsg
        	// branch.
        	String requestIp = GetRequestAddress.getIpAdrress(request);
        	// The timestamp (milliseconds) must lie within five minutes of now, so a sign is not replayed later.
        	if (!signtemp.equals(sign) || Math.abs(System.currentTimeMillis() - NumberUtils.toLong(timestamp)) > 5 * 60 * 1000L) {
        		data.put("error", "authentic error");
        		// Rejection returns before result is serialized, so an unauthenticated caller
        		// receives an empty response rather than the error map.
        		return;
        	}
        
        	// The method name is matched exactly and case-sensitively against each branch; any
        	// other value, or none, falls through to the final branch.
        	String method = request.getParameter("method");
            // Several branches replace this map wholesale with the map a helper returns, so only
            // keys the helper put there are written.
            Map result = new HashMap();
            if (StringUtils.isNotBlank(method)&&method.equals("getUserConversationList")) {
                // Only the part before the first "|" is used as the user id, so "alice|abc" and
                // "alice" query the same conversations.
                String userId = getUserIDByUsername(request.getParameter("userId"));
                // Both paging values must be integer strings; a missing or non-numeric value
                // throws, the outer catch logs it and no body is written.
                Integer pageNumber = Integer.parseInt(request.getParameter("pageNumber"));
                Integer pageSize = Integer.parseInt(request.getParameter("pageSize"));
                String targetTypes = request.getParameter("targetType");

                DatabaseUtil db = new DatabaseUtil();
                // The helper returns a map whose "conversations" entry holds one string map per
                // conversation; the filtered list built below replaces that entry before the map
                // is returned.
                Map<String, Object> resultConversation = db.getIMConversation(userId, pageSize, null, targetTypes);

                List<Map<String,String>> conversationList = (List <Map<String, String>>) resultConversation.get("conversations");
                List<Map<String,String>> conversations = new ArrayList<Map<String,String>>();
                for (int i = 0; i < conversationList.size(); i++) {
                    Map<String,String> conversationEntry = conversationList.get(i);
                    String targetType = conversationEntry.get("targettype");
                    String targetId = conversationEntry.get("targetid");
                    String isdel = conversationEntry.get("isdel");
                    // Conversations flagged with isdel "1" are dropped, so a page can hold fewer
                    // entries than pageSize.
                    if ("1".equals(isdel)) {
                        continue;
                    }
                    // A target type of "1" marks a group chat, which is enriched with the group's
                    // icon URL, when set, and its total member count.
                    if (StringUtils.isNotBlank(targetType) && targetType.equals("1")) {
                        try {
                            Group group = groupManager.getGroup(targetId);
                            PersistableMap<String,String> groupProp = group.getProperties();
                            if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
                                conversationEntry.put("groupIconUrl", groupProp.get("groupIconUrl"));
                            }
                            conversationEntry.put("member_size",String.valueOf(group.getAll().size()));
                        } catch (Exception e) {
                            conversationEntry.put("member_size","0");
                            conversationEntry.put("groupIconUrl","");
                        }
                    }
                    conversations.add(conversationEntry);
                }
                result.put("pageSize",pageSize);
                // The reply has two keys: "pageSize", echoed as an integer, and "conversation",
                // the helper's map with the filtered list.
                resultConversation.put("conversations",conversations);
                result.put("conversation",resultConversation);
            } else if("deleteHistoryMsg".equals(method)) {
                // Takes a comma-separated list of user ids; a missing or empty parameter passes an
                // empty list to the helper.
                String userIds = request.getParameter("userIds");
                List<String> userList = new ArrayList<>();
                if (null != userIds && !userIds.isEmpty()) {
                    String[] userStr = userIds.split(",");
                    for (String userId: userStr) {
                        userList.add(userId);
                    }
                }
                //开始删除历史消息
                DeleteHistoryMsgUtil deleteHistoryUtil = new DeleteHistoryMsgUtil();
                // The helper returns a task id that a client can later pass to getTaskProgress to
                // follow the deletion.
                String taskId = deleteHistoryUtil.deleteHistoryMsgUtil(userList);
                result.put("taskId",taskId);
                Log.info("deleteHistroyMsg,userIds:{},result:{}", userIds, JSON.toJSON(result).toString());
            } else if("getTaskProgress".equals(method)) {
                // Progress is kept in three Redis keys derived from the task id; for taskId "t1"
                // they are "deleteHistoryMsgTaskId:t1", "deleteHistoryMsgTaskId:t1DBTask" and
                // "deleteHistoryMsgTaskId:t1RedisTask".
                String taskId = request.getParameter("taskId");
                RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
                String allUserCount = "0", dbProgressCount = "0", redisProgressCount = "0";
                // Without a Redis pool the three counts keep their "0" defaults; a key lookup that
                // returns null or empty is also reported as "0" below, so every reply carries all
                // three keys.
                if (redisPoolMgr != null) {
                    allUserCount = redisPoolMgr.get("deleteHistoryMsgTaskId:"+taskId);
                    dbProgressCount = redisPoolMgr.get("deleteHistoryMsgTaskId:"+taskId+"DBTask");
                    redisProgressCount = redisPoolMgr.get("deleteHistoryMsgTaskId:"+taskId+"RedisTask");
                }
                if( null != allUserCount && !allUserCount.isEmpty()) {
                    result.put("allUserCount", allUserCount);
                } else {
                    result.put("allUserCount", "0");
                }
                if(null != dbProgressCount && !dbProgressCount.isEmpty()) {
                    result.put("dbProgressCount", dbProgressCount);
                } else {
                    result.put("dbProgressCount", "0");
                }
                if(null != redisProgressCount && !redisProgressCount.isEmpty()) {
                    result.put("redisProgressCount", redisProgressCount);
                } else {
                    result.put("redisProgressCount", "0");
                }
                Log.info("getTaskProgress,taskId:{},result:{}", taskId, JSON.toJSON(result).toString());
            } else if("searchHistoryMsg".equals(method)) {
                String startTime = request.getParameter("startTime");
                String endTime = request.getParameter("endTime");
                String fromUserIds = request.getParameter("fromUserIds");
                String searchMsg = request.getParameter("searchMsg");
                String groupName = request.getParameter("groupName");
                String orderType = request.getParameter("orderType");
                String pageSize = request.getParameter("pageSize");
                String msgType = request.getParameter("msgType");
                String toUserIds = request.getParameter("toUserIds");
                // Missing or empty paging parameters default to page 1 with 10 entries, passed on
                // as strings.
                if( null == pageSize || pageSize.isEmpty()) {
                    pageSize = "10";
                }
                String pageNumber = request.getParameter("pageNumber");

                if( null == pageNumber || pageNumber.isEmpty()) {
                    pageNumber = "1";
                }

                WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
                // Both startTime and endTime are required; without them only a warning is logged
                // and the reply is an empty JSON object.
                if (null != startTime && !startTime.isEmpty() && null != endTime && !endTime.isEmpty()) {
                    // The full-text search path is used only when that search is enabled, the
                    // MSGSEARCH validation passes and the "subtable.historyMsg" property is true;
                    // otherwise the ordinary history search runs with the same arguments.
                    if( w.isWeiSouEnable() && MegSearch.searchValidate("MSGSEARCH") && JiveGlobals.getBooleanProperty("subtable.historyMsg", false)) {
                        //全文检索
                        SearchHistoryUtil searchHistoryMsg = new SearchHistoryUtil();
                        result = searchHistoryMsg.searchHistoryMsgFromWeiSou(startTime, endTime, fromUserIds,
                                searchMsg, groupName, orderType, msgType, toUserIds, pageSize, pageNumber);
                        Log.info("searchHistoryMsgFromWeiSou,startTime:{},endTime:{},fromUserIds:{},searchMsg:{},groupName:{},pageSize:{},pageNumber:{},msgType:{},toUserIds:{},result:{}", startTime, endTime, fromUserIds, searchMsg, groupName, pageSize, pageNumber, msgType, toUserIds, JSON.toJSON(result).toString());
                    } else {
                        SearchHistoryUtil searchHistoryMsg = new SearchHistoryUtil();
                        result = searchHistoryMsg.searchHistoryMsg(startTime, endTime, fromUserIds,
                                searchMsg, groupName, orderType, msgType, toUserIds, pageSize, pageNumber);
                        Log.info("searchHistoryMsg,startTime:{},endTime:{},fromUserIds:{},searchMsg:{},groupName:{},pageSize:{},pageNumber:{},msgType:{},toUserIds:{},result:{}", startTime, endTime, fromUserIds, searchMsg, groupName, pageSize, pageNumber, msgType, toUserIds, JSON.toJSON(result).toString());
                    }
                } else {
                    Log.warn("searchHistoryMsg,startTime or endTime is null . no search ,startTime:{},endTime:{},fromUserIds:{},searchMsg:{},groupName:{},pageSize:{},pageNumber:{},msgType:{},toUserIds:{}", startTime,endTime,fromUserIds,searchMsg,groupName,orderType,pageSize,pageNumber,msgType,toUserIds);
                }
            } else if ("getMsg".equals(method)) {
                String userId  = request.getParameter("userId");
                String msgIds = request.getParameter("msgIds");
                List<String> msgIdList = new ArrayList<String>();
                // "a,b" becomes two ids and "a" becomes one. A missing msgIds parameter adds a
                // single null id.
                if (null!=msgIds && msgIds.contains(",")) {
                    String[] jsonList = msgIds.split(",");
                    for(String s :jsonList) {
                        msgIdList.add(s);
                    }
                } else {
                    msgIdList.add(msgIds);
                }
                DatabaseUtil db = new DatabaseUtil();
                List<Map<String,String>> msgList = new ArrayList<Map<String,String>>();
                for (String msgId : msgIdList) {
                    // Lookups that return null or an empty map are skipped, so "data" can list
                    // fewer messages than were requested, in request order.
                    Map<String, String> resultMap = db.getMsgById(msgId, userId, true);
                    if (null!=resultMap &&!resultMap.isEmpty()) {
                        msgList.add(resultMap);
                    }
                }
                result.put("data",msgList);
            } else if( "deleteConv".equals(method)) {
                // Accepts one id or a comma-separated list. Without the parameter nothing is
                // deleted, but the branch still logs and echoes the null userIds.
                String userIds = request.getParameter("userIds");

                String[] userList = null;
                if ( null != userIds && userIds.contains(",")) {
                    userList = userIds.split(",");
                } else if(null != userIds) {
                    userList = new String[]{userIds};
                }
                if( userList != null) {
                    DeleteConverUtil dcu = new DeleteConverUtil();
                    dcu.deleteConver(userList);
                }
                Log.info("deleteConv:userIds:{}", userIds);
                result.put("userIds", userIds);
            } else if("deleteMsg".equals(method)) {
                String msgId = request.getParameter("msgId");
                String fromUserId = request.getParameter("fromUserId");
                String targetId = request.getParameter("targetId");
                String targetType = request.getParameter("targetType");
                
                DeleteHistoryMsgUtil dhmu = new DeleteHistoryMsgUtil();
                // Reports the helper's boolean under "result" and passes along the caller's
                // address resolved before the dispatch.
                boolean s = dhmu.deleteHistoryMsg(msgId, fromUserId, targetId, targetType, requestIp);
                result.put("result", s);
            } else if("searchUniteMsg".equals(method)) {
                String uniteMsgId = request.getParameter("uniteMsgId");
                //搜索消息
                SearchHistoryUtil searchHistoryMsg = new SearchHistoryUtil();
                // The helper's map becomes the whole reply.
                result = searchHistoryMsg.searchUniteMsg(uniteMsgId);
                Log.info("searchHistoryMsgByUniteMsgd,uniteMsgId:{},result:{}", uniteMsgId,JSON.toJSON(result).toString());
            } else if("pushRegister".equals(method)) {
                // userId , token , type ,language ,packageName
                String userId = request.getParameter("userId");
                String token = request.getParameter("token");
                String language = request.getParameter("language");
                String type = request.getParameter("type");
                String packageName = request.getParameter("packageName");
                Log.info("registerPush userId:{}, token:{}, type:{} ,language :{} ,packageName :{} ,",userId,token,type,language,packageName);
                // userId, token and type must all be non-empty; language and packageName may be
                // missing. When the check fails, only a warning is logged and the reply is an
                // empty object.
                if ( userId!=null && !userId.isEmpty() && token !=null && !token.isEmpty() && type!=null && !type.isEmpty()) {
                    PushDevice pd = new PushDevice();
                    pd.setToken(token);
                    pd.setType(type);
                    pd.setLanguage(language);
                    // The mobile version is always set to the same fixed value, and the push-kit
                    // token to empty, for registrations made through this endpoint.
                    pd.setMobileVersion("7");
                    pd.setPushKitDeviceToken("");
                    pd.setPackageName(packageName);
                    DatabaseUtil du = new DatabaseUtil();
                    // Builds the device's JID: only the system udid is lowercased, so userId
                    // "Alice" with udid "ABC" gives node "Alice|abc" on the server's XMPP domain
                    // with resource "mobile". The final true asks the JID constructor to skip
                    // stringprep.
                    final JID fromUserId = new JID(userId + "|" + ServerInfo.SYSTEM_UDID.toLowerCase(),
                            XMPPServer.getInstance().getServerInfo()
                                    .getXMPPDomain(), "mobile", true);
                    du.registerPush(fromUserId,pd);
                    // "0" under "success" marks a completed registration.
                    result.put("success","0");
                } else {
                    Log.warn("registerPush userId ,param is null :{}, token:{}, type:{} ,language :{} ,packageName :{} ,",userId,token,type,language,packageName);
                }
            } else if( "messageManager".equals(method)) {
                // method + params + userId
                String params = request.getParameter("params");
                // fastjson yields null for a missing or empty params value, handled just below.
                // Text that is not valid JSON throws instead and ends in the outer catch.
                JSONObject json = JSON.parseObject(params);
                if ( json == null ) {
                    Log.error("messageManager ,params ,json is null :{} ",json);
                    result.put("error","params not found");
                } else {
                    String userId = null;
                    // The acting user comes from the JSON key "id", not from a request parameter;
                    // without it the branch replies with an error.
                    if (json.containsKey("id")) {
                        userId = json.getString("id");
                    }
                    if (userId!=null && !userId.isEmpty() ) {
                        // Paging defaults to page 1 with 20 entries. A present but non-numeric
                        // value makes parseInt throw, which ends the request in the outer catch.
                        int pageSize = 20;
                        if (json.containsKey("pageSize")) {
                            pageSize = Integer.parseInt(json.getString("pageSize"));
                        }
                        int pageNumber = 1;
                        if (json.containsKey("pageNumber")) {
                            pageNumber = Integer.parseInt(json.getString("pageNumber"));
                        }
                        String searchType = null;
                        if (json.containsKey("searchType")) {
                            searchType = json.getString("searchType");
                        }
                        String searchUserName = null;
                        if (json.containsKey("searchUserName")) {
                            searchUserName = json.getString("searchUserName");
                        }
                        String searchGroupName = null;
                        if (json.containsKey("searchGroupName")) {
                            searchGroupName = json.getString("searchGroupName");
                        }
                        // 1 2 私聊, 3-7 群聊
                        if ("1".equals(searchType)) {
                            // Each listing type is handed on unchanged to the helper, which
                            // receives searchType and so can tell the types apart.
                            result = MessageManagerUtil.searchMessage4SingleChat(pageSize, pageNumber, userId, searchUserName, searchType);
                        } else if ("2".equals(searchType)) {
                            result = MessageManagerUtil.searchMessage4SingleChat(pageSize, pageNumber, userId, searchUserName, searchType);
                        } else if("3".equals(searchType)) {
                            result = MessageManagerUtil.searchMessage4GroupChat(pageSize, pageNumber, userId, searchGroupName, searchType);
                        } else if ("4".equals(searchType)) {
                            result = MessageManagerUtil.searchMessage4GroupChat(pageSize, pageNumber, userId, searchGroupName, searchType);
                        } else if ("5".equals(searchType)) {
                            result = MessageManagerUtil.searchMessage4GroupChat(pageSize, pageNumber, userId, searchGroupName, searchType);
                        } else if ("6".equals(searchType)) {
                            result = MessageManagerUtil.searchMessage4GroupChat(pageSize, pageNumber, userId, searchGroupName, searchType);
                        } else if ("7".equals(searchType)) {
                            result = MessageManagerUtil.searchMessage4GroupChat(pageSize, pageNumber, userId, searchGroupName, searchType);
                        } else if ("8".equals(searchType)) {
                            // Type 8 searches one conversation's history. targetType is read as an
                            // Integer and is null when absent; the other fields are null strings
                            // when absent.
                            HistoryMessageSearchUtil history = new HistoryMessageSearchUtil();
                            String targetId = json.getString("targetId");
                            Integer targetType = json.getInteger("targetType");
                            String startTime = json.getString("startTime");
                            String endTime = json.getString("endTime");
                            String keyword = json.getString("keyword");
                            String msgType = json.getString("msgType");
                            String dataId = json.getString("dataId");
                            String orderType = json.getString("orderType");
                            String senderId = null;
                            if (json!=null && json.containsKey("senderId")) {
                                senderId = json.getString("senderId");
                            }
                            result = history.historySearch(userId,targetId,targetType,pageNumber,pageSize,startTime,endTime,keyword,msgType,dataId,orderType,senderId);
                        } else if( "9".equals(searchType)) {
                            // Type 9 searches across chats by keyword, optional sender and time
                            // range for the acting user.
                            HistoryMessageSearchUtil history = new HistoryMessageSearchUtil();
                            String keyword = json.getString("keyword");
                            String senderId = null;
                            if (json != null && json.containsKey("senderId")) {
                                senderId = json.getString("senderId");
                            }
                            String startTime = json.getString("startTime");
                            String endTime = json.getString("endTime");
                            result = history.chatSearch(pageNumber,pageSize,keyword,senderId,startTime,endTime,userId);
                        } else if ("10".equals(searchType)) {
                            // 合并转发消息显示
                            String uniteMsgId = null;
                            if (json != null && json.containsKey("uniteMsgId")) {
                                uniteMsgId = json.getString("uniteMsgId");
                            }
                            // 根据uniteMsgId 拿到 msgIds
                            if (uniteMsgId == null || uniteMsgId.isEmpty()) {
                                Log.info("uniteMsgId is null,data:{}",data);
                                return;
                            }

                            List<String> msgIdList = getUniteMsgIds(uniteMsgId);
                            if (msgIdList==null || msgIdList.size()<=0) {
                                return;
                            }
                            List<Map<String,String>> msgList = new ArrayList<Map<String,String>>();
                            DatabaseUtil db = new DatabaseUtil();
                            for (String msgId : msgIdList) {
                                // Each id is looked up as the acting user; messages not found are
                                // left out, so the list can be shorter than the stored id list.
                                Map<String, String> resultMap = db.getMsgById(msgId, userId, true);
                                if (null!=resultMap &&!resultMap.isEmpty()) {
                                    msgList.add(resultMap);
                                }
                            }

                            // 排序
                            Collections.sort(msgList,new Comparator<Map<String,String>>() {
                                @Override
                                public int compare(Map<String, String> o1, Map<String, String> o2) {
                                    long t1 = 0l, t2 = 0l;
                                    try {
                                        t1 = Long.parseLong(o1.get("sendTime"));
                                    } catch (NumberFormatException e) { }
                                    try {
                                        t2 = Long.parseLong(o2.get("sendTime"));
                                    } catch (NumberFormatException e) { }
                                    if (t2 < t1) {
                                        return 1;
                                    } else if (t2 == t1) {
                                        return 0;
                                    } else {
                                        return -1;
                                    }

                                }
                            });

                            // The sorted messages are added under "history" to the initially empty
                            // result map.
                            result.put("history",msgList);
                        } else if ("11".equals(searchType)) {
                            String groupId = null;
                            if (json != null && json.containsKey("groupId")) {
                                groupId = json.getString("groupId");
                            }
                            // 根据计划返回client group 信息
                            // 查询db 信息，在将结果返回
                            String node = null;
                            // userId is non-empty here, so the check only decides whether the
                            // system udid still needs appending; "bob" becomes "bob|" plus the
                            // lowercased udid, and an id already holding "|" is used unchanged.
                            if ( userId!=null && !userId.contains("|")) {
                                node = (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase();
                            } else {
                                node = userId;
                            }
                            GetGroupUtil getGroupUtil = new GetGroupUtil();
                            // The helper's map, looked up with that node and the requested group
                            // id, becomes the whole reply.
                            result = getGroupUtil.getGroupById(node, groupId);
                        } else if ("12".equals(searchType)) {
                            // 根据sharetype 和shareId 获取分享内容
                            String sharetype = null;
                            if (json != null && json.containsKey("sharetype")) {
                                sharetype = json.getString("sharetype");
                            }
                            String shareid = null;
                            if (json != null && json.containsKey("shareid")) {
                                shareid = json.getString("shareid");
                            }
                            String targetType = null;
                            if (json != null && json.containsKey("targetType")) {
                                targetType = json.getString("targetType");
                            }
                            // targetType可以为null
                            if (sharetype!=null && shareid!=null  ) {
                                ShareMessageUtil s = new ShareMessageUtil();
                                result = s.getOfShareMessage(userId, sharetype, shareid, targetType, pageSize, pageNumber);
                            } else {
                                Log.info("sharetype or shareid is null,params :{} ",params);
                            }
                        } else if ( "13".equals(searchType)) {
                            // 判断用户是否是群聊的成员
                            // userId , groupIds
                            String userid = null;
                            // Type 13 checks membership for the user named under "userId", which
                            // can differ from the acting "id".
                            if (json != null && json.containsKey("userId")) {
                                userid = json.getString("userId");
                            }
                            if (userid != null && !userid.isEmpty() ) {
                                String groupIds = null;
                                if (json != null && json.containsKey("groupIds")){
                                    groupIds = json.getString("groupIds");
                                }
                                if (groupIds != null && !groupIds.isEmpty()) {
                                   // Starts by assuming non-membership; groupIds is a
                                   // comma-separated list and the answer becomes "true" as soon as
                                   // any one of them contains the user.
                                   result.put("errmsg","sucess");
                                   result.put("isGroupMember","false");
                                   String[] groupIdArr = groupIds.split(",");
                                   // Members are matched case-insensitively against the JID node,
                                   // so userid "Bob" with udid "ABC" matches a member whose node
                                   // is "bob|abc".
                                   String username = (userid+"|"+ServerInfo.SYSTEM_UDID).toLowerCase();
                                   for (String groupName : groupIdArr) {
                                       boolean userIsGroupMember = false;
                                       try {
                                           Group group = GroupManager.getInstance().getGroup(groupName);
                                           Collection<JID> groupUsers = group.getAll();
                                           for (JID jid : groupUsers) {
                                               if (username.equalsIgnoreCase(jid.getNode())) {
                                                   userIsGroupMember = true;
                                                   break;
                                               }
                                           }
                                       } catch (Exception e) {
                                           Log.error("check user in group error :{} ",e);
                                       }
                                       if (userIsGroupMember) {
                                           result.put("errmsg","sucess");
                                           result.put("isGroupMember","true");
                                           break;
                                       }
                                   }

                                } else {
                                    Log.warn("check user in group error . groupIds is null :{} ",json);
                                    result.put("errmsg","groupIds is null");
                                }
                            } else {
                                Log.warn(" check user in group error .userId is null :{} ",json);
                                result.put("errmsg","userId is null");
                            }
                        } else {
                            Log.error("unknow params :{} ",json);
                        }
                    } else {
                        Log.error("messageManager ,params ,userId is null :{} ",json);
                        result.put("error","params user is null");
                    }
                }
            }else if("MsgStatistic".equals(method)) {
                // will return data
                String params = request.getParameter("params");
                Log.info("MsgStatistic :params :{} ",params);
                JSONObject json = JSON.parseObject(params);
                // The statistics query needs a "userIds" key in params; every other field is
                // optional and passed on as null when absent.
                if (json != null && json.containsKey("userIds")) {
                    String userIds = null;
                    if (json != null && json.containsKey("userIds")){
                        userIds = json.getString("userIds");
                    }
                    String searchType = null;
                    if (json != null && json.containsKey("searchType")) {
                        searchType = json.getString("searchType");
                    }
                    String year = null;
                    if (json != null && json.containsKey("year")) {
                        year = json.getString("year");
                    }
                    String month = null;
                    if (json != null && json.containsKey("month")) {
                        month = json.getString("month");
                    }
                    String fromDate = null;
                    if (json != null && json.containsKey("fromDate")) {
                        fromDate = json.getString("fromDate");
                    }
                    String toDate = null;
                    if (json != null && json.containsKey("toDate")) {
                        toDate = json.getString("toDate");
                    }
                    String datetime = null;
                    if (json != null && json.containsKey("datetime")) {
                        datetime = json.getString("datetime");
                    }
                    ChatStatisticUtil chatStatisticUtil = new ChatStatisticUtil();
                    // The helper receives the user ids, search type and date fields as given, and
                    // its rows are returned under "data".
                    List<Map<String,Object>> s  = chatStatisticUtil.chatStatisticUtil(userIds,searchType,year,month,fromDate,toDate,datetime);
                    result.put("data",s);
                } else {
                    // A params value without userIds gets code "403" as a string in the JSON body;
                    // the HTTP status is not changed.
                    result.put("code","403");
                    result.put("errorMsg","params is error .");
                }

            }
            else if ("msgPushSet".equals(method)) {
                // userId pushStatus startTime endTime
                String userId = request.getParameter("userId");
                // The node is "userId|udid" fully lowercased; it is built before validation but
                // only used once both parameters are present.
                String node = (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase();
                String pushStatus = request.getParameter("pushStatus");
                if (userId==null || userId.isEmpty() || pushStatus == null || pushStatus.isEmpty()) {
                    Log.warn("msgPushSet userId or pushStatus is null .");
                    // Codes here are integers in the JSON body, 404 for missing parameters and 200
                    // for a stored setting, unlike the string codes of the statistics branch.
                    result.put("code",404);
                    result.put("errormsg","params is null");
                } else {
                    String startTime = request.getParameter("startTime");
                    String endTime = request.getParameter("endTime");
                    MsgPushUtil msgPushUtil = new MsgPushUtil();
                    // startTime and endTime are optional and passed on as null when absent.
                    msgPushUtil.msgPushSetting(node, pushStatus, startTime, endTime);
                    result.put("code",200);
                }

            } else if ("getMsgPushSet".equals(method)) {
                String userId = request.getParameter("userId");
                // Uses the same lowercased "userId|udid" node as msgPushSet, so both branches
                // address the same stored setting.
                String node = (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase();
                MsgPushUtil msgPushUtil = new MsgPushUtil();
                MsgPushBean m = msgPushUtil.getMsgPushSetting(node);
                // A user with no stored setting is reported with pushStatus "0" and no time
                // window.
                if( m == null) {
                    result.put("userId",userId);
                    result.put("pushStatus","0");
                } else {
                    result.put("userId",userId);
                    result.put("pushStatus",m.getPushStatus());
                    result.put("startTime",m.getStartTime());
                    result.put("endTime",m.getEndTime());
                }
            } else if ("setGroupInviterUserIds".equals(method)) {
                String params = request.getParameter("params");
                // Without params the request returns before serialization, so the client gets no
                // body.
                if (params == null || params.isEmpty()) {
                    Log.error("setGroupInviterUserIds ,error,params is null ");
                    return;
                }
                JSONObject jsonParams = JSONObject.parseObject(params);
                if ( jsonParams!=null && jsonParams.containsKey("userIds")) {
                    String userIds = jsonParams.getString("userIds");
                    // A non-empty userIds enables the inviter restriction and stores the list; an
                    // empty value only disables it and leaves the previous list in place. Params
                    // without a userIds key change nothing, and the reply is an empty object.
                    if (userIds!= null && !userIds.isEmpty()) {
                        JiveGlobals.setProperty("groupInviterUserEnable", "true");
                        JiveGlobals.setProperty("group.joinGroup.inviter.users", userIds);
                    } else {
                        JiveGlobals.setProperty("groupInviterUserEnable", "false");
                    }
                }
            } else if ("getMsgsInfo".equals(method)) {
                String params = request.getParameter("params");
                // A missing params value returns before serialization and is logged with the
                // setGroupInviterUserIds text.
                if (params == null || params.isEmpty()) {
                    Log.error("setGroupInviterUserIds ,error,params is null ");
                    return;
                }
                JSONObject jsonParams = JSONObject.parseObject(params);
                String msgIds = null;
                if ( jsonParams!=null && jsonParams.containsKey("msgIds")) {
                    msgIds = jsonParams.getString("msgIds");
                }
                if (params == null || params.isEmpty()) {
                    Log.error("getMsgsInfo ,error,params is null ");
                    return;
                }
                // A params value without a usable msgIds list also returns with no body.
                if (msgIds == null || msgIds.isEmpty()) {
                    Log.error("getMsgsInfo ,error,msgIds is null ");
                    return;
                }
                List<String> msgIdList = new ArrayList<String>();
                if (null!=msgIds && msgIds.contains(",")) {
                    String[] jsonList = msgIds.split(",");
                    for(String s :jsonList) {
                        msgIdList.add(s);
                    }
                } else {
                    msgIdList.add(msgIds);
                }
                DatabaseUtil db = new DatabaseUtil();
                List<Map<String,Object>> msg = new ArrayList<Map<String, Object>>();
                Log.info("msgIdList :{} ", msgIdList);
                for (String msgId : msgIdList) {
                    // Unlike getMsg, this lookup takes no user id and returns object-valued maps;
                    // messages not found are left out of "msgs".
                    Map<String, Object> resultMap = db.getMsgObjectById(msgId);
                    if (null!=resultMap &&!resultMap.isEmpty()) {
                        msg.add(resultMap);
                    }
                }
                result.put("msgs", msg);
                result.put("code", 200);
            }
            else {
                // Any unrecognized method value gets an HTTP 404 error.
                result.put("status", 0);
                response.sendError(404, "method not found.");
            }
            // The reply is the result map as JSON, encoded as UTF-8 bytes.
            String str = JSON.toJSONString(result);
            response.getOutputStream().write(str.getBytes("UTF-8"));
            Log.info("doGet,request={},str={}", JSON.toJSONString(request.getParameterMap()).toString(),str);
            response.setContentType("text/json; charset=UTF-8");
        } catch (Exception e) {
            Log.error("doGet,request={},error={},e:{}",JSON.toJSONString(request.getParameterMap()).toString(),e.getMessage(), e);
        }
    }
    /**
     * Returns the message ids grouped under a merged-message id. Redis is consulted first under
     * "uinteMsg:" plus the id, and the ofunitemsginfo table is used when Redis is absent or has no
     * value; the stored value must be a JSON array of strings.
     */
    private static List<String> getUniteMsgIds(String uniteMsgId) {
        List<String> list = new ArrayList<String>();
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        String strValue = null;
        if (redisPoolMgr!=null) {
            strValue = redisPoolMgr.get("uinteMsg:"+uniteMsgId);
        }
        // The database is read only when Redis produced nothing, so a value cached in Redis takes
        // precedence over the table.
        if (strValue==null || strValue.isEmpty()) {
            Connection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                con = DbConnectionManager.getConnection();
                String sql = "select * from ofunitemsginfo where uniteMsgId = ? ";
                pstmt = con.prepareStatement(sql);
                pstmt.setString(1,uniteMsgId);
                rs = pstmt.executeQuery();
                // When several rows share the id, the msgIds of the last row read wins.
                while (rs.next()) {
                    strValue = rs.getString("msgIds");
                }
            } catch (SQLException e) {
                // A SQL failure is logged and leaves strValue as it was before the query.
                Log.error("getUniteMsgIds .error :{} ,uniteMsgId : {}",e.getMessage(),uniteMsgId);
            } finally {
                // Result set, statement and connection are released whether or not the query
                // succeeded.
                DbConnectionManager.closeConnection(rs, pstmt, con);
            }
        }
        // Each array element is cast to String, so a stored value such as ["m1","m2"] yields the
        // list m1, m2.
        JSONArray jsonList = JSONArray.parseArray(strValue);
        for (Object s : jsonList) {
            list.add((String) s);
        }
        return list;
    }


    /**
     * Returns the text before the first "|", or the whole name when there is none; "alice|abc"
     * gives "alice". A null name throws, which doGet's catch handles.
     */
    private String getUserIDByUsername(String username) {
        if (username.contains("|")) {
            int index = username.indexOf("|");
            return username.substring(0, index);
        }
        return username;
    }

    /**
     * POST requests get exactly the same signature check and dispatch as GET, with parameters read
     * the same way.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
    
    /**
     * Hashes the UTF-8 bytes of the text with SHA-1 and returns the 20-byte digest as 40 hex
     * characters. Any failure is rethrown unchecked, which doGet's catch then logs.
     */
    public String hexSHA1(String value) {
	 	try {
		 	MessageDigest md = MessageDigest.getInstance("SHA-1");
		 	md.update(value.getBytes("utf-8"));
		 	byte[] digest = md.digest();
		 	return byteToHexString(digest);
	 	}
	 	catch(Exception ex) {
	 	 	throw new RuntimeException(ex);
	 	}
	}

	/**
	 * Uses commons-codec, which emits two lowercase hex digits per byte; bytes 0x0f and 0xa0 give
	 * "0fa0".
	 */
	public String byteToHexString(byte[] bytes) {
	 	return String.valueOf(Hex.encodeHex(bytes));
	}

    /**
     * Adds nothing to the superclass cleanup; the manager singletons are not released here.
     */
    @Override
    public void destroy() {
        super.destroy();
    }
}
