/*
 * Serves an XMPP IQ request that returns a page of one user's recent conversations as JSON text
 * inside a query element. handleIQ derives the user id from the sender's node, reads pageSize and
 * lasttime from the request JSON, and hands them to getIMConversation, which first asks
 * getIMConversationRedis for cached entries listed in a per-user Redis sorted set. When that set
 * holds a loaded marker the cached list is returned as is; otherwise database rows are read with
 * SQL built by getIMConversationSQL for the configured database, merged with the cached entries by
 * targetid, sorted (group-pinned, pinned, newest) and written back to the cache.
 * getTopConversation rebuilds a cached conversation hash from the database when a key listed in
 * the sorted set has no lasttime field. The handler keeps no per-request state; data shared across
 * requests lives in Redis and the database.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;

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

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.cache.ConversationRedisCacheUtil;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

/**
 * 分页获取会话信息列表
 * 会话分页时采用lasttime参数，综合sql查询更新时间和变更会话的更新时间
 */
public class ConversationPageIQHandler extends IQHandler {

    /**
     * Messages from this handler are logged under ConversationIQHandler's logger name.
     */
    private static final Logger Log = LoggerFactory.getLogger(ConversationIQHandler.class);

    /**
     * Namespace of the query child element; together with the element name given in the
     * constructor it decides which IQ packets reach this handler.
     */
    private static final String CONVERSATION_NAMESPACE = "http://zalmevel.com.cn/getConversationPage";

    /**
     * sql查询语句
     */
    private static String QUERY_IMCONVERSATION = "SELECT t1.userid,t1.targetid,t1.targettype," +
            "t1.targetname,t1.istop,t1.isdel,t1.unreadcount,t1.lasttime,t2.isopenfire,t1.msgcontent," +
            "t1.msgid,t1.sendid,t1.objectname,t1.content,t1.sharetypename,t1.sharetype,t1.isAt, " +
            "t2.targetname as targetName2,t2.lasttime as lasttime2," +
            "t2.msgcontent as msgcontent2,t2.msgid as msgid2," +
            "t2.sendid as sendid2,t2.targettype as targettype2," +
            "t3.description AS groupName,t3.groupIconUrl AS groupIconUrl," +
            "t3.groupType AS groupType,t3.isTop AS groupTop,t3.secretGroupType as secretGroupType " +
            " from social_IMRecentConver  t1 left join social_IMConversation t2 " +
            "on t1.targetid=t2.targetid left join ofGroup t3 on t1.targetid = t3.groupName " +
            " where t1.userid= ? ";

    /**
     * sql查询最后更新时间条件
     */
    private static String QUERY_IMCONVERSATION_LASTTIME = " and ( t1.updatetime < ? or t2.lasttime < ? ) ";

    /**
     * sql查询isdel条件
     */
    private static String QUERY_IMCONVERSATION_ISDEL = " and (t1.isdel != '1' or t1.isdel is null) ";

    /**
     * sql查询排序条件
     */
    private static String QUERY_IMCONVERSATION_ORDERBY = " order by istop desc ,lasttime desc  ";

    /** 加载历史信息标识hash*/
    public final static String CONVERSATION_ITMES = "conversation:itmes:";

    /**加载过 负数排序值*/
    public final static String CONVERSATION_RIGHT_HAD_INIT = CONVERSATION_ITMES + "-1";

    /**
     * Prefix of the per-user sorted set whose members are Redis keys of conversation hashes, read
     * highest score first and bounded by the lasttime cursor in getIMConversationRedis.
     */
    private static final String CONVERSATION_RIGHT = "conversation:right:";
    /**置顶会话*/
    private static final String CONVERSATION_TOP = "conversation:top:";

    private RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();

    /**
     * Row limit for the database query when the cache has no loaded marker; the client's pageSize
     * is applied only afterwards, when the merged list is sorted and cut.
     */
    public static final int MAX_CONVERSATION_COUNT = 300;

    private IQHandlerInfo info;

    /**
     * The IQHandlerInfo built here is what getInfo returns, so this handler answers query elements
     * in CONVERSATION_NAMESPACE.
     */
    public ConversationPageIQHandler() {
        super("ConversationPageIQHandler");
        info = new IQHandlerInfo("query", CONVERSATION_NAMESPACE);
    }

    /**
     * 处理会话分页查询请求
     */
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        // Without a sender there is no user id to look up, so this method returns null and builds
        // no reply.
        JID from = packet.getFrom();
        if (from == null) {
            Log.warn("ConversationPageIQHandler.from is null.packet:{}", packet.toString());
            return null;
        }

        // Only a warning: set and other IQ types are still handled as reads below.
        if (!IQ.Type.get.equals(packet.getType())) {
            Log.warn("ConversationPageIQHandler.type is not get.packet:{}", packet.toString());
        }

        long startTime = System.currentTimeMillis();

        // The node may carry a suffix after '|', which getUserIDByUsername drops before the id is
        // used in Redis keys and SQL.
        String userid = getUserIDByUsername(from.getNode());
        Element eleIQ = packet.getElement();
        String elementText = eleIQ.elementText("query");

        // The query text is a JSON object; pageSize defaults to 300 and lasttime stays null (first
        // page) when the key is absent, and a text that parses to null keeps both defaults.
        JSONObject json = JSON.parseObject(elementText);
        int pageSize = 300;
        if (json != null && json.containsKey("pageSize")) {
            pageSize = json.getIntValue("pageSize");
        }
        Long lasttime = null;
        if (json != null && json.containsKey("lasttime")) {
            lasttime = json.getLong("lasttime") ;
        }
        // No type filter comes from the request, so both the Redis and the SQL path return every
        // target type.
        String targettype = null;

        Map<String, Object> result = null;
        //查询redis记录
        result = getIMConversation(userid, pageSize, lasttime, targettype);

        // The result map (userid plus the conversations list) is serialised with fastjson and sent
        // as the text of a new query element in the result IQ.
        IQ reply = IQ.createResultIQ(packet);
        Element elereply = reply.getElement();

        Element ele = elereply.addElement("query");
        String str = JSON.toJSONString(result).toString();
        ele.addText(str);

        long endTime = System.currentTimeMillis();

        Log.info("ConversationPageIQHandler success.fromJID:{},pageSize:{},lasttime:{}," +
                "result:{},cost:{} ms", from, pageSize, lasttime, str, endTime - startTime);

        return reply;
    }

    /**获取IQ协议信息*/
    @Override
    public IQHandlerInfo getInfo() {
        return info;
    }

    /**
     * @获取用户id
     * @param username
     * @return String 用户id
     */
    private String getUserIDByUsername(String username) {
        // Keeps the text before the first '|', e.g. "42|web" gives "42"; a name without '|' is
        // returned unchanged.
        if (username.contains("|")) {
            int index = username.indexOf("|");
            return username.substring(0, index);
        } else {
            return username;
        }
    }

    /**
     * redis 获取会话数据，需要时从数据库补充，加工后返回
     * @param userid
     * @param pageSize
     * @param lastTime
     * @param targetTypes
     * @return
     */
    public Map<String, Object> getIMConversation(String userid, int pageSize,
                                                 Long lastTime, String targetTypes) {
        // The client's page size is kept because pageSize may be raised to MAX_CONVERSATION_COUNT
        // below for the database read; the final list is cut to this copy.
        int pageSizeCopy = pageSize;
        Map<String, Object> result = new HashMap<>();
        List<Map<String, String>> reList = new ArrayList<Map<String, String>>();
        // Cursor applied to database rows in Java; 0 means first page and keeps every row. It
        // stays set after lastTime is cleared for the query.
        long realLasttime = lastTime == null ? 0 : lastTime;
        Map<String, Object> redisResult = getIMConversationRedis(userid, pageSize, lastTime, targetTypes);
        if (redisResult != null) {
            reList = (List<Map<String, String>>) redisResult.get("reList");
            // A "0" reload flag means Redis holds a loaded list for this user, so the cached,
            // already filtered list is returned without touching the database.
            if ("0".equals(redisResult.get("reload"))) {
                result.put("userid", userid);
                result.put("conversations", reList);
                return  result;
            }
            // Reload path: up to 300 rows are read with no time filter so the cache can receive
            // the full list; the page cursor is then applied row by row through realLasttime.
            pageSize = MAX_CONVERSATION_COUNT;
            lastTime = null;
        }
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Collects every new conversation read from the database, including rows outside the
        // requested page, for the cache write at the end.
        List<Map<String, String>> dbToReids = new ArrayList<>();
        try {
            con = DbConnectionManager.getConnection();
            // The SQL gets two extra placeholders only when lastTime is non-null and non-zero, the
            // same test used here to bind them; the two tests must stay in step or parameter
            // binding fails.
            pstmt = con.prepareStatement(getIMConversationSQL(pageSize, lastTime, targetTypes));
            pstmt.setString(1, userid);
            if (lastTime != null && lastTime != 0) {
                pstmt.setLong(2, lastTime);
                pstmt.setLong(3, lastTime);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String targetid = rs.getString("targetid");
                if (targetid == null || targetid.isEmpty()) {
                    targetid = "";
                }
                // targettype falls back to the social_IMConversation value when the recent row has
                // none, then to an empty string.
                String targettype = rs.getString("targettype");
                if (targettype == null || targettype.isEmpty()) {
                    targettype = rs.getString("targettype2");
                    targettype = StringUtils.defaultIfEmpty(targettype, "");
                }
                //群组-多人会话
                if ("1".equals(targettype) || Arrays.asList(targetid.split(",")).contains(userid) || targetid.equals("bing_" + userid)) {

                    // Rows reach here only for group conversations (targettype "1"), when the user
                    // id is one of the comma-separated parts of targetid, or when targetid is
                    // "bing_" plus the user id; e.g. user "7" keeps "3,7" but not "3,8". The map
                    // counts as equal to any map with the same targetid, which lets
                    // reList.contains below drop duplicates of entries already taken from Redis.
                    Map<String, String> obMap = new HashMap<String, String>() {
                        @Override
                        public boolean equals(Object o) {
                            try {
                                return this.get("targetid").equals(((Map) o).get("targetid"));
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    };//会话信息

                    String userId = rs.getString("userid");
                    if (userId == null || userId.isEmpty()) {
                        userId = "";
                    }
                    obMap.put("userid", userId);
                    obMap.put("targetid", targetid);
                    obMap.put("targettype", targettype);

                    String targetname = rs.getString("targetname");
                    if (targetname == null || targetname.isEmpty()) {
                        targetname = rs.getString("targetname2");
                        targetname = StringUtils.defaultIfEmpty(targetname, "");
                    }
                    obMap.put("targetname", targetname);

                    String istop = rs.getString("istop");
                    if (istop == null || istop.isEmpty()) {
                        istop = "0";
                    }
                    obMap.put("istop", istop);

                    String isdel = rs.getString("isdel");
                    if (isdel == null || isdel.isEmpty()) {
                        isdel = "0";
                    }
                    obMap.put("isdel", isdel);

                    /*会话的最后更新时间和最新一条消息时间*/
                    String lasttime = rs.getString("lasttime");
                    // A conversation with no lasttime in either table is skipped, so it is neither
                    // returned nor cached.
                    if (lasttime == null || lasttime.isEmpty()) {
                        lasttime = rs.getString("lasttime2");
                        if (lasttime == null || lasttime.isEmpty()) {
                            continue;
                        }
                    }
                    obMap.put("lasttime", lasttime);

                    String msgcontent = rs.getString("msgcontent");
                    if (msgcontent == null || msgcontent.isEmpty()) {
                        msgcontent = rs.getString("msgcontent2");
                        msgcontent = StringUtils.defaultIfEmpty(msgcontent, "");
                    }
                    obMap.put("msgcontent", msgcontent);

                    String unreadcount = rs.getString("unreadcount");
                    if (unreadcount == null || unreadcount.isEmpty()) {
                        unreadcount = "0";
                    }
                    obMap.put("unreadcount", unreadcount);

                    String groupName = rs.getString("groupName");
                    if (groupName == null || groupName.isEmpty()) {
                        groupName = "";
                    }
                    obMap.put("groupName", groupName);

                    String groupIconUrl = rs.getString("groupIconUrl");
                    if (groupIconUrl == null || groupIconUrl.isEmpty()) {
                        groupIconUrl = "";
                    }
                    obMap.put("groupIconUrl", groupIconUrl);


                    String groupType = rs.getString("groupType");
                    obMap.put("groupType", StringUtils.defaultIfEmpty(groupType, "0"));

                    String secretGroupType = rs.getString("secretGroupType");
                    obMap.put("secretGroupType", StringUtils.defaultIfEmpty(secretGroupType, "0"));

                    // Secret groups also get secretGroupTargetId through DatabaseUtil, one extra
                    // lookup per such row.
                    if ("1".equals(secretGroupType)) {
                        DatabaseUtil db = new DatabaseUtil();
                        obMap.put("secretGroupTargetId", db.getSecretChatTargetId(userId, targetid));
                    }

                    String groupTop = rs.getString("groupTop");
                    obMap.put("groupTop", StringUtils.defaultIfEmpty(groupTop, "0"));

                    String msgId = rs.getString("msgid");
                    obMap.put("msgid", StringUtils.defaultIfEmpty(msgId, ""));

                    String sendid = rs.getString("sendid");
                    obMap.put("sendId", StringUtils.defaultIfEmpty(sendid, ""));

                    String objectName = rs.getString("objectname");
                    obMap.put("objectName", StringUtils.defaultIfEmpty(objectName, ""));

                    String content = rs.getString("content");
                    obMap.put("content", StringUtils.defaultIfEmpty(content, ""));

                    String sharetypename = rs.getString("sharetypename");
                    obMap.put("sharetypename", StringUtils.defaultIfEmpty(sharetypename, ""));

                    String sharetype = rs.getString("sharetype");
                    obMap.put("sharetype", StringUtils.defaultIfEmpty(sharetype, ""));

                    String isAt = rs.getString("isAt");
                    obMap.put("isAt", StringUtils.defaultIfEmpty(isAt, "0"));

                    // Only unseen targetids pass; such a row joins the reply when there is no
                    // cursor or its lasttime is below it, e.g. cursor 1000 keeps 900 but not 1000.
                    // A lasttime that is not a number throws and ends the loop through the catch
                    // below, keeping the rows read so far.
                    if (!reList.contains(obMap)) {
                        //会话的最后更新时间，数据库排序已更新时间和最新消息排序
                        if (realLasttime == 0 || Long.parseLong(lasttime) < realLasttime) {
                            reList.add(obMap);
                        }
                        // Added even when outside the page, so the cache write covers older and
                        // newer conversations alike.
                        dbToReids.add(obMap);
                    }
                }
            }

        } catch (Exception e) {
            // Failures are only logged; the rows collected so far are still sorted, returned and
            // saved.
            Log.error("getIMConversation,userid:{},error:{}", userid, e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        result.put("userid", userid);
        // Sorted and cut to the client's original page size rather than the 300-row database
        // limit.
        reList = sortConversationList(reList, pageSizeCopy);
        result.put("conversations", reList);
        // Database rows are written back through ConversationRedisCacheUtil when an instance
        // exists; the flag is true when the query ran without a time cursor.
        if (ConversationRedisCacheUtil.getInstance() != null) {
            ConversationRedisCacheUtil.getInstance().batchSaveConv(userid, dbToReids, lastTime == null);
        }
        return result;
    }

    /**
     * 根据conversation的groupTop、istop、lasttime字段进行排序
     * groupTop代表是群组是否置顶
     * istop代表会话是否置顶
     * @param list
     * @param pageSize
     * @return List<Map<String, String>>
     */
    public static List<Map<String, String>> sortConversationList(List<Map<String, String>> list, int pageSize) {
        // Sorts the caller's list in place: group pinned (groupTop "1") first, then conversation
        // pinned (istop "1"), then newer lasttime first, with a missing or non-numeric lasttime
        // counting as 0. E.g. {groupTop 0, istop 1, lasttime 900} sorts after {groupTop 1, istop
        // 0, lasttime 100}.
        Collections.sort(list, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                long t1 = 0L;
                long t2 = 0L;
                String isGroupTop1 = o1.get("groupTop");
                String isGroupTop2 = o2.get("groupTop");
                if ("1".equals(isGroupTop1) && !"1".equals(isGroupTop2)) {
                    return -1;
                }
                if ("1".equals(isGroupTop2) && !"1".equals(isGroupTop1)) {
                    return 1;
                }

                String istop1 = o1.get("istop");
                String istop2 = o2.get("istop");
                if ("1".equals(istop1) && !"1".equals(istop2)) {
                    return -1;
                }
                if ("1".equals(istop2) && !"1".equals(istop1)) {
                    return 1;
                }
                try {
                    t1 = Long.parseLong(o1.get("lasttime"));
                }catch (NumberFormatException e) {
                    t1 = 0L;
                }
                try {
                    t2 = Long.parseLong(o2.get("lasttime"));
                }catch (NumberFormatException e) {
                    t2 = 0L;
                }
                // Descending by time: t1 = 500 and t2 = 800 returns 1, placing o2 first; equal
                // times keep their relative order, as Collections.sort is stable.
                if (t2 > t1) {
                    return 1;
                } else if (t2 == t1) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        // Returns a subList view when the list is longer than pageSize, otherwise the same list;
        // e.g. 320 entries with pageSize 300 gives the first 300.
        return pageSize < list.size() ? list.subList(0, pageSize) : list;
    }

    /**会话排序集合key*/
    private String getConversationRightKey(String userId) {
        // E.g. user 7 gives the key conversation:right:7.
        return CONVERSATION_RIGHT + userId;
    }

    /**
     * 从redis中获取会话信息
     * @param userId
     * @param pageSize
     * @param lastTime
     * @param targetTypes
     * @return Map<String, Object>
     */
    public Map<String, Object> getIMConversationRedis(String userId, int pageSize, Long lastTime, String targetTypes) {
        Map<String, Object> result = new HashMap<>();
        String key = getConversationRightKey(userId);
        List<Map<String, String>> reList = new ArrayList<Map<String, String>>();
        Set<String> set = new HashSet<>();
        // Each member read is itself the Redis key of one conversation hash; up to pageSize * 2
        // members are read, highest score first, with scores bounded by 0 and lastTime.
        Set<String> convRight = redisPoolMgr.zrevrangeByScore(key
                ,0L, lastTime,0, pageSize * 2);
        for (String rightKey : convRight) {
            // The loaded marker is a member, not a conversation key; finding it sets reload to
            // "0", which tells getIMConversation to skip the database.
            if (!CONVERSATION_RIGHT_HAD_INIT.equals(rightKey)) {
                Map<String, String> rightMap = redisPoolMgr.hgetall(rightKey);
                if (rightMap != null && rightMap.containsKey("lasttime")) {
                    reList.add(rightMap);
                }else {
                    // A hash without lasttime is rebuilt from the database by getTopConversation,
                    // using the target id parsed from the key, and is kept only if the rebuilt map
                    // has lasttime.
                    rightMap = getTopConversation(userId, getTargetIdByRedisKey(rightKey), rightKey);
                    if (rightMap != null && rightMap.containsKey("lasttime")) {
                        reList.add(rightMap);
                    }
                }
            } else {
                result.put("reload", "0");
            }
        }
        // The marker may score outside the range read above, so its presence is also checked
        // directly with zscore.
        if (redisPoolMgr.zscore(key, CONVERSATION_RIGHT_HAD_INIT) != null) {
            result.put("reload", "0");
        }

        // Optional comma-separated type filter, e.g. "1,2" keeps only types 1 and 2; a blank value
        // keeps all types.
        HashSet<String> targetTypeSet = new HashSet<>();
        if (StringUtils.isNotBlank(targetTypes)) {
            String[] targetTypeArray = targetTypes.split(",");
            for (int i = 0; i < targetTypeArray.length; i++) {
                targetTypeSet.add(targetTypeArray[i]);
            }
        }
        Iterator<Map<String, String>> it = reList.iterator();
        while (it.hasNext()) {
            Map<String, String> temp = it.next();
            String targetidTemp = temp.get("targetid");
            // Drops empty entries and entries without targetid, then applies the same membership
            // rule as the database path: non-group conversations stay only when the user id is a
            // comma-separated part of targetid or targetid is "bing_" plus the user id.
            if (temp.isEmpty() || targetidTemp == null) {
                it.remove();
            } else {
                if (!"1".equals(temp.get("targettype")) &&
                        !Arrays.asList(targetidTemp.split(",")).contains(userId) && !targetidTemp.equals("bing_" + userId)) {
                    it.remove();
                }else {
                    set.remove(getConversationItmesKeyHead(targetidTemp) + userId);
                    // With targetTypes set, entries of any other type are removed from the result.
                    if (StringUtils.isNotBlank(targetTypes) && !targetTypeSet.contains(temp.get("targettype"))) {
                        it.remove();
                    }
                    // The fields isopenfire and recivesids are stripped from each map so they are
                    // not sent to the client.
                    temp.remove("isopenfire");
                    temp.remove("recivesids");

                    // Group entries cached without groupType get "0", the same default the
                    // database path uses.
                    if (!temp.containsKey("groupType") && "1".equals(temp.get("targettype"))) {
                        temp.put("groupType", "0");
                    }
                }
            }
        }

        if (set.size() > reList.size()) {
            result.remove("reload");
            delInvalidTargetId(key, set);
            if (lastTime == 0) {
                delInvalidTargetId(getConversationTopKey(userId), set);
            }
        }else {
            reList = ConversationRedisCacheUtil.sortConversationList(reList, pageSize);
        }
        // The result always carries reList; reload is either "0" or absent, and its absence makes
        // getIMConversation read from the database.
        result.put("reList", reList);
        return result;
    }

    private String getConversationTopKey(String userId) {
        return CONVERSATION_TOP + userId;
    }

    private String getTargetIdByRedisKey(String redisKey) {
        String[] s = redisKey.split(":");
        // The target id is the third ':'-separated part of the key; a key with fewer than three
        // parts throws ArrayIndexOutOfBoundsException.
        return s[2];
    }

    /**
     * 针对置顶消息查询
     * @param userid
     * @param targetId
     * @param redisKey
     * @return Map<String, String>
     */
    private Map<String, String> getTopConversation(String userid, String targetId, String redisKey) {
        // Returns the filled map, an empty map when no row matches or the query fails before any
        // field is set, or null when the row has no lasttime in either table; only a non-empty map
        // is written to Redis.
        Map<String, String> map = new HashMap<String, String>();//会话信息
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            // Same columns and joins as QUERY_IMCONVERSATION, narrowed to one target and without
            // the isdel or time conditions.
            String querySqlTop = "SELECT t1.userid,t1.targetid,t1.targettype," +
                    "t1.targetname,t1.istop,t1.isdel,t1.unreadcount,t1.lasttime,t2.isopenfire," +
                    "t1.msgcontent,t1.msgid,t1.sendid,t1.objectname,t1.content," +
                    "t1.sharetypename,t1.sharetype,t1.isAt, t2.targetname as targetName2," +
                    "t2.lasttime as lasttime2,t2.msgcontent as msgcontent2," +
                    "t2.msgid as msgid2,t2.sendid as sendid2,t2.targettype as targettype2," +
                    "t3.description AS groupName,t3.groupIconUrl AS groupIconUrl, " +
                    "t3.groupType AS groupType,t3.isTop AS groupTop," +
                    "t3.secretGroupType AS secretGroupType from social_IMRecentConver  " +
                    "t1 left join social_IMConversation t2 " +
                    "on t1.targetid=t2.targetid left join ofGroup t3 on t1.targetid = t3.groupName " +
                    " where t1.userid= ? and t1.targetid = ? ";
            pstmt = con.prepareStatement(querySqlTop);
            pstmt.setString(1, userid);
            pstmt.setString(2, targetId);
            rs = pstmt.executeQuery();
            // Each row writes into the same map, so if several rows match, the last one wins.
            while (rs.next()) {
                String targetid = rs.getString("targetid");
                if(targetid == null || targetid.isEmpty()){
                    targetid = "";
                }
                String targettype = rs.getString("targettype");
                if (targettype == null || targettype.isEmpty()) {
                    targettype = rs.getString("targettype2");
                    targettype = StringUtils.defaultIfEmpty(targettype, "");
                }

                String userId = rs.getString("userid");
                if(userId == null || userId.isEmpty()){
                    userId = "";
                }
                map.put("userid", userId);
                map.put("targetid", targetid);
                map.put("targettype", targettype);

                String targetname = rs.getString("targetname");
                if (targetname == null || targetname.isEmpty()) {
                    targetname = rs.getString("targetname2");
                    targetname = StringUtils.defaultIfEmpty(targetname, "");
                }
                map.put("targetname", targetname);

                String istop = rs.getString("istop");
                if (istop == null || istop.isEmpty()) {
                    istop = "0";
                }
                map.put("istop", istop);

                String isdel = rs.getString("isdel");
                if (isdel == null || isdel.isEmpty()) {
                    isdel = "0";
                }
                map.put("isdel", isdel);

                // A row without any lasttime logs a warning and returns null, so nothing is cached
                // and the caller leaves this key out of the list.
                String lasttime = rs.getString("lasttime");
                if (lasttime == null || lasttime.isEmpty()) {
                    lasttime = rs.getString("lasttime2");
                    if (lasttime == null || lasttime.isEmpty()) {
                        Log.warn("getTopConversation,lasttime is null," +
                                        "userId:{},targetid:{},targetType:{},targetname:{}",
                                userId, targetid, targettype, targetname);
                        return null;
                    }
                }
                map.put("lasttime", lasttime);

                String msgcontent = rs.getString("msgcontent");
                if (msgcontent == null || msgcontent.isEmpty()) {
                    msgcontent = rs.getString("msgcontent2");
                    msgcontent = StringUtils.defaultIfEmpty(msgcontent, "");
                }
                map.put("msgcontent", msgcontent);

                String unreadcount = rs.getString("unreadcount");
                if (unreadcount == null || unreadcount.isEmpty()) {
                    unreadcount = "0";
                }
                map.put("unreadcount", unreadcount);

                String groupName = rs.getString("groupName");
                if (groupName == null || groupName.isEmpty()) {
                    groupName = "";
                }
                map.put("groupName", groupName);

                String groupIconUrl = rs.getString("groupIconUrl");
                if (groupIconUrl == null || groupIconUrl.isEmpty()) {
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
                // Unlike the paged database path, a missing isAt defaults to an empty string here.
                map.put("isAt", StringUtils.defaultIfEmpty(isAt, ""));

                String secretGroupType = rs.getString("secretGroupType");
                map.put("secretGroupType", StringUtils.defaultIfEmpty(secretGroupType, "0"));

                // The targetId parameter equals the row's targetid because the query filters on
                // it.
                if ("1".equals(secretGroupType)) {
                    DatabaseUtil db = new DatabaseUtil();
                    map.put("secretGroupTargetId", db.getSecretChatTargetId(userId, targetId));
                }
            }
        } catch (SQLException e) {
            Log.error("getTopConversation,userid:{},targetId:{},error:{}", userid, targetId, e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        // Stores the rebuilt hash under the sorted-set member key, so a later hgetall on that key
        // finds lasttime.
        if (map != null && !map.isEmpty()) {
            redisPoolMgr.batchHset(redisKey, map
                    , 2592000);
        }
        return map;
    }

    /**会话记录key*/
    private String getConversationItmesKeyHead(String targetId) {
        // E.g. target 9 gives conversation:itmes:9:, to which the user id is appended.
        return CONVERSATION_ITMES + targetId + ":";
    }

    /**
     * Removes the given members from the sorted set at key in one zrem call; returns false and
     * logs instead of throwing when the Redis call fails.
     */
    private boolean delInvalidTargetId(String key, Set<String> set) {
        Log.info("delInvalidTargetId,key:{},set={}", key, set);
        boolean result = true;
        try {
            redisPoolMgr.zrem(key, set.toArray(new String[set.size()]));
        } catch (Exception e) {
            result = false;
            Log.error("ConversationRedisCacheUtil ->delInvalidTargetId" +
                            "  error,key:{},set:{}, err msg:{}", key, set, e.getMessage());
        }
        return result;
    }

    private String getIMConversationSQL(int pageSize, Long lasttime, String targetTypes) {
        // With a cursor, rows match when either the recent-list updatetime or the conversation
        // lasttime is below it, and isdel is not checked in SQL; without one, rows with isdel '1'
        // are excluded.
        String querySQL = QUERY_IMCONVERSATION;
        if (lasttime != null && lasttime != 0) {
            querySQL += QUERY_IMCONVERSATION_LASTTIME;
        } else {
            querySQL += QUERY_IMCONVERSATION_ISDEL;
        }

        // 会话类型直接拼入sql，只接受数字、逗号和空白
        if (StringUtils.isNotBlank(targetTypes) && targetTypes.matches("[0-9,\\s]*")) {
            // E.g. "1" adds AND t2.targettype = 1, and "1,2,3" adds AND (t2.targettype = 1 OR
            // t2.targettype = 2 OR t2.targettype = 3). Because the test is on t2, rows without a
            // matching social_IMConversation row are dropped whenever a type filter applies.
            String[] arrayTargetType = targetTypes.split(",");
            if (1 == arrayTargetType.length) {
                querySQL += " AND t2.targettype = " + arrayTargetType[0];
            }else {
                for (int i = 0; i < arrayTargetType.length; i++) {
                    if (i == 0) {
                        querySQL += " AND (t2.targettype = " + arrayTargetType[i];
                    }else if (i == (arrayTargetType.length - 1)) {
                        querySQL += " OR t2.targettype = " + arrayTargetType[i] +")";
                    }else {
                        querySQL += " OR t2.targettype = " + arrayTargetType[i];
                    }
                }
            }
        }
        String sql ;
        // Default TOP form, kept for database types not handled below; rows are ordered pinned
        // first, then by newest lasttime.
        sql = "select top " + pageSize + " * from ( " + querySQL + " ) A " +
                QUERY_IMCONVERSATION_ORDERBY;
        // Oracle-style types (oracle, dm, st, jc, ob, gs) get the rownum wrapper, mysql and
        // postgresql get LIMIT, and any other type keeps the TOP form.
        if(!DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
            // E.g. pageSize 300 on mysql ends the SQL with "limit 0 ,300", and on postgresql with
            // "limit 300".
            if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())){
                //mysql的分页，可用不设置起始值
                sql = querySQL +
                        QUERY_IMCONVERSATION_ORDERBY + "limit 0 ," + pageSize;
            }else if(DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                //postgresql的分页
                sql = querySQL +
                        QUERY_IMCONVERSATION_ORDERBY + "limit " + pageSize;
            }
        }else {
            //oracle的分页
            sql = "select * from (select A.*, rownum rn from (" + querySQL +
                    QUERY_IMCONVERSATION_ORDERBY +
                    " ) A where rownum <= " + pageSize + ") where rn >= 1 ";
        }
        return sql;
    }
}
