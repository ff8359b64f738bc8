/*
 * Searches stored chat history in two ways and returns every hit as a flat map of strings with the
 * same keys. The first way builds a count query and a paged query over the historyMsg table joined
 * to ofgroup, then binds the filters to both. The second way sends the same filters to the
 * MegSearch full-text service. A separate path expands a merged-forward message: it reads the list
 * of member message ids from Redis, or from ofunitemsginfo when Redis gives nothing, and loads
 * each message by id. The SQL builder and searchHistoryMsg must add and bind placeholders in the
 * same order: time range, senders, targets, keyword, class name, group name.
 */
package org.jivesoftware.openfire.plugin.util.deleteHistorMsg;

import com.alibaba.fastjson.JSONArray;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.fullsearch.interfaces.service.MegSearch;

/**
 * Holds no state beyond the static logger, so one instance can serve concurrent calls; each
 * database method opens and closes its own connection.
 */
public class SearchHistoryUtil {
    private final static Logger Log = LoggerFactory.getLogger(SearchHistoryUtil.class);
    /**
     * 拼接查询历史消息的sql语句
     */
    private String[] getSqlForSearchHistoryMsg(String startTime, String endTime, String fromUserIds, String searchMsg, String groupName, String orderType, String className, String toUserIds, String pageSize, String pageNumber) {
        // Returns {countSql, pagedSql}, or null unless both startTime and endTime are non-null.
        // Each optional filter adds placeholders in a fixed order, and searchHistoryMsg binds
        // values in that same order.
        String sql = "";
        String sqlCount = "";
        // The description column of ofgroup is aliased to groupName because the result mapping
        // reads the group's display text under that label.
        String backSql = " fromUserId,targetId,targetType,className,imageUri,dateTime,extra,fullAmount,msgId,MsgContent,b.description as groupName";
        // A left join keeps private messages, whose targetId matches no group, in the result with
        // a null groupName.
        String sqlFrom = " historyMsg a left join ofgroup b on a.targetId = b.groupName ";
        // Only targetType 1 and 2 are searched, and rows flagged isdel = 1 are skipped; a null
        // isdel counts as not deleted.
        String sqlWhere = " targetType in ('1','2') and ( a.isdel != 1 or a.isdel is null )";
        String sqlOrderBy = "";
        if (startTime != null && endTime != null) {
            sqlWhere = sqlWhere + " and dateTime >= ? and dateTime <= ?";
            // A comma means a list of senders, so one "?" is added per element of split(","). The
            // binder uses the same split, which keeps the counts equal: "u1,u2," splits to two
            // elements and gets two placeholders, because split drops trailing empty strings.
            if (fromUserIds != null && fromUserIds.contains(",")) {
                String[] fromUserId = fromUserIds.split(",");
                sqlWhere = sqlWhere + " and fromUserId in (";
                for (String userId : fromUserId) {
                    sqlWhere = sqlWhere + "?,";
                }
                // Removes the last comma so that "?,?," becomes "?,?" before the list is closed.
                if(sqlWhere.endsWith(",")){
                    sqlWhere = sqlWhere.substring(0,sqlWhere.length()-1);
                }
                sqlWhere = sqlWhere + " )";
            }else if(fromUserIds != null && !fromUserIds.isEmpty() && !fromUserIds.contains(",")){
                sqlWhere = sqlWhere + " and fromUserId = ?";
            }
            // The target filter follows the same list or single-value rule as the sender filter,
            // applied to targetId.
            if (toUserIds != null && toUserIds.contains(",")) {
                String[] toUserId = toUserIds.split(",");
                sqlWhere = sqlWhere + " and targetId in (";
                for (String userId : toUserId) {
                    sqlWhere = sqlWhere + "?,";
                }
                if(sqlWhere.endsWith(",")){
                    sqlWhere = sqlWhere.substring(0,sqlWhere.length()-1);
                }
                sqlWhere = sqlWhere + " )";
            }else if(toUserIds != null && !toUserIds.isEmpty() && !toUserIds.contains(",")){
                sqlWhere = sqlWhere + " and targetId = ? ";
            }
            // The keyword is bound by the caller wrapped in % on both sides, so it matches
            // anywhere in msgContent.
            if(searchMsg != null && !searchMsg.isEmpty()){
                sqlWhere = sqlWhere + " and msgContent like ? ";
            }
            //当className明确时，使用明确的消息类型进行查询
            if(className != null && !className.isEmpty()){
                sqlWhere = sqlWhere + " and classname = ? ";
            }else if(searchMsg != null && !searchMsg.isEmpty()){//当className为空且searchMsg不为空时，查询文本，附件，表单消息
                sqlWhere = sqlWhere + " and classname IN ('RC:TxtMsg','FW:attachmentMsg','FW:CustomShareMsg') " ;
            }else{
                sqlWhere = sqlWhere + " and classname IN ('RC:TxtMsg','RC:ImgMsg','RC:VcMsg','RC:LBSMsg','FW:attachmentMsg','FW:PersonCardMsg','FW:richTextMsg','FW:LinkMsg','FW:NewsMsg','FW:CustomShareMsg','FW:VoIPMsg','FW:Extension_Msg','RC:PublicNoticeMsg','FW:UniteMsg')";
            }
            // The group-name filter matches the joined ofgroup description and is bound with
            // surrounding %, so it only applies to rows that joined to a group.
            if(groupName != null && !groupName.isEmpty()){
                sqlWhere = sqlWhere + "and b.description like ? ";
            }
            // Only orderType "2" sorts oldest first; null or any other value sorts newest first.
            if(orderType != null && "2".equals(orderType)){
                sqlOrderBy = " order by dateTime " ;
            }else {
                sqlOrderBy = " order by dateTime Desc";
            }
            // The count query reuses the exact FROM and WHERE text, so it takes the same bound
            // values as the paged query, but it has no ordering or paging.
            sqlCount = "select count(1) as totalCount from" + sqlFrom + " where" + sqlWhere;

            // SQL Server places the ordering inside ROW_NUMBER() OVER(...) and exposes it as rn,
            // so the outer paging query can filter on a row range.
            if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sql = "select ROW_NUMBER() OVER("+sqlOrderBy+") AS rn," + backSql + " from"
                        + sqlFrom + " where"
                        + sqlWhere;
            } else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)
                || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                // Oracle-like, MySQL and PostgreSQL databases append ORDER BY directly; paging is
                // then wrapped around this ordered query below.
                sql = "select " + backSql + " from"
                        + sqlFrom + " where"
                        + sqlWhere + sqlOrderBy;
            }
            /**
             * 在sql后面拼接分页信息
             */
            String sqlByPage = "";
            // pageNumber and pageSize must be numeric strings and pageNumber is 1-based; a null or
            // non-numeric value throws NumberFormatException out of this method.
            int pageNo = Integer.parseInt(pageNumber);
            int pageS = Integer.parseInt(pageSize);
            if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                // Rows are numbered from 1, so page 3 with size 20 selects rn BETWEEN 41 AND 60.
                sqlByPage = "SELECT * FROM ("+ sql +") AS pageTable WHERE rn BETWEEN "+((pageNo-1)*pageS+1)+" AND "+(pageNo*pageS);
            }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                    ||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                    ||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                    ||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                    ||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                    ||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
                // rownum is assigned over the already ordered inner query, so the window is taken
                // after sorting; page 3 with size 20 also gives rows 41 to 60.
                sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM ("+sql+")pageTable) WHERE rn BETWEEN " + ((pageNo - 1) * pageS + 1) + " AND " + (pageNo * pageS);
            } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                // MySQL takes an offset and a count: page 3 with size 20 becomes LIMIT 40,20.
                sqlByPage = sql + " LIMIT " + ((pageNo - 1) * pageS) + "," + pageS;
            } else if (DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                // PostgreSQL gets the same window written as "LIMIT 20 offset 40".
                sqlByPage = sql +" LIMIT "+pageS+" offset "+((pageNo-1)*pageS);
            }
            // Index 0 holds the count query and index 1 holds the paged query; searchHistoryMsg
            // reads them in that order.
            return new String[]{sqlCount,sqlByPage};
        }
        return null;
    }

    /**
     * Returns the comma-joined groupname values of every group whose description contains
     * groupName, for example "g1,g2", or "" when none match or the query fails.
     */
    private String getGroup(String groupName)  {
        String groups = "";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            stmt = con.prepareStatement(" select groupname from ofgroup where description like ? ");
            // The text is wrapped in % so it matches a substring of the description, the same way
            // the SQL search matches group names.
            stmt.setString(1, "%" + groupName + "%");
            rs = stmt.executeQuery();
            while (rs.next()) {
                String n = rs.getString("groupname");
                // Each name gets a leading comma, which gives ",g1,g2" until the first comma is
                // trimmed below.
                groups = groups + ","+n;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }finally {
            DbConnectionManager.closeConnection(rs, stmt, con);
        }
        // Removes the leading separator added before the first name.
        if(groups.startsWith(",")){
            groups = groups.substring(1,groups.length());
        }
        if(groups.endsWith(",")){
            groups = groups.substring(0,groups.length()-1);
        }

        return groups;
    }
    /**
     * Sends the filters to MegSearch instead of querying the database, then turns each hit into
     * the same map shape that searchHistoryMsg produces. pageSize, pageNumber and totalCount come
     * from the service reply rather than from the request.
     */
    public Map<String, Object> searchHistoryMsgFromWeiSou(String startTime, String endTime, String fromUserIds, String searchMsg, String groupName, String orderType, String className, String toUserIds, String pageSize, String pageNumber) {
        Map<String, Object> result = new HashMap<>();
        // Keys are added only for filters that are present, so the service applies no constraint
        // for missing ones; schemaType and Classname are always sent.
        Map paramMap = new HashMap();
        paramMap.put("schemaType", "MSGSEARCH");
        if(null != pageNumber){
            paramMap.put("pageNumber",pageNumber);
        }
        if(null != pageSize){
            paramMap.put("pageSize",pageSize);
        }
        if(fromUserIds != null && !fromUserIds.isEmpty()) {
            paramMap.put("fromUserId", fromUserIds);
        }
        if(groupName != null && !groupName.isEmpty()){
            // The service filters on group ids, so the group text is first turned into a comma
            // list of matching groupname values; if no group matches, the groupId key is left out.
            String groupids = getGroup(groupName);
            if(groupids != null && !groupids.isEmpty()) {
                paramMap.put("groupId", groupids);
            }
        }
        if (toUserIds != null && !toUserIds.isEmpty()) {
            paramMap.put("targetId", toUserIds);
        }
        if(StringUtils.isNotBlank(startTime)){
            paramMap.put("startTime",startTime);
        }
        if(StringUtils.isNotBlank(endTime)){
            paramMap.put("endTime",endTime);
        }
        if(StringUtils.isNotBlank(searchMsg)){
            paramMap.put("keyword",searchMsg);
        }
        // Mirrors the SQL builder: a keyword limits the search to the text, attachment and share
        // message types; otherwise the wider list is used.
        String msgType = null ;
        if(searchMsg != null && !searchMsg.isEmpty()){
            msgType = "RC:TxtMsg,FW:attachmentMsg,FW:CustomShareMsg";

        }else{
            msgType = "RC:TxtMsg,RC:ImgMsg,RC:VcMsg,RC:LBSMsg,FW:attachmentMsg,FW:PersonCardMsg,FW:richTextMsg,FW:LinkMsg,FW:NewsMsg,FW:CustomShareMsg,FW:VoIPMsg,FW:Extension_Msg,RC:PublicNoticeMsg,FW:UniteMsg";
        }
        paramMap.put("Classname",msgType);
        Map sortMap = new HashMap();
        // Sorting is by ID; here orderType "1" gives "true" (ascending), and blank or any other
        // value gives "false" (descending).
        if(StringUtils.isNotBlank(orderType)){
            if(orderType.equals("1")){
                //升序
                sortMap.put("ID","true");
            }else{
                //降序
                sortMap.put("ID","false");
            }
        }else{
            sortMap.put("ID","false");
        }
        Map aggMap = new HashMap();
        // The empty aggregation map asks for no aggregations; the reply is read for the keys
        // result, pageNumber, pageSize and count.
        Map<String, Object> weiSouMap = MegSearch.search(paramMap, sortMap, aggMap);
        List<Map<String,String>> historyMsgList = new ArrayList<>();
        if(weiSouMap != null && weiSouMap.containsKey("result")) {
            List<Map<String,Object>> listResult = (List<Map<String, Object>>) weiSouMap.get("result");
            for (Map<String, Object> map : listResult) {
                Map<String,String> msgMap = new HashMap<>();
                // fromUserId and objectName are read with toString(), so each hit must contain
                // both keys.
                String fromUserId = map.get("fromUserId").toString();
                String className1 = map.get("objectName").toString();
                String imageUrl = (String) map.get("imageUrl");
                String dateTime = (String) map.get("dateTime");
                String msgContent = (String) map.get("content");
                String groupname = null;
                String targetType = (String) map.get("targetType");
                String t = (String) map.get("groupId");
                // For group messages (targetType "2") the hit's groupId is kept and its
                // description is looked up; if the group is not found, groupName stays empty.
                if("2".equals(targetType)){
                    try {
                       groupname = GroupManager.getInstance().getGroup(t).getDescription();
                    } catch (GroupNotFoundException e) {
                        e.printStackTrace();
                    }
                }else{
                    // For other target types the groupId slot holds the hit's targetid, which
                    // matches how the SQL path fills groupId from targetId.
                    t = (String) map.get("targetid");
                }
                String extra = (String) map.get("extra");
                // The service reply gives no fullAmount, so the key is always present with an
                // empty value to keep the map shape the same.
                String fullAmount = "";
                String msgId = (String) map.get("msgId");
                msgMap.put("fromUserId", StringUtils.defaultIfEmpty(fromUserId,""));
                msgMap.put("groupId", StringUtils.defaultIfEmpty(t,""));
                msgMap.put("msgType", StringUtils.defaultIfEmpty(className1,""));
                msgMap.put("imageUrl", StringUtils.defaultIfEmpty(imageUrl,""));
                msgMap.put("dateTime", StringUtils.defaultIfEmpty(dateTime,""));
                msgMap.put("msgContent", StringUtils.defaultIfEmpty(msgContent,""));
                msgMap.put("groupName", StringUtils.defaultIfEmpty(groupname,""));
                msgMap.put("targetType",StringUtils.defaultIfEmpty(targetType,""));
                msgMap.put("extra",StringUtils.defaultIfEmpty(extra,""));
                msgMap.put("fullAmount",StringUtils.defaultIfEmpty(fullAmount,""));
                msgMap.put("msgId",StringUtils.defaultIfEmpty(msgId,""));
                historyMsgList.add(msgMap);
            }
        }
        // msgList is an empty list when the reply has no result key.
        result.put("msgList",historyMsgList);
        result.put("pageNumber",weiSouMap.get("pageNumber"));
        result.put("pageSize",weiSouMap.get("pageSize"));
        result.put("totalCount",weiSouMap.get("count"));
        return result;
    }

    /**
     * Runs the count query, then the paged query, on one connection. Any exception is logged and a
     * partially filled map is returned; for example, totalCount may be present without msgList.
     */
    public Map<String, Object> searchHistoryMsg(String startTime, String endTime, String fromUserIds, String searchMsg, String groupName, String orderType, String className, String toUserIds,String pageSize, String pageNumber) {
        Map<String, Object> result = new HashMap<>();
        // Needs non-null startTime and endTime, because the builder returns null otherwise and the
        // array is read directly.
        String[] sqls = getSqlForSearchHistoryMsg(startTime, endTime, fromUserIds, searchMsg, groupName, orderType, className, toUserIds,pageSize, pageNumber);
        String sqlCount = sqls[0];
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlCount);
            // Parameters are bound in the builder's order; the time range always comes first,
            // since the builder adds it whenever it returns SQL.
            int i = 0;
            //加入搜索条件
            pstmt.setString(++i, startTime);
            pstmt.setString(++i, endTime);
            // The same split(",") as the builder, so each generated "?" gets exactly one id.
            if (fromUserIds != null && fromUserIds.contains(",")) {
                String[] fromUserId = fromUserIds.split(",");
                for (String userId : fromUserId) {
                    pstmt.setString(++i, userId);
                }
            }else if(fromUserIds != null && !fromUserIds.isEmpty() && !fromUserIds.contains(",")){
                pstmt.setString(++i, fromUserIds);
            }
            if (toUserIds != null && toUserIds.contains(",")) {
                String[] toUserId = toUserIds.split(",");
                for (String userId : toUserId) {
                    pstmt.setString(++i, userId);
                }
            }else if(toUserIds != null && !toUserIds.isEmpty() && !toUserIds.contains(",")){
                pstmt.setString(++i, toUserIds);
            }
            if(searchMsg != null && !searchMsg.isEmpty()){
                pstmt.setString(++i, "%" + searchMsg + "%");
            }
            // className is bound only when present; when it is absent the builder puts a fixed IN
            // list into the SQL, which takes no parameters.
            if(className != null && !className.isEmpty()){
                pstmt.setString(++i, className);
            }
            if(groupName != null && !groupName.isEmpty()){
                pstmt.setString(++i, "%" + groupName + "%");
            }

            // The count query returns one row, and its totalCount is stored as a string.
            rs = pstmt.executeQuery();
            while(rs.next()){
                String totalCount = rs.getString("totalCount");
                result.put("totalCount",totalCount);
            }
            // Only the first statement and result set are closed here so the connection can be
            // reused for the paged query; the finally block closes the rest.
            DbConnectionManager.closeStatement(rs, pstmt);

            // The paged query has the same WHERE placeholders as the count query, because paging
            // adds only literal numbers, so the same values are bound again from index 1.
            String sql = sqls[1];
            pstmt = con.prepareStatement(sql);
            int j = 0;
            //加入搜索条件
            pstmt.setString(++j, startTime);
            pstmt.setString(++j, endTime);
            if (fromUserIds != null && fromUserIds.contains(",")) {
                String[] fromUserId = fromUserIds.split(",");
                for (String userId : fromUserId) {
                    pstmt.setString(++j, userId);
                }
            }else if(fromUserIds != null && !fromUserIds.isEmpty() && !fromUserIds.contains(",")){
                pstmt.setString(++j, fromUserIds);
            }
            if (toUserIds != null && toUserIds.contains(",")) {
                String[] toUserId = toUserIds.split(",");
                for (String userId : toUserId) {
                    pstmt.setString(++j, userId);
                }
            }else if(toUserIds != null && !toUserIds.isEmpty() && !toUserIds.contains(",")){
                pstmt.setString(++j, toUserIds);
            }
            if(searchMsg != null && !searchMsg.isEmpty()){
                pstmt.setString(++j, "%" + searchMsg + "%");
            }
            if(className != null && !className.isEmpty()){
                pstmt.setString(++j, className);
            }
            if(groupName != null && !groupName.isEmpty()){
                pstmt.setString(++j, "%" + groupName + "%");
            }
            rs = pstmt.executeQuery();
            List<Map<String, String>> historyMsgList = new ArrayList<>();

            // Each row becomes a map in which every field is present; null or empty column values
            // become "".
            while (rs.next()) {
                Map<String, String> msgMap = new HashMap<>();
                String fromUserId = rs.getString("fromUserId");
                // For group messages targetId holds the group id, and groupName comes from the
                // left-joined ofgroup description.
                String groupId = rs.getString("targetId");//如果targetType是2，targetId即groupId
                String msgType = rs.getString("className");
                String imageUrl = rs.getString("imageUri");
                String dateTime = rs.getString("dateTime");
                String msgContent = rs.getString("MsgContent");
                String groupname = rs.getString("groupName");
                String targetType = rs.getString("targetType");
                String extra  = rs.getString("extra");
                String fullAmount = rs.getString("fullAmount");
                String msgId =  rs.getString("msgId");
                msgMap.put("fromUserId", StringUtils.defaultIfEmpty(fromUserId,""));
                msgMap.put("groupId", StringUtils.defaultIfEmpty(groupId,""));
                msgMap.put("msgType", StringUtils.defaultIfEmpty(msgType,""));
                msgMap.put("imageUrl", StringUtils.defaultIfEmpty(imageUrl,""));
                msgMap.put("dateTime", StringUtils.defaultIfEmpty(dateTime,""));
                msgMap.put("msgContent", StringUtils.defaultIfEmpty(msgContent,""));
                msgMap.put("groupName", StringUtils.defaultIfEmpty(groupname,""));
                msgMap.put("targetType",StringUtils.defaultIfEmpty(targetType,""));
                msgMap.put("extra",StringUtils.defaultIfEmpty(extra,""));
                msgMap.put("fullAmount",StringUtils.defaultIfEmpty(fullAmount,""));
                msgMap.put("msgId",StringUtils.defaultIfEmpty(msgId,""));
                historyMsgList.add(msgMap);
            }
            result.put("msgList",historyMsgList);
            // pageSize and pageNumber are returned exactly as the request strings.
            result.put("pageSize",pageSize);
            result.put("pageNumber",pageNumber);
        } catch (Exception e) {
            Log.error("searchHistoryMsg error :{} ,startTime:{},endTime:{},fromUserIds:{},searchMsg:{},groupName:{},orderType:{},pageSize:{},pageNumber:{}",e.getMessage(),startTime,endTime,fromUserIds,searchMsg,groupName,orderType,pageSize,pageNumber);
        }finally {
            // Releases whichever result set and statement are current, which at this point are the
            // ones from the paged query, together with the connection.
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return result;
    }

    /**
     * 合并转发的消息记录
     * @param uniteMsgId
     * @return
     */
    public Map<String, Object> searchUniteMsg(String uniteMsgId) {
        // Ids come back in the order stored in the JSON array, and messages are added in that
        // order; an id with no loadable message is logged and skipped.
        List<String> msgIdList = getUniteMsgIds(uniteMsgId);
        List<Map<String, String>> msgList = new ArrayList<>();
        /**
         * 查询这些消息
         */
        for (String msgId: msgIdList){
            //根据msgId查询消息
            Map<String,String> resultMap = getMsgById(msgId);
            // getMsgById returns an empty map when the message is deleted, has a type outside the
            // list, or cannot be read, so each of these cases is treated the same way here.
            if(resultMap == null || resultMap.isEmpty()){
                Log.warn("searchUniteMsg msg is del or null,msgId:{}",msgId);
            }else{
                msgList.add(resultMap);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("msgList",msgList);
        return result;
    }

    /**
     * Loads one undeleted message of a listed type by msgId. It returns an empty map when nothing
     * matches or the query fails; if several rows match, the last row's values overwrite the
     * earlier ones.
     */
    private Map<String, String> getMsgById(String msgId) {
        Map<String, String> result = new HashMap<>();
        Connection con = null;
        PreparedStatement pstmt = null;

        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            // The same deletion rule and message-type list as the history search apply, so a
            // forwarded message that is now deleted drops out.
            pstmt = con.prepareStatement("select * from historyMsg where msgId = ? and classname IN ('RC:TxtMsg','FW:attachmentMsg','FW:CustomShareMsg','RC:TxtMsg','RC:ImgMsg','RC:VcMsg','RC:LBSMsg','FW:attachmentMsg','FW:PersonCardMsg','FW:richTextMsg','FW:LinkMsg','FW:NewsMsg','FW:CustomShareMsg','FW:VoIPMsg','FW:Extension_Msg','RC:PublicNoticeMsg','FW:UniteMsg') and (isdel != 1 or isdel is null)  ");
            pstmt.setString(1, msgId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String fromUserId = rs.getString("fromUserId");
                String groupId = rs.getString("targetId");
                String msgType = rs.getString("className");
                String imageUrl = rs.getString("imageUri");
                String dateTime = rs.getString("dateTime");
                String msgContent = rs.getString("MsgContent");
                String targetType = rs.getString("targetType");
                String extra  = rs.getString("extra");
                String fullAmount = rs.getString("fullAmount");
                String groupName = "";
                // Only group messages get a group name, which is looked up through GroupManager; a
                // missing group is logged and the name stays empty.
                if("2".equals(targetType)){
                    GroupManager groupManager = GroupManager.getInstance();
                    Group group = null;
                    try {
                        group = groupManager.getGroup(groupId);
                        groupName = group.getDescription();
                    } catch (GroupNotFoundException e) {
                        Log.error("searchGroup group not found. groupId:{},msgId:{}", groupId,msgId);
                    }
                }
                result.put("fromUserId", StringUtils.defaultIfEmpty(fromUserId,""));
                result.put("groupId", StringUtils.defaultIfEmpty(groupId,""));
                result.put("msgType", StringUtils.defaultIfEmpty(msgType,""));
                result.put("imageUrl", StringUtils.defaultIfEmpty(imageUrl,""));
                result.put("dateTime", StringUtils.defaultIfEmpty(dateTime,""));
                result.put("msgContent", StringUtils.defaultIfEmpty(msgContent,""));
                result.put("groupName", StringUtils.defaultIfEmpty(groupName,""));
                result.put("targetType",StringUtils.defaultIfEmpty(targetType,""));
                result.put("extra",StringUtils.defaultIfEmpty(extra,""));
                result.put("fullAmount",StringUtils.defaultIfEmpty(fullAmount,""));
                // msgId is taken from the argument rather than the row; it is set only when a row
                // was found, so an empty map still means not found.
                result.put("msgId",msgId);
            }
        } catch (Exception e) {
            Log.error("getMsgById.error:{} ,msgId:{}",e.getMessage(), msgId);
        }finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return result;
    }

    /**
     * Returns the member message ids of a merged-forward message. Redis is checked first and the
     * database is used only when Redis is unavailable or has no value; the stored value is a JSON
     * array of id strings.
     */
    private static List<String> getUniteMsgIds(String uniteMsgId) {
        List<String> list = new ArrayList<>();
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        String strValue = null;
        // RedisPoolMgr.getInstance() may return null, and in that case the lookup goes straight to
        // the database.
        if(redisPoolMgr != null){
            strValue = redisPoolMgr.get("uinteMsg:"+uniteMsgId);
        }
        // An empty cached string is treated the same as a cache miss.
        if(strValue == null || strValue.isEmpty()){
         Connection con = null;
         PreparedStatement pstmt = null;
         ResultSet rs = null;
         try {
              con = DbConnectionManager.getConnection();

              pstmt = con.prepareStatement("select * from ofunitemsginfo where uniteMsgId = ? ");
              pstmt.setString(1, uniteMsgId);
              rs = pstmt.executeQuery();
              // If more than one row shares the uniteMsgId, the last row's msgIds value is used.
              while (rs.next()) {
                  strValue = rs.getString("msgIds");
                }
            } catch (SQLException e) {
                Log.error("getUniteMsgIds .error :{} ,uniteMsgId : {}",e.getMessage(),uniteMsgId);
            }finally {
                DbConnectionManager.closeConnection(rs, pstmt, con);
            }
        }

        // If neither source gives an array, jsonList is null and the method returns an empty list,
        // so searchUniteMsg returns an empty msgList.
        JSONArray jsonList = JSONArray.parseArray(strValue);
        if (jsonList != null) {
            for (Object s : jsonList) {
                list.add((String) s);
            }
        }
        return list;
    }

}
