/*
 * Builds and runs a paged query over one user's recent group conversations, joined to the group
 * records and a live member count, and returns one page plus a total. The WHERE clause grows with
 * optional filters chosen by a name search and a type code. The same conditions feed both a count
 * query and a page query written for the current database dialect. Both statements are bound with
 * parameters in the same order and run one after the other on a single connection. The page rows
 * are then copied into string maps under the result's conversations key.
 */
package com.zalmevel.group.util;

import com.zalmevel.util.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.database.DbConnectionManager.DatabaseType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据userId查询系统的所有群组
 */
public class GetAllGroupUtils
{
    private static final Logger Log = LoggerFactory.getLogger(GetAllGroupUtils.class);

    /**
     * Returns a map that always carries conversations, pageSize, pageNumber and id; totalCount is
     * present only when the count query returned a row. Only group conversations (targetType 1)
     * are counted or listed, and only for groups whose secretGroupType is not '1' and that have at
     * least three non-deleted members. Any exception is logged rather than thrown, leaving
     * conversations empty or partly filled.
     */
    public static Map<String, Object> searchMessage4GroupChat(int pageSize, int pageNumber, String userId,
        String searchGroupName,
        String serachType) {
        Map<String, Object> result = new HashMap<>();
        // The correlated subquery counts the ofgroupuser rows for the same group whose isdel is
        // null or not '1'. The resulting groupMemberSize alias is what the outer filters and the
        // ordering use.
        String sqlBack =  " a.targetType,a.lasttime,b.groupIconUrl,b.description,b.groupname,b.secretGroupType as secretGroupType,"
            + "(select count(1) from ofgroupuser where ofgroupuser.groupName = b.groupName and (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') ) as groupMemberSize ";
        String sqlFrom = " social_IMRecentConver a left join ofgroup b on a.targetId = b.groupname ";
        String sqlWhere = " a.userid = ? and a.targetType = 1 and ( b.secretGroupType is null or b.secretGroupType <> '1' )";

        if (searchGroupName != null && !searchGroupName.isEmpty()) {
            // This placeholder comes right after the userId one, so both binding blocks below must
            // add the %name% pattern second, and only under this same condition. The match runs on
            // description, which the rows later return as groupName.
            sqlWhere += " and b.description like ? ";
        }
        //我所在的群
        if ("3".equals(serachType)) {
            // Codes 3 to 6 exclude groups flagged deleted and test the caller's live membership in
            // ofGroupUser. Codes 4 and 5 add a second placeholder for createUser, so they bind the
            // caller string twice. A null code, or one outside 3 to 7, adds no filter beyond the
            // base clause.
            sqlWhere += " and (b.deleteGroup is null or b.deleteGroup <> 'true') and EXISTS (select 1 from ofGroupUser where groupName = b.groupName and username = ? and (isdel is null or isdel <> 1) ) ";
        }
        //我创建的群
        else if ("4".equals(serachType)) {
            sqlWhere += " and (b.deleteGroup is null or b.deleteGroup <> 'true') and b.createUser = ? and EXISTS (select 1 from ofGroupUser where groupName = b.groupName and username = ? and (isdel is null or isdel <> 1) ) ";
        }
        //我参与的群
        else if ("5".equals(serachType)) {
            sqlWhere += " and (b.deleteGroup is null or b.deleteGroup <> 'true') and (b.createUser is null or b.createUser <> ?) and EXISTS (select 1 from ofGroupUser where groupName = b.groupName and username = ? and (isdel is null or isdel <> 1)) ";
        }
        //未加入的群
        else if ("6".equals(serachType)) {
            sqlWhere += " and (b.deleteGroup is null or b.deleteGroup <> 'true') and NOT EXISTS (select 1 from ofGroupUser where groupName = b.groupName and username = ? and (isdel is null or isdel <> 1) ) ";
        }
        //回收站
        else if ("7".equals(serachType)) {
            // The recycle-bin code adds no placeholder, so only userId and the optional name
            // pattern are bound for it.
            sqlWhere += " and b.deleteGroup = 'true' ";
        }

        List<Map<String, String>> conversations = new ArrayList<>();

        // Orders by ascending member count, then by newest conversation first. The SQL Server
        // branch repeats this order inside ROW_NUMBER instead of using this clause.
        String sqlOrderBy = " order by groupMemberSize, a.lasttime desc ";
        String sql = "";
        // Wraps the select in a derived table so the groupMemberSize alias can be filtered. The
        // count therefore covers only rows with three or more members.
        String sqlCount = " select count(1) as totalCount from ( SELECT" + sqlBack + " from " + sqlFrom + " where "
            + sqlWhere + ") as a where groupMemberSize >= 3";

        // Every page query applies the same member-size filter as the count, so pages hold only
        // rows the count includes.
        if (DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
            sql =
                "select ROW_NUMBER() OVER(ORDER BY t2.groupMemberSize,t2.lasttime DESC) as rn, t2.* from ( select t1.* from ( SELECT "
                    + sqlBack + " from" + sqlFrom + " where" + sqlWhere + " ) as t1 where groupMemberSize >=3 ) AS t2";
        }
        else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DatabaseType.dm
                .equals(DbConnectionManager.getDatabaseType())
            || DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType()) || DatabaseType.st
            .equals(DbConnectionManager.getDatabaseType())
            || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
            || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)
            || DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())
            || DatabaseType.ob.equals(DbConnectionManager.getDatabaseType())) {
            // Any unlisted type gets no branch here and keeps sql empty, which leaves sqlByPage
            // empty too.
            sql = "select * from ( select " + sqlBack + " from" + sqlFrom + " where" + sqlWhere
                + " ) a where groupMemberSize >= 3" + sqlOrderBy;
        }

        String sqlByPage = "";
        // Page bounds are 1-based. For pageNumber 2 and pageSize 10, the row-number branches keep
        // rn 11 to 20, MySQL gets LIMIT 10,10 and PostgreSQL gets LIMIT 10 offset 10. These
        // numbers are concatenated into the SQL text, not bound as parameters.
        if (DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
            sqlByPage = "SELECT * FROM (" + sql + ") AS pageTable WHERE rn BETWEEN "
                + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
        }
        else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager
            .getDatabaseType().equals(DatabaseType.dm) || DbConnectionManager.getDatabaseType()
            .equals(DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc) || DbConnectionManager
                .getDatabaseType().equals(DatabaseType.ob) || DbConnectionManager.getDatabaseType()
            .equals(DatabaseType.gs)) {
            // rownum is taken over the already ordered inner query, so the numbering follows
            // sqlOrderBy.
            sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN "
                + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
        }
        else if (DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
            sqlByPage = sql + " LIMIT " + ((pageNumber - 1) * pageSize) + "," + pageSize;
        }
        else if (DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
            sqlByPage = sql + " LIMIT " + pageSize + " offset " + ((pageNumber - 1) * pageSize);
        }

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlCount);
            // i tracks the next placeholder index. The order of the setString calls must match the
            // order in which the placeholders were appended to sqlWhere above.
            int i = 0;
            pstmt.setString(++i, userId);
            if (searchGroupName != null && !searchGroupName.isEmpty()) {
                pstmt.setString(++i, "%" + searchGroupName + "%");
            }
            if ("3".equals(serachType)) {
                // The membership and creator columns are compared with the lowercased userId + '|'
                // + ServerInfo.SYSTEM_UDID, not with the bare userId bound first.
                pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
            }
            else if ("4".equals(serachType)) {
                pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
                pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
            }
            else if ("5".equals(serachType)) {
                pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
                pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
            }
            else if ("6".equals(serachType)) {
                pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
            }
            rs = pstmt.executeQuery();
            // The count query yields a single row; this loop only copies its totalCount.
            while (rs.next()) {
                result.put("totalCount", rs.getInt("totalCount"));
            }
            // Closes the count statement and its result set but keeps the connection open for the
            // page query. The finally block closes the second statement and the connection.
            DbConnectionManager.closeStatement(rs, pstmt);
            pstmt = con.prepareStatement(sqlByPage);
            // Binds the page query in exactly the same sequence as the count, because both embed
            // the same sqlWhere.
            int j = 0;
            pstmt.setString(++j, userId);
            if (searchGroupName != null && !searchGroupName.isEmpty()) {
                pstmt.setString(++j, "%" + searchGroupName + "%");
            }
            if ("3".equals(serachType)) {
                pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
            }
            else if ("4".equals(serachType)) {
                pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
                pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
            }
            else if ("5".equals(serachType)) {
                pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
                pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
            }
            else if ("6".equals(serachType)) {
                pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Map<String, String> conversation = new HashMap<>();
                conversation.put("targetType", rs.getString("targetType"));
                conversation.put("groupIconUrl", rs.getString("groupIconUrl"));
                // The group's description is exposed under groupName, and its groupname column
                // under groupId.
                conversation.put("groupName", rs.getString("description"));
                conversation.put("groupId", rs.getString("groupName"));
                conversation.put("groupMemberSize", rs.getString("groupMemberSize"));
                String secretGroupType = rs.getString("secretGroupType");
                // A null or empty secretGroupType is reported as '0'.
                if (secretGroupType == null || secretGroupType.isEmpty()) {
                    secretGroupType = "0";
                }
                conversation.put("secretGroupType", secretGroupType);
                conversations.add(conversation);
            }
        }
        catch (Exception e) {
            Log.error("searchMessage4GroupChat ,error :{} ,{},sql:{},sqlByPage:{} ", e.getMessage(), e, sqlCount,
                sqlByPage);
        }
        finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        // These keys are set even after a failure, so callers always get a list, possibly an empty
        // one.
        result.put("conversations", conversations);
        result.put("pageSize", pageSize);
        result.put("pageNumber", pageNumber);

        result.put("id", userId);

        return result;
    }
}
