/*
 * Searches groups in the ofGroup table by optional filters and returns one page of them along with
 * the total match count. getSearchGroupSQLs builds a shared select and WHERE clause, appending a ?
 * placeholder for each filter that is set, and returns a count query and a row query built from
 * them. searchGroupMessage runs the count query, then wraps the row query in paging syntax for the
 * configured database type. It binds the same parameters in the same order on both statements over
 * a single connection, then copies rows into string maps keyed for the caller, with empty-string
 * or "0" defaults for missing columns.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchGroupDataBaseUtil {
    private static final Logger Log = LoggerFactory.getLogger(SearchGroupDataBaseUtil.class);


    /**
     * 根据条件查询群组
     */
    public Map<String, Object> searchGroupMessage(String username, String queryGroupName, String groupType, Integer pageSize, Integer pageNumber, String groupAdmin, Long createTimeStart, Long createTimeEnd, String createUser, String tagValue, boolean needSearchGroupMemberName, List<String> group_members, String groupPropType, String groupId, String isTop) {

        // Holds totalCount, allGroups, pageNumber and pageSize on success; if a SQLException
        // occurs partway, whatever was put so far is returned, possibly an empty map.
        Map<String, Object> result = new HashMap<>();

        // Index 0 is the count query and index 1 the unpaged row query; both carry the same
        // placeholders, so the bindings below apply to either.
        String[] sqlS = getSearchGroupSQLs(username, queryGroupName, groupType, groupAdmin, createTimeStart, createTimeEnd, createUser, tagValue, needSearchGroupMemberName, group_members, groupPropType, groupId, isTop);

        String totalCountSql = sqlS[0];
        Log.info("searchGroupMessage totalCountSql:{}", totalCountSql);
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(totalCountSql);

            // Parameters are 1-based; i is advanced before each set call so it always names the
            // next placeholder. These checks and their order must match the order in which
            // getSearchGroupSQLs appends placeholders, or values land on the wrong ? or parameters
            // stay unbound.
            int i = 0;
            if (groupId != null && !groupId.isEmpty()) {
                i+=1;
                pstmt.setString(i, groupId);
            }
            if (queryGroupName != null && !queryGroupName.isEmpty()) {
                // Member-name search binds three values: two LIKE patterns, then one exact tag
                // value bound without wildcards. For example "dev" binds "%dev%", "%dev%", "dev".
                if (needSearchGroupMemberName) {
                    i+=1;
                    pstmt.setString(i, "%"+queryGroupName+"%");
                    i+=1;
                    pstmt.setString(i, "%"+queryGroupName+"%");
                    i+=1;
                    pstmt.setString(i, queryGroupName);
                } else {
                    i+=1;
                    pstmt.setString(i, "%"+queryGroupName+"%");
                }
            }
            if (groupAdmin != null && !groupAdmin.isEmpty()) {
                i+=1;
                pstmt.setString(i, groupAdmin);
            }
            if (createUser != null && !createUser.isEmpty()) {
                i+=1;
                pstmt.setString(i, createUser);
            }
            // Zero or negative times count as unset, the same test the SQL builder uses, so no
            // placeholder is bound for them.
            if (createTimeStart != null && createTimeStart > 0) {
                i+=1;
                pstmt.setLong(i, createTimeStart);
            }
            if (createTimeEnd != null && createTimeEnd > 0) {
                i+=1;
                pstmt.setLong(i, createTimeEnd);
            }
            if (tagValue != null && !tagValue.isEmpty()) {
                i+=1;
                pstmt.setString(i, tagValue);
            }
            // One int for the required member count, then one string per listed member, in list
            // order.
            if (group_members != null && group_members.size() > 0) {
                i+=1;
                pstmt.setInt(i, group_members.size());
                for (String uName : group_members) {
                    i+=1;
                    pstmt.setString(i, uName);
                }
            }
            if (groupPropType != null && !groupPropType.isEmpty()) {
                i+=1;
                pstmt.setString(i, groupPropType);
            }
            if (isTop != null && !isTop.isEmpty()) {
                i+=1;
                pstmt.setString(i, isTop);
            }
            rs = pstmt.executeQuery();
            // The count query yields a single row; the loop just reads it.
            while (rs.next()) {
                result.put("totalCount", rs.getInt("totalCount"));
            }
            // The first result set and statement are closed here so rs and pstmt can be reused;
            // the connection stays open for the page query.
            DbConnectionManager.closeStatement(rs, pstmt);

            String sql = sqlS[1];

            // Stays empty when the database type matches none of the branches below.
            String sqlByPage = "";
            //分页处理
            if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                // Row numbers are 1-based: pageNumber 3 with pageSize 10 selects rn 21 through 30.
                // pageNumber and pageSize are unboxed here, so they must not be null.
                sqlByPage = "select * FROM( " +
                        "SELECT ROW_NUMBER () OVER (ORDER BY createTime DESC) AS rn,* " +
                        "FROM (" + sql + ") AS pageTable " +
                        ") AS pageTableRn " +
                        "WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
            } else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) ||
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) ||
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) ||
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                // The order by sits inside the innermost subquery so rownum is assigned after
                // sorting; numbering before sorting would page over an arbitrary row order. Bounds
                // are 1-based as above.
                sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + " order by createTime DESC )pageTable) WHERE rn BETWEEN " +
                        ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
            } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) { //mysql
                // MySQL's LIMIT offset,count form: pageNumber 3 and pageSize 10 give LIMIT 20,10.
                sqlByPage = sql + " order by createTime DESC " + " LIMIT " + (pageNumber - 1) * pageSize + "," + pageSize;
            } else if (DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) { //pg
                // The same page in LIMIT count offset start form: pageNumber 3 and pageSize 10
                // give LIMIT 10 offset 20.
                sqlByPage = sql + " order by createTime DESC " + " LIMIT " + pageSize + " offset " + (pageNumber - 1) * pageSize;
            }
            Log.info("searchGroupMessage sqlByPage:{}", sqlByPage);
            pstmt = con.prepareStatement(sqlByPage);
            // Paging adds only literal numbers, no placeholders, so the filter values are bound
            // again exactly as for the count query.
            int j = 0;
            if (groupId != null && !groupId.isEmpty()) {
                j+=1;
                pstmt.setString(j, groupId);
            }
            if (queryGroupName != null && !queryGroupName.isEmpty()) {
                if (needSearchGroupMemberName) {
                    j+=1;
                    pstmt.setString(j, "%"+queryGroupName+"%");
                    j+=1;
                    pstmt.setString(j, "%"+queryGroupName+"%");
                    j+=1;
                    pstmt.setString(j, queryGroupName);
                } else {
                    j+=1;
                    pstmt.setString(j, "%"+queryGroupName+"%");
                }
            }
            if (groupAdmin != null && !groupAdmin.isEmpty()) {
                j+=1;
                pstmt.setString(j, groupAdmin);
            }
            if (createUser != null && !createUser.isEmpty()) {
                j+=1;
                pstmt.setString(j, createUser);
            }
            if (createTimeStart != null && createTimeStart > 0) {
                j+=1;
                pstmt.setLong(j, createTimeStart);
            }
            if (createTimeEnd != null && createTimeEnd > 0) {
                j+=1;
                pstmt.setLong(j, createTimeEnd);
            }
            if (tagValue != null && !tagValue.isEmpty()) {
                j+=1;
                pstmt.setString(j, tagValue);
            }
            if (group_members != null && group_members.size() > 0) {
                j+=1;
                pstmt.setInt(j, group_members.size());
                for (String uName : group_members) {
                    j+=1;
                    pstmt.setString(j, uName);
                }
            }
            if (groupPropType != null && !groupPropType.isEmpty()) {
                j+=1;
                pstmt.setString(j, groupPropType);
            }
            if (isTop != null && !isTop.isEmpty()) {
                j+=1;
                pstmt.setString(j, isTop);
            }

            List<Map<String, String>> groups = new ArrayList<>();

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Map<String, String> group = new HashMap<>();
                // Output keys differ from column names: the description column is exposed as
                // groupName and the groupName column as groupId.
                group.put("groupName", StringUtils.defaultIfEmpty(rs.getString("description"), ""));
                group.put("groupId", StringUtils.defaultIfEmpty(rs.getString("groupName"), ""));
                group.put("groupMemberSize", StringUtils.defaultIfEmpty(rs.getString("groupUserCount"), ""));
                // msgContent and lasttime are always empty strings in this result.
                group.put("msgContent", "");
                group.put("lasttime", "");
                group.put("groupIconUrl", StringUtils.defaultIfEmpty(rs.getString("groupIcon"), ""));
                group.put("createUser", StringUtils.defaultIfEmpty(rs.getString("createUser"), ""));
                group.put("createtime", StringUtils.defaultIfEmpty(rs.getString("createtime"), ""));
                // Null or empty groupType and isTop default to "0", matching the builder's
                // treatment of "0" as also covering NULL.
                group.put("groupType", StringUtils.defaultIfEmpty(rs.getString("groupType"), "0"));
                group.put("isTop", StringUtils.defaultIfEmpty(rs.getString("isTop"), "0"));
                groups.add(group);
            }
            result.put("allGroups", groups);
            // Echoes the requested paging values rather than anything computed from the rows.
            result.put("pageNumber", pageNumber);
            result.put("pageSize", pageSize);
        } catch (SQLException e) {
            // Only SQLException is caught; the error is logged with the filters and the method
            // still returns the partly filled map.
            Log.error("searchGroupMessage ,error:{},username:{},queryGroupName:{}, groupType:{}, groupAdmin:{}, createTimeStart:{}," +
                            "createTimeEnd:{}, createUser:{}, tagValue:{}, needSearchGroupMemberName:{}, group_members:{}, groupPropType:{}",
                    e.getMessage(), username, queryGroupName, groupType, groupAdmin, createTimeStart, createTimeEnd, createUser,
                    tagValue, needSearchGroupMemberName, group_members, groupPropType);
        } finally {
            // Closes the page query's result set and statement and releases the connection, on
            // success or failure.
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        // Logs the whole result as JSON, including every group row of the page.
        Log.info("searchGroupMessage ,result:{},username:{},queryGroupName:{}, groupType:{}, groupAdmin:{}, createTimeStart:{}," +
                        "createTimeEnd:{}, createUser:{}, tagValue:{}, needSearchGroupMemberName:{}, group_members:{}, groupPropType:{}",
                JSON.toJSONString(result), username, queryGroupName, groupType, groupAdmin, createTimeStart, createTimeEnd, createUser,
                tagValue, needSearchGroupMemberName, group_members, groupPropType);
        return result;
    }

    /**
     * Builds the count and row SQL from whichever filters are set, each adding one or more ?
     * placeholders in a fixed order that searchGroupMessage mirrors when binding. Returns
     * {countSql, rowSql}; the row query has no ORDER BY, which the caller's paging adds.
     */
    public String[] getSearchGroupSQLs(String username, String queryGroupName, String groupType, String groupAdmin, Long createTimeStart, Long createTimeEnd, String createUser, String tagValue, boolean needSearchGroupMemberName, List<String> group_members, String groupPropType, String groupId, String isTop) {
        //所有群组
        String sqlBack = "SELECT g.createTime,g.groupName,description,g.groupType as groupType," +
                "g.createUser as createUser,g.groupIconUrl AS groupIcon,g.isTop AS isTop,(SELECT COUNT(1) AS userCount FROM ofGroupUser " +
                "WHERE groupName = g.groupName and (ofGroupUser.isdel is null or ofGroupUser.isdel <> '1')) AS groupUserCount ";
        String sqlFrom = " ofGroup g " + " ";
        // Each filter below appends a clause starting with " and ", so the base condition set
        // first must never be left empty.
        String sqlWhere = "";
        //description不能为null或''
        //过滤掉deleteGroup为true的群和秘密群
        if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) ||
                DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) ||
                DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) ||
                DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||
                DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||
                DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
            // Only a null check on description here; in Oracle an empty string is stored as NULL,
            // so this already excludes empty descriptions in that database.
            sqlWhere += " g.description is not null and (g.deleteGroup <> 'true' or g.deleteGroup is null)" +
                    " and (g.secretGroupType <> '1' or g.secretGroupType is null) ";
        } else {
            // Databases such as MySQL, PostgreSQL and SQL Server keep '' distinct from NULL, so
            // both are excluded explicitly.
            sqlWhere += " (g.description is not null and g.description <> '') and (g.deleteGroup <> 'true' or g.deleteGroup is null)" +
                    " and (g.secretGroupType <> '1' or g.secretGroupType is null) ";
        }
        //按id查询
        if (groupId != null && !groupId.isEmpty()) {
            // The group's id is held in the groupName column, so groupId is matched against it.
            sqlWhere += " and g.groupName = ?  ";
        }
        //搜索条件（群名称、成员名称、标签）
        if (queryGroupName != null && !queryGroupName.isEmpty()) {
            // The three-placeholder form is used only when a username is also given; otherwise
            // only the description LIKE is added.
            if(needSearchGroupMemberName && username != null && !username.isEmpty()) {
                sqlWhere += " and (g.description like ?  " +
                        "or EXISTS (select 1 from ofgroupuser left join ofuser on ofuser.username = ofgroupuser.username where ofgroupuser.groupname = g.groupName and ofuser.name like ? ) " +
                        " or EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and tagValue = ? ) ) ";
            } else {
                sqlWhere += " and g.description like ? ";
            }
        }
        //群主
        if (groupAdmin != null && !groupAdmin.isEmpty()) {
            // Matches groups in which the given user has an ofGroupUser row with administrator =
            // 1.
            sqlWhere += " and EXISTS (select 1 from ofGroupUser where groupName = g.groupName and administrator = 1 and username = ?) ";
        }
        //创建人
        if (createUser != null && !createUser.isEmpty()) {
            sqlWhere += " and g.createUser = ?  ";
        }
        //创建时间
        if ((createTimeStart != null && createTimeStart > 0) || (createTimeEnd != null && createTimeEnd > 0)) {
            // Either bound may be given alone; each one set adds its own inclusive comparison on
            // createTime.
            if (createTimeStart != null && createTimeStart > 0) {
                sqlWhere += " and g.createTime >= ? ";
            }
            if (createTimeEnd != null && createTimeEnd > 0) {
                sqlWhere += " and g.createTime <= ? ";
            }
        }
        //标签
        if (tagValue != null && !tagValue.isEmpty() && username != null && !username.isEmpty()) {
            // Added only when both tagValue and username are set.
            sqlWhere += " and EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and tagValue = ?) ";
        }
        //群成员
        if (group_members != null && group_members.size() > 0) {
            //成员总数
            sqlWhere += " and (select count(1) as userCount from ofGroupUser where groupName = g.groupName and (ofGroupUser.isdel is null or ofGroupUser.isdel <> '1') ) =  ? ";
            //每个成员都必须在群中
            for (String uName : group_members) {
                // The count clause requires the active member total (isdel null or not '1') to
                // equal the list size, and each pass adds one EXISTS per listed user. For
                // ["a","b"], a group qualifies only with exactly two active members and an
                // ofGroupUser row for each of a and b.
                sqlWhere += " and EXISTS (select 1 from ofGroupUser where groupName = g.groupName and username = ? )";
            }
        }
        //群类型
        if (groupPropType != null && !groupPropType.isEmpty()) {
            // Type "0" also matches a NULL groupType, so groups stored without a type count as
            // type 0; any other value must match exactly.
            if(!"0".equals(groupPropType)){
                sqlWhere += " and g.groupType = ? ";
            } else {
                sqlWhere += " and (g.groupType = ? OR g.groupType is NULL) ";
            }
        }
        //置顶
        if (isTop != null && !isTop.isEmpty()) {
            // Same rule for isTop: "0" also takes rows where isTop is NULL.
            if(!"0".equals(isTop)){
                sqlWhere += " and g.isTop = ? ";
            } else {
                sqlWhere += " and (g.isTop = ? OR g.isTop is NULL) ";
            }

        }
        // The count wraps the full select as a derived table named pageCount, so it counts exactly
        // the rows the page query filters.
        String totalSql = " select count(1) AS totalCount from ( " + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + ") pageCount ";
        String sql = sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere;
        return new String[]{totalSql, sql};
    }


    /**
     * Returns the part of username before the first "|", e.g. "u1|res" gives "u1"; without "|" the
     * input comes back unchanged. A null username throws NullPointerException.
     */
    private String getUserIDByUsername(String username) {
        if (username.contains("|")) {
            int index = username.indexOf("|");
            return username.substring(0, index);
        }
        return username;
    }

}
