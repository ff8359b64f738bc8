/*
 * Searches a user's message history for conversations that contain matching messages and returns
 * one page of them, with group details added. The single method builds one dialect-specific SQL
 * statement from the optional filters. It runs that statement first inside a COUNT to get the
 * total number of matching conversations, then again with paging added to fetch the rows. Each row
 * becomes a per-conversation detail map: group chats are looked up through the Openfire group
 * manager, and one-to-one chats have their combined id reduced to the other participant's id.
 */
package org.jivesoftware.openfire.plugin.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, only the static logger; each call opens and closes its own connection.
 */
public class ChatSearchIQDao {
    private static final Logger logger = LoggerFactory.getLogger(ChatSearchIQDao.class);

    /**
     * Returns a map with keys searchedChat (the ordered list of conversation ids), chatMessage
     * (details keyed by those ids), totalCount, and the echoed pageNumber and pageSize. Null or
     * empty senderId, startTime, endTime and keyword are left out of the filter. userId must be
     * non-null, because it is bound as the first parameter and compared against single-chat ids.
     * Times are bound as strings, so their format must match what the database compares against
     * the datetime column.
     */
    public Map<String, Object> searchChatId(Integer pageNumber, Integer pageSize, String keyword, String userId, String senderId, String startTime, String endTime){
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        Map<String, Object> result = new HashMap<>();
        // Stays 0 when searching is disabled or the count query fails.
        Integer totalCount = 0;
        // Ids in result order. The same id can appear twice if two rows resolve to the same peer,
        // while the detail map below keeps only the later entry for it.
        List<String> listGroupId = new ArrayList<>();
        Map<String, Map<String, String>> mapChatMessage = new HashMap<>();
        // The "searchMsg" property defaults to true; when it is false no query runs and the caller
        // gets empty collections with totalCount 0.
        boolean searchGroupFromDb = JiveGlobals.getBooleanProperty("searchMsg", true);
        try{
            if(searchGroupFromDb){
                connection = DbConnectionManager.getConnection();
                // Groups matching messages per conversation, counting them and taking the highest
                // message id as the recency key. The join on Social_historyMsgRight limits results
                // to messages that have a right row for this user and are not marked deleted, with
                // a NULL isdel counting as not deleted. Only targetType 1 and 2 are searched.
                String sql = "SELECT a.GroupId AS targetId,a.targetType AS targetType,COUNT(a.GroupId) AS msgCount,MAX(a.id) AS maxDateTime FROM HistoryMsg a,Social_historyMsgRight b WHERE a.msgid = b.msgId AND b.userId = ? AND a.targetType IN ('1', '2') AND (b.isdel != 1 OR b.isdel IS NULL) ";
                // Each dialect branch below sets the same base query; dialects differ only in the
                // keyword, ordering, count alias and paging steps further down.
                if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)){
                    sql = "SELECT a.GroupId AS targetId,a.targetType AS targetType,COUNT(a.GroupId) AS msgCount,MAX(a.id) AS maxDateTime FROM HistoryMsg a,Social_historyMsgRight b WHERE a.msgid = b.msgId AND b.userId = ? AND a.targetType IN ('1', '2') and " +
                            "(b.isdel != 1 OR b.isdel IS NULL) ";
                }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) ||
                        DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) ||
                        DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) ||
                        DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) ||
                        DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
                    sql="SELECT a.GroupId AS targetId,a.targetType AS targetType,COUNT(a.GroupId) AS msgCount,MAX(a.id) AS maxDateTime FROM HistoryMsg a,Social_historyMsgRight b WHERE a.msgid = b.msgId AND b.userId = ? AND a.targetType IN ('1', '2') and (b.isdel != 1 OR b.isdel IS NULL) ";
                }else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                    sql="SELECT a.GroupId AS targetId,a.targetType AS targetType,COUNT(a.GroupId) AS msgCount,MAX(a.id) AS maxDateTime FROM HistoryMsg a,Social_historyMsgRight b WHERE a.msgid = b.msgId AND b.userId = ? AND a.targetType IN ('1', '2') and (b.isdel != 1 OR b.isdel IS NULL) ";
                }

                // Optional filters are appended in a fixed order: sender, start, end, keyword.
                // Both binding blocks below must follow the same order, because placeholders are
                // numbered by position.
                if (senderId != null && !senderId.isEmpty()){
                    sql +=  " AND a.fromUserId = ? ";
                }
                if (startTime != null && !startTime.isEmpty()){
                    sql +=  " AND a.datetime > ? ";
                }
                if (endTime != null && !endTime.isEmpty()){
                    sql +=  " AND a.datetime < ? ";
                }
                // The keyword is matched as a substring. dm, oracle, st, jc, ob and gs compare
                // both sides in upper case so the match ignores case, while other databases use a
                // plain LIKE. dm reads msgContent through dbms_lob.substr before comparing.
                if (keyword != null && !keyword.isEmpty()) {
                    if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)){
                        sql += " AND upper(dbms_lob.substr(a.msgContent)) LIKE upper(?)";
                    }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) ||
                            DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) ||
                            DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) ||
                            DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) ||
                            DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
                        sql += " AND upper(msgContent) LIKE upper(?)";
                    }else{
                        sql += " AND msgContent LIKE ?";
                    }
                    // 如果搜索输入框为空，则根据消息类型进行搜索
                    if (StringUtils.isBlank(keyword)) {
                        // A keyword that is non-empty but only whitespace reaches this branch and
                        // allows the full list of message classes. Any other keyword restricts the
                        // search to RC:TxtMsg, FW:attachmentMsg and FW:CustomShareMsg.
                        sql += " AND classname IN ('RC:TxtMsg','RC:ImgMsg','RC:VcMsg','RC:LBSMsg','FW:attachmentMsg','FW:PersonCardMsg','FW:CMDMsg','FW:richTextMsg','FW:LinkMsg','FW:NewsMsg'," +
                                "'FW:CustomShareMsg','FW:VoIPMsg','FW:Extension_Msg','RC:PublicNoticeMsg','FW:UniteMsg','RC:ExpMsg')";
                    } else {
                        sql += " AND a.classname IN ('RC:TxtMsg','FW:attachmentMsg','FW:CustomShareMsg')";
                    }
                }
                // One row per conversation, identified by the pair of GroupId and targetType.
                sql += " GROUP BY a.GroupId,a.targetType";

                // Puts the conversations with the newest matching message first, which the rownum
                // and LIMIT paging below depend on. sqlserver gets no ORDER BY here and is ordered
                // inside its row_number() window instead.
                if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                        || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                        || DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                        || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                        || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                        || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)
                        || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                        || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType()))
                {
                    sql += " ORDER BY maxDateTime DESC";
                }

                //拼装查询总数量的sql语句
                String sqlCount = "SELECT COUNT(1) AS totalCount FROM (" + sql + ") AS historyMsgFilterTable";
                // Oracle does not accept AS before a table alias, so these dialects get the
                // derived-table alias without it.
                if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                    || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                    || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                    || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
                    sqlCount = "SELECT COUNT(1) AS totalCount FROM (" + sql + ")historyMsgFilterTable";
                }

                // The count query carries the same placeholders as the search query, so it is
                // bound with the same values in the same order.
                preparedStatement = connection.prepareStatement(sqlCount);
                preparedStatement.setString(1,userId);
                // userId takes index 1, and the index is pre-incremented for each present filter.
                // For example, with no sender but a start time and a keyword, startTime binds to 2
                // and the keyword to 3.
                int i = 1;
                if (senderId != null && !senderId.isEmpty()){
                    preparedStatement.setString(++i, senderId);
                }
                if (startTime != null && !startTime.isEmpty()){
                    preparedStatement.setString(++i, startTime);
                }
                if (endTime != null && !endTime.isEmpty()){
                    preparedStatement.setString(++i, endTime);
                }
                if (keyword != null && !keyword.isEmpty()){
                    // Wrapping in % makes a substring match; any % or _ inside the keyword keeps
                    // its LIKE meaning.
                    preparedStatement.setString(++i, "%" + keyword + "%");
                }
                resultSet = preparedStatement.executeQuery();
                // The count query returns a single row, so this loop reads one value.
                while(resultSet.next()) {
                    //查询总数量
                    totalCount = resultSet.getInt("totalCount");;
                }
                // Closed here because both variables are reassigned for the page query, and the
                // finally block closes only the last ones.
                resultSet.close();
                preparedStatement.close();

                //分页查询搜索的会话
                if (pageNumber != null && pageSize != null) {
                    //SQLServer使用row_number() over(order by maxDateTime desc)实现分页
                    if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())){
                        // Row numbers are 1-based, so page n of size s covers rn from (n-1)*s+1 to
                        // n*s. For example, pageNumber 3 and pageSize 10 give rn BETWEEN 21 AND
                        // 30. The numbers are concatenated into the text rather than bound, so the
                        // placeholder positions do not change.
                        sql = "SELECT * FROM " +
                                "(SELECT row_number() over(order by pageTable.maxDateTime desc) as rn," +
                                "pageTable.* FROM (" + sql + ") as pageTable " +
                                ") as a WHERE rn BETWEEN "+((pageNumber-1)*pageSize+1)+" AND "+(pageNumber*pageSize);
                    }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                            || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                            || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                            || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                            || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                            || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
                        // rownum is assigned over the already ordered inner query, so the same
                        // 1-based window applies: page 3 of size 10 keeps rows 21 to 30.
                        sql = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql +")pageTable) WHERE rn BETWEEN "+((pageNumber-1)*pageSize+1)+" AND "+(pageNumber*pageSize);
                    }else{
                        if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())){
                            // MySQL takes the offset first, so page 3 of size 10 gives LIMIT
                            // 20,10.
                            sql += " LIMIT "+(pageNumber-1)*pageSize+","+pageSize;
                        }else if(DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                            // PostgreSQL takes the count and then the offset, so page 3 of size 10
                            // gives LIMIT 10 offset 20. Other database types get no paging and
                            // return every matching conversation. The same happens when pageNumber
                            // or pageSize is null.
                            sql += " LIMIT "+pageSize+" offset " + (pageNumber-1)*pageSize;
                        }
                    }
                }
                logger.info("searchChatId sql == :{} ", sql);
                preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setString(1,userId);
                // Binds the same values as the count query; the paging wrappers add no
                // placeholders, so the positions still match.
                int j = 1;
                if (senderId != null && !senderId.isEmpty()){
                    preparedStatement.setString(++j, senderId);
                }
                if (startTime != null && !startTime.isEmpty()){
                    preparedStatement.setString(++j, startTime);
                }
                if (endTime != null && !endTime.isEmpty()){
                    preparedStatement.setString(++j, endTime);
                }
                if (keyword != null && !keyword.isEmpty()){
                    preparedStatement.setString(++j, "%" + keyword + "%");
                }
                resultSet = preparedStatement.executeQuery();
                GroupManager groupManager = GroupManager.getInstance();
                while(resultSet.next()) {
                    String targetId = resultSet.getString("targetId");
                    String targetType = resultSet.getString("targetType");
                    String msgCount = resultSet.getString("msgCount");
                    String groupName = "";
                    String groupIconUrl = "";
                    Group group = null;
                    // Defaults used when the group lacks the property: "0" for groupType and empty
                    // strings for name and icon.
                    String groupType = "0";
                    Map<String, String> mapChatDetail = new HashMap<>();
                    //如果targetType为团队，则要去openfire中获取群组名称以及群组头像
                    if(targetType.equals("2")){
                        try {
                            // A null group skips the row. Any exception from the lookup or the
                            // steps after it is caught below and the row is skipped as well. Such
                            // rows were still counted in totalCount, so a page can hold fewer
                            // entries than pageSize.
                            group = groupManager.getGroup(targetId);
                            if(group != null){
                                // The group's description, not its name, fills groupName.
                                groupName = group.getDescription();
                                PersistableMap<String,String> groupProp = group.getProperties();
                                if(groupProp != null && groupProp.containsKey("groupIconUrl")){
                                    groupIconUrl = groupProp.get("groupIconUrl");
                                }
                                // 设置群组类型
                                if(groupProp != null && groupProp.containsKey("groupType")){
                                    groupType = groupProp.get("groupType");
                                }
                                // 设置群组是否为加密群聊
                                String secretGroupType = "0";
                                // secretGroupType defaults to "0" and is stored in the detail map
                                // either way.
                                if(groupProp != null && groupProp.containsKey("secretGroupType")){
                                    secretGroupType = groupProp.get("secretGroupType");
                                }
                                // 获取加密群聊的聊天对象
                                if ("1".equals(secretGroupType)) {
                                    // For a group whose secretGroupType is "1", the detail also
                                    // carries the chat target id that DatabaseUtil returns for
                                    // this user and group.
                                    DatabaseUtil db = new DatabaseUtil();
                                    mapChatDetail.put("secretGroupTargetId", db.getSecretChatTargetId(userId, targetId));
                                }
                                // Group chats are keyed by the group id itself.
                                listGroupId.add(targetId);
                                mapChatDetail.put("msgCount", msgCount);
                                mapChatDetail.put("targetId", targetId);
                                mapChatDetail.put("targetType", targetType);
                                mapChatDetail.put("groupName", groupName);
                                mapChatDetail.put("groupIconUrl", groupIconUrl);
                                mapChatDetail.put("groupType", groupType);
                                mapChatDetail.put("secretGroupType", secretGroupType);
                                mapChatMessage.put(targetId, mapChatDetail);
                            }
                        }catch (Exception e){
                            //获取群组失败时跳过该会话
                        }
                    }else{
                        //如果targetType为个人，targetId为 单聊的用户id,中间划线
                        mapChatDetail.put("msgCount", msgCount);
                        // A single-chat id holds both user ids joined by a dash. The current
                        // user's half is removed, so the key becomes the other participant; for
                        // example, userId "bob" and id "alice-bob" give "alice". A blank id leaves
                        // the row out.
                        String groupId = targetId;
                        if(StringUtils.isNotBlank(groupId)){
                            String[] arrayGroupId = groupId.split("-");
                            // Ids that do not split into exactly two parts, such as ones where a
                            // user id contains a dash, are skipped.
                            if(arrayGroupId.length!=2){
                                continue;
                            }
                            // Rows whose id names neither side as the current user are skipped.
                            if(userId.equals(arrayGroupId[0])){
                                targetId = arrayGroupId[1];
                            }else if(userId.equals(arrayGroupId[1])){
                                targetId = arrayGroupId[0];
                            }else{
                                //群id中不包含当前用户
                                continue;
                            }
                            listGroupId.add(targetId);
                            mapChatDetail.put("targetId", targetId);
                            mapChatDetail.put("targetType", targetType);
                            mapChatDetail.put("groupName", groupName);
                            mapChatDetail.put("groupIconUrl", groupIconUrl);
                            mapChatMessage.put(targetId, mapChatDetail);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any failure ends the search early. The caller still gets the conversations collected
            // before it, and only the exception message is logged.
            logger.error("查询会话发生异常:" + e.getMessage());
        } finally {
            // Closes the page query's objects; the count statement and its result set were closed
            // earlier.
            DbConnectionManager.closeConnection(resultSet,preparedStatement,connection);
        }
        // Built even after a failure or when searching is disabled, so the caller always gets all
        // five keys.
        result.put("searchedChat", listGroupId);
        result.put("pageNumber", pageNumber);
        result.put("pageSize", pageSize);
        result.put("totalCount", totalCount);
        result.put("chatMessage", mapChatMessage);
        return result;
    }
}
