/*
 * Searches a user's message history for group conversations whose messages match a keyword, and
 * returns one page of matching groups with match counts and group details. The SQL is built in
 * steps, and each step picks its dialect from DbConnectionManager.getDatabaseType(): base join,
 * keyword LIKE filter, message-class filter, grouping, ordering, then pagination. A count query
 * wraps the unpaged SQL to fill totalCount before the paged query runs on the same connection.
 * Each result row is then looked up in GroupManager, and secret groups or groups that fail to load
 * are left out of the list.
 */
package org.jivesoftware.openfire.plugin.searchMsg;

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
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchGroupMsgDbUtil {
    private static final Logger logger = LoggerFactory.getLogger(SearchGroupMsgDbUtil.class);


    /**
     * Returns a map with pageNumber, pageSize, totalCount and allGroups, a list of string maps for
     * each group. If either paging argument is null, no pagination is added and every matching
     * group is returned. A database error is logged and the map is still returned, with totalCount
     * left at 0 if the count query had not finished.
     */
    public Map<String, Object> searchChatId(Integer pageNumber, Integer pageSize, String keyword, String userId) {
        logger.info("searchChatId,pageNumber:{},pageSize:{},keyword:{},userId:{}", pageNumber, pageSize, keyword, userId);

        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        Map<String, Object> result = new HashMap<String, Object>();
        Integer totalCount = 0;
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        try {
            connection = DbConnectionManager.getConnection();
            // The join to Social_historyMsgRight keeps only messages that have a right row for the
            // user, who is bound as parameter 1, and targetType '2' keeps group chats. maxDateTime
            // is really MAX(a.id), so ordering by it ranks groups by their highest matching
            // message id.
            String  sql = "SELECT a.GroupId AS targetId,a.targetType AS targetType,COUNT(a.GroupId) AS msgCount,MAX(a.id) AS maxDateTime FROM HistoryMsg a,Social_historyMsgRight b WHERE a.msgid = b.msgId AND b.userId = ? AND a.targetType = '2' ";
            // Every branch assigns the same text, so database types not listed here, such as
            // sqlserver, still get the initial query.
            if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)) {
                sql = "SELECT a.GroupId AS targetId,a.targetType AS targetType,COUNT(a.GroupId) AS msgCount,MAX(a.id) AS maxDateTime FROM HistoryMsg a,Social_historyMsgRight b WHERE a.msgid = b.msgId AND b.userId = ? AND a.targetType = '2' ";
            }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType() == DbConnectionManager.DatabaseType.ob || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
                sql = "SELECT a.GroupId AS targetId,a.targetType AS targetType,COUNT(a.GroupId) AS msgCount,MAX(a.id) AS maxDateTime FROM HistoryMsg a,Social_historyMsgRight b WHERE a.msgid = b.msgId AND b.userId = ? AND a.targetType = '2' ";
            } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                sql = "SELECT a.GroupId AS targetId,a.targetType AS targetType,COUNT(a.GroupId) AS msgCount,MAX(a.id) AS maxDateTime FROM HistoryMsg a,Social_historyMsgRight b WHERE a.msgid = b.msgId AND b.userId = ? AND a.targetType = '2' ";
            }

            // 关键字作为第二个参数绑定
            if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)) {
                // For dm, the content goes through dbms_lob.substr before upper(), so the
                // large-object column can be compared case-insensitively.
                sql += " AND upper(dbms_lob.substr(a.msgContent)) LIKE upper(?)";
            }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)  || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
                sql += " AND upper(msgContent) LIKE upper(?)";
            } else {
                // mysql, postgresql, sqlserver and any other type use a plain LIKE, so case
                // sensitivity depends on the database's own collation.
                sql += " AND msgContent LIKE ?";
            }
            // With a blank keyword, the class filter widens to image, voice, location, card and
            // other message classes. With a keyword, only text, attachment and share messages are
            // searched.
            if(StringUtils.isBlank(keyword)){
                sql += " AND a.classname IN ('RC:TxtMsg','RC:ImgMsg','RC:VcMsg','RC:LBSMsg','FW:attachmentMsg','FW:PersonCardMsg','FW:richTextMsg','FW:LinkMsg','FW:NewsMsg','FW:CustomShareMsg','FW:VoIPMsg','FW:Extension_Msg','RC:PublicNoticeMsg')";
            }else {
                sql += " AND a.classname IN ('RC:TxtMsg','FW:attachmentMsg','FW:CustomShareMsg')";
            }

            // Grouping gives one row per group, and msgCount becomes the number of that group's
            // messages that passed all the filters.
            sql += " GROUP BY a.GroupId,a.targetType";
            // sqlserver is not in this list because its row_number wrapper below supplies the
            // order. postgresql gets its ORDER BY together with the LIMIT below.
            if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) || DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) ) {
                sql += " ORDER BY maxDateTime DESC";
            }

            // 统计符合条件的会话数量
            String sqlCount = "SELECT COUNT(1) AS totalCount FROM (" + sql + ") AS historyMsgFilterTable";
            if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)) {
                sqlCount = "SELECT COUNT(1) AS totalCount FROM (" + sql + ")historyMsgFilterTable";
            }
            // The count SQL has the same two placeholders as the page SQL and is bound the same
            // way. Its statement and result set are closed by hand because the finally block only
            // closes the last pair.
            preparedStatement = connection.prepareStatement(sqlCount);
            preparedStatement.setString(1, userId);
            preparedStatement.setString(2, "%" + keyword + "%");
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                totalCount = resultSet.getInt("totalCount");
            }
            resultSet.close();
            preparedStatement.close();
            // 数据库记录分页条件
            if (pageNumber != null && pageSize != null) {
                // row_number 分页
                if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                    // row_number supplies the ordering here. For example, pageNumber 3 and
                    // pageSize 10 give rn BETWEEN 21 AND 30.
                    sql = "SELECT * FROM (SELECT row_number() over(order by pageTable.maxDateTime desc) as rn,pageTable.* FROM (" + sql + ") as pageTable ) as a WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
                } else {
                    // rownum 或 LIMIT 分页
                    if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                        // rownum is numbered over the inner query, which was already ordered by
                        // maxDateTime DESC. For page 3 of size 10, this keeps rows 21 to 30.
                        sql = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
                    } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                        // MySQL takes offset then count, so page 3 of size 10 becomes LIMIT 20,10.
                        sql += " LIMIT " + ((pageNumber - 1) * pageSize) + "," + pageSize;
                    } else if (DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                        // The ORDER BY for postgresql is added only here, so unpaged postgresql
                        // and sqlserver queries come back in no set order. Page 3 of size 10 gives
                        // LIMIT 10 offset 20.
                        sql += " ORDER BY maxDateTime DESC LIMIT " + pageSize + " offset " + (pageNumber - 1) * pageSize;
                    }
                }
            }
            logger.info("searchChatId sql == :{} ", sql);
            // The page query reuses both bind values; the keyword is wrapped in % for a contains
            // match.
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, userId);
            preparedStatement.setString(2, "%" + keyword + "%");
            resultSet = preparedStatement.executeQuery();

            GroupManager groupManager = GroupManager.getInstance();
            while (resultSet.next()) {
                String targetId = resultSet.getString("targetId");
                String targetType = resultSet.getString("targetType");
                String msgCount = resultSet.getString("msgCount");
                String groupName = "";
                String groupIconUrl = "";
                String groupType = "0";
                Group group = null;
                Map<String, String> groupInfo = new HashMap<>();

                if(targetType.equals("2")){  //群组
                    // Any exception while loading a group drops that row silently and moves on to
                    // the next one.
                    try {
                        group = groupManager.getGroup(targetId);
                        if(group != null) {
                            // The group's description is used as the display name.
                            groupName = group.getDescription();
                            group.getAll();
                            PersistableMap<String, String> groupProp = group.getProperties();
                            if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
                                groupIconUrl = (String) groupProp.get("groupIconUrl");
                            }
                            if (groupProp != null && groupProp.containsKey("groupType")) {
                                groupType = (String) groupProp.get("groupType");
                            }
                            // Rows with secretGroupType "1" are skipped, but they were already
                            // counted in totalCount, so a page can hold fewer than pageSize
                            // entries.
                            String secretGroupType = "0";
                            if (groupProp != null && groupProp.containsKey("secretGroupType")) {
                                secretGroupType = (String) groupProp.get("secretGroupType");
                            }
                            if("1".equals(secretGroupType)){
                                continue;
                            }
                            groupInfo.put("groupId", targetId);
                            groupInfo.put("groupName", groupName);
                            groupInfo.put("groupIconUrl", groupIconUrl);
                            groupInfo.put("msgCount", msgCount);
                            groupInfo.put("groupType", groupType);
                            groupInfo.put("secretGroupType", secretGroupType);
                            groups.add(groupInfo);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, and the groups gathered so far are still
            // returned.
            logger.error("查询会话发生异常:" + e.getMessage());
        } finally {
            // This closes the last result set and statement along with the connection.
            DbConnectionManager.closeConnection(resultSet, preparedStatement, connection);
        }

        result.put("pageNumber", pageNumber);
        result.put("pageSize", pageSize);
        result.put("allGroups", groups);
        result.put("totalCount", totalCount);
        return result;
    }

}
