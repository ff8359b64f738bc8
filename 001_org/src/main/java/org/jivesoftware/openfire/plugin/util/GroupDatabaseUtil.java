/*
 * Runs SQL against the group tables (ofGroup, ofGroupUser, ofGroupProp, ofgrouptag, the
 * conversation tables and mobile_rongGroupNotice) and updates Redis conversation keys for group
 * features. These cover paged group search, group notices, a user's group list, set arithmetic
 * over Redis sorted sets and cleanup when users leave a group. The search methods first build a
 * dialect-specific SQL string and then wrap it in a paging clause chosen by
 * DbConnectionManager.getDatabaseType(). When a count query is needed it runs first, and the page
 * query reuses the same connection. Each JDBC method takes a connection from DbConnectionManager
 * and closes it in finally; most log exceptions and return whatever they had collected so far.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.bean.GroupMessage;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-instance state, only a static logger and SQL text, so a fresh instance, as main
 * creates, behaves like any other.
 */
public class GroupDatabaseUtil {

    private static final Logger Log = LoggerFactory.getLogger(GroupDatabaseUtil.class);

    /**
     * Rows come back newest first by operate_date, so callers get the latest notice at index 0.
     */
    private static final String SELECT_MOBILE_RONGGROUPNOTICE = "select * from mobile_rongGroupNotice where targetid=? order by operate_date desc";
    /**
     * The id column is left out because the database generates it; saveGroupNotice reads it back
     * through the generated keys.
     */
    private static final String INSERT_MOBILE_RONGGROUPNOTICE = "insert into mobile_rongGroupNotice (targetid,content,sendid,operate_date)  values (?,?,?,?)";


    /**
     * Joins each group to its membership rows and skips memberships whose isdel is '1'; both
     * filters use LIKE, so the caller wraps each argument in % on both sides.
     */
    private static String SEARCH_MY_GROUP = "SELECT a.description AS groupName FROM ofGroup a,ofGroupUser b WHERE a.groupName = b.groupName AND (b.isdel is null or b.isdel <> '1') AND a.description LIKE ? AND b.username LIKE ? ORDER BY a.description";
    /**
     * Returns group descriptions, not group ids, and adds one entry per matching membership row,
     * so a group with two members whose usernames both contain groupMembers appears twice. A null
     * groupName or groupMembers is concatenated as the text null, so it only matches values that
     * contain that word.
     */
    public static List<String> searchMyGroup(String pageNumber, String pageSize, String groupName, String groupMembers) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        List<String> listGroupName = new ArrayList<String>();
        try{
            connection = DbConnectionManager.getConnection();
            preparedStatement = connection.prepareStatement(SEARCH_MY_GROUP);
            preparedStatement.setString(1, "%" + groupName + "%");
            preparedStatement.setString(2, "%" + groupMembers + "%");
            resultSet = preparedStatement.executeQuery();
            while(resultSet.next()){
                listGroupName.add(resultSet.getString("groupName"));
            }
        }catch(Exception exception){
            return listGroupName;
        }finally{
            DbConnectionManager.closeConnection(resultSet, preparedStatement, connection);
        }
        return listGroupName;
    }

    /**
     * Builds one map per notice row with the keys id, targetid, sendid, content and operate_date,
     * all read as strings. On an error the failure is logged and the rows read so far are
     * returned.
     */
    public List<Map<String, Object>> getGroupNoticeList(String groupId) {
        List<Map<String, Object>> list = new ArrayList<>();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(SELECT_MOBILE_RONGGROUPNOTICE);
            pstmt.setString(1,groupId);
            rs = pstmt.executeQuery();
            while (rs.next()){
                Map<String,Object> map = new HashMap<>();
                map.put("id",rs.getString("id"));
                map.put("targetid",rs.getString("targetid"));
                map.put("sendid",rs.getString("sendid"));
                map.put("content",rs.getString("content"));
                map.put("operate_date",rs.getString("operate_date"));
                list.add(map);
            }
        } catch (Exception e) {
            Log.error("getGroupNoticeList,groupid={},err={}",groupId,e.getMessage());
        }finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return list;
    }

    /**
     * Inserts one notice and returns its database-generated id. It returns 0 when the insert fails
     * or the driver reports no generated key.
     */
    public long saveGroupNotice(String groupId,String content,String sendId,String date) {
        long result = 0;
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = DbConnectionManager.getConnection();
            // Names the column the driver must return as the generated key, which is what makes
            // getGeneratedKeys below produce the new id.
            String[] keysName = {"id"};
            pstmt = con.prepareStatement(INSERT_MOBILE_RONGGROUPNOTICE,keysName);
            pstmt.setString(1, groupId);
            pstmt.setString(2,content);
            pstmt.setString(3,sendId);
            pstmt.setString(4,date);
            pstmt.execute();

            ResultSet generatedKeys = pstmt.getGeneratedKeys();
            // A single-row insert yields at most one key; the loop keeps the last one it sees.
            while (generatedKeys.next()){
                result = generatedKeys.getLong(1);
            }
        } catch (Exception e) {
            Log.error("saveGroupNotice,sendId:{},err:{}",sendId,e.getMessage());
        }finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
        return result;
    }

    /**
     * Builds a one-entry user map flagged true and calls seeHistoryMsg with a count of 10 on a new
     * instance.
     */
    public static void main(String[] args) {
    	Map<String, Boolean> s = new HashMap<String, Boolean>();
    	s.put("2838|1-MdVCKbQDu-5g-vspXvLQ", true);
    	GroupDatabaseUtil gdu = new GroupDatabaseUtil();
    	gdu.seeHistoryMsg("8d460dc6-82e3-47c3-aeb2-1bfaf2736aef", s, 10, "2838|1-MdVCKbQDu-5g-vspXvLQ", "2838|1-MdVCKbQDu-5g-vspXvLQ");
	}

    /**
     * Drops the Redis key made of "seeGroupHistoryMsg:" plus the group id. Nothing happens when
     * RedisPoolMgr.getInstance() returns null.
     */
    public void delRedisKeyForSeeKeyMsg(String groupId) {
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        if (redisPoolMgr != null) {
            redisPoolMgr.del("seeGroupHistoryMsg:" + groupId);
        }
    }

    /**
     * Gets the base query from getSQLForSearchGroupUsers, wraps it in the paging form of the
     * current database, then binds parameters in the order that method emitted its placeholders.
     * For example, with pageNumber 2 and pageSize 10, SQL Server and the Oracle family filter rn
     * BETWEEN 11 AND 20, MySQL appends LIMIT 10,10 and PostgreSQL appends LIMIT 10 offset 10. For
     * any other database type sqlByPage stays empty.
     */
    public Map<String,Object> searchGroupUser(String username,List<String> groupUsers,int pageSize,int pageNumber){
        Map<String,Object> result = new HashMap<>();
        String sql = getSQLForSearchGroupUsers(username,groupUsers);

        String sqlByPage = "";
        // Relies on the rn column that the SQL Server form of the base query computes with
        // ROW_NUMBER, so both methods must keep the same database test.
        if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
            sqlByPage = " SELECT * FROM (" + sql + ") AS pageTable WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
        }else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
            sqlByPage = " SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
        }else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
            sqlByPage = sql + " LIMIT " + (pageNumber-1) * pageSize + "," + pageSize;
        }else if(DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
            sqlByPage = sql + " LIMIT " + pageSize + " offset "+ (pageNumber-1) * pageSize;
        }
        Connection con=null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlByPage);
            // The bind order must mirror getSQLForSearchGroupUsers: the username comes first when
            // present, then the member count, then one slot per listed member.
            int index = 0;
            if(username!=null&&!username.isEmpty()) {
                index ++;
                pstmt.setString(index, username);
            }
            if(groupUsers!=null&&groupUsers.size()>0) {
                index ++;
                // Binds the list size into the member-count test, and each following EXISTS
                // requires one listed user. Together they select groups whose membership equals
                // the list. A list holding the same user twice needs a two-member group that
                // contains that user, with any second member.
                pstmt.setInt(index, groupUsers.size());
                for (String uName:groupUsers) {
                    index ++;
                    pstmt.setString(index, uName);
                }
            }
            rs = pstmt.executeQuery();
            List<Map<String, String>> groups = new ArrayList<>();
            while (rs.next()) {
                Map<String, String> group = new HashMap<>();
                // The SQL aliases are remapped here: the description column becomes groupName and
                // the internal groupName becomes groupId in the returned map.
                group.put("groupName", rs.getString("description"));
                group.put("groupId", rs.getString("groupName"));
                group.put("groupMemberSize", rs.getString("groupUserCount"));
                group.put("msgContent", rs.getString("msgcontent"));
                group.put("lasttime", rs.getString("lasttime"));
                group.put("groupIconUrl", rs.getString("groupIcon"));
                // A null or empty groupType or secretGroupType becomes "0", so callers always
                // receive a value for these two keys.
                group.put("groupType", StringUtils.defaultIfEmpty(rs.getString("groupType"),"0"));
                group.put("secretGroupType", StringUtils.defaultIfEmpty(rs.getString("secretGroupType"),"0"));
                groups.add(group);
            }
            result.put("allGroups",groups);
            result.put("pageNumber",pageNumber);
            result.put("pageSize",pageSize);
            result.put("totalCount",pageSize);
        }catch (Exception e){
            Log.error("searchGroupUser,error:{}",e.getMessage());
        }finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);

        }
        return  result;
    }

    /**
     * Returns the unpaged query text. The SQL Server form adds a ROW_NUMBER rn column and leaves
     * out ORDER BY, because the window clause carries the ordering. The other listed databases
     * append ORDER BY b.lasttime desc. For any database type not listed, the method returns an
     * empty string.
     */
    private String getSQLForSearchGroupUsers( String username, List<String> groupUsers) {

        String sql = ""; //查询数据
        // Counts members with a correlated subquery and reads groupType from the ofgroupProp row
        // named 'groupType', so each result row is one membership row of the matched group.
        String sqlBack = " a.groupName as groupName,g.description,b.msgcontent as msgcontent,b.lasttime as lasttime,g.secretGroupType as secretGroupType,(select count(1) as userCount from ofGroupUser where groupName = g.groupName) as groupUserCount,(select propValue from ofgroupProp where groupName = g.groupName and name = 'groupType') as groupType ,g.groupIconUrl as groupIcon";
        // The left join keeps groups that have no group conversation row (targettype 1);
        // msgcontent and lasttime are then null.
        String sqlFrom = " ofGroup g join ofGroupUser a on g.groupName = a.groupName left join social_IMConversation b on a.groupName = b.targetid and b.targettype = 1 ";
        // In Oracle an empty string is NULL, so description <> '' would never be true. The
        // Oracle-family branch therefore keeps only the IS NOT NULL test.
        String sqlWhere = " g.description is not null and g.description <> '' ";
        if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
            sqlWhere = " g.description is not null ";
        }
        String sqlOrder = " order by b.lasttime desc ";

        if(username!=null&&!username.isEmpty()) {
            // The username filter also skips memberships marked deleted with isdel '1'.
            sqlWhere +=" and a.username = ? AND (a.isdel is null or a.isdel <> '1')";
        }
        if(groupUsers!=null&&groupUsers.size()>0) {
            // This count subquery does not look at isdel, so memberships marked deleted still
            // count toward the size that searchGroupUser binds here.
            sqlWhere += " and (select count(1) as userCount from ofGroupUser where groupName = g.groupName ) =  ? ";
            for (String uName:groupUsers) {
                // One EXISTS clause is added per listed user, in list order, matching the
                // placeholders that searchGroupUser binds after the count.
                sqlWhere += " and EXISTS (select 1 from ofGroupUser where groupName = g.groupName and username = ? )";
            }
        }

        if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
            sql = "select ROW_NUMBER() OVER(ORDER BY b.lasttime DESC) AS rn,"+sqlBack+" from"+sqlFrom+" where"+sqlWhere;
        }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.postgresql)) {
            sql = "select "+sqlBack+" from"+sqlFrom+" where"+sqlWhere + sqlOrder;
        }
        return sql;
    }

    //转义拼接进SQL字符串字面量的值
    private static String escapeSqlValue(String value) {
        // A null value passes through as null; the callers then concatenate it as the text null.
        if (value == null) {
            return null;
        }
        // MySQL treats a backslash as an escape character inside string literals, so backslashes
        // are doubled before quotes are handled.
        if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
            value = value.replace("\\", "\\\\");
        }
        // Doubling a single quote keeps it inside the literal. For example, it's becomes it''s,
        // and on MySQL a\'b becomes a\\''b.
        return value.replace("'", "''");
    }

    /**
     * Builds a count query and a data query as plain SQL with values inlined as literals, and
     * returns them as {totalSql, sql} for searchGroupMessage. The text fields pass through
     * escapeSqlValue first. groupType is only compared with "1" and "2", and groupAdmin is only
     * tested for emptiness, so neither value reaches the SQL text.
     */
    private String[] getSQLForSearchGroup1(String username,String queryGroupName,String groupType,String groupAdmin,Long createTimeStart,Long createTimeEnd,String createUser,String tagValue,boolean needSearchGroupMemberName,String groupPropType,List<String> groupSearchMembers,String isTop,List<String> groupMembers){

        username = escapeSqlValue(username);
        queryGroupName = escapeSqlValue(queryGroupName);
        createUser = escapeSqlValue(createUser);
        tagValue = escapeSqlValue(tagValue);
        groupPropType = escapeSqlValue(groupPropType);
        isTop = escapeSqlValue(isTop);

        String sqlBack = " g.groupName as groupName,g.groupIconUrl as groupIcon,g.createUser as createUser, g.groupType as groupType,g.createtime as createtime,g.description,g.isTop as isTop,g.secretGroupType as secretGroupType,b.msgcontent as msgcontent,b.lasttime as lasttime, (select count(1) as userCount from ofGroupUser where groupName = g.groupName and (ofgroupUser.isdel is null or ofgroupuser.isdel <> '1')) as groupUserCount";

        // Limits rows to groups where this user has a non-deleted membership. It left-joins the
        // user's own recent-conversation row, keyed by the part of the username before "|". A null
        // username is inlined as the text 'null'.
        String sqlFrom = " ofGroup g join ofGroupUser a on g.groupName = a.groupName and a.username = '" + username + "' AND (a.isdel is null or a.isdel <> '1') left join social_IMRecentConver b on g.groupName = b.targetid and b.userId = '" + getUserIDByUsername(username)+"' ";
        // Hides groups flagged deleteGroup 'true' and groups whose secretGroupType is '1', while
        // keeping rows where either column is NULL.
        String sqlWhere = " g.description is not null and g.description <> '' "
                + " and (g.deleteGroup <> 'true' or deleteGroup is NULL) " +
                "and ( g.secretGroupType <> '1' or  g.secretGroupType is NULL ) ";
        // The Oracle family drops the description <> '' test, because an empty string there is
        // NULL and the test would remove every row.
        if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
            sqlWhere = " g.description is not null and (g.deleteGroup <> 'true' or deleteGroup is NULL) and ( g.secretGroupType <> '1' or  g.secretGroupType is NULL )";
        }

        // Without a username, groups marked deleted through an ofGroupProp entry are also
        // excluded.
        if (username == null || username.isEmpty()) {
            sqlWhere += " and not EXISTS (select 1 from ofGroupProp where  groupName = g.groupName and name = 'deleteGroup' and propValue = 'true' )";
        }

        String sqlOrder = " order by b.lasttime desc ";

        String totalSql = "";//总数sql
        String sql = ""; //查询数据

        // Keyword filtering is added only for a non-empty query; otherwise only the structural
        // filters below apply.
        if(queryGroupName!=null&&!queryGroupName.isEmpty()) {
            String groupNameSearch = "description";
            // If GroupNameToPinyin is false (it defaults to true), group names are matched on
            // searchGroupName instead of description. The two checks below switch tag and
            // user-name columns in the same way.
            if(!JiveGlobals.getBooleanProperty("GroupNameToPinyin",true)) {
                groupNameSearch = "searchGroupName";
            }

            String groupTagSearch = "tagValue";
            if(!JiveGlobals.getBooleanProperty("GroupTagToPinyin",true)) {
                groupTagSearch = "searchTagValue";
            }


            String searchName = "name";
            if(!JiveGlobals.getBooleanProperty("UserNameToPinyin",true)) {
                searchName = "searchname";
            }

            // With member-name search and a known user, a keyword may match the group name, a
            // non-deleted member's name, or a tag this user put on the group.
            if(needSearchGroupMemberName&&username!=null&&!username.isEmpty()) {

                List<String> keyWords = new ArrayList<>();
                // Splits on single spaces and drops empty pieces. For example, "ab  cd" yields ab
                // and cd. A query with no space leaves keyWords empty and takes the single-term
                // branch below with the whole string.
                if(queryGroupName.contains(" ")) {
                    String[] queryGroupNameArr = queryGroupName.split(" ");
                    for (int i = 0; i < queryGroupNameArr.length; i++) {
                        String keyWord = queryGroupNameArr[i];
                        if(keyWord != null && !keyWord.isEmpty()) {
                            keyWords.add(keyWord);
                        }
                    }
                }

                // A query such as " ab" splits into one real keyword; queryGroupName is replaced
                // by "ab", and because the list size is not above 1 the single-term branch runs.
                if (keyWords != null && keyWords.size() == 1) {
                    queryGroupName = keyWords.get(0);
                }

                if (keyWords != null && keyWords.size() > 1) {

                    // groupSeachType defaults to "2". Mode 1 requires every keyword to hit the
                    // same source: all in the group name, all among member names (possibly
                    // different members) or all in the user's tags. Mode 2 requires each keyword
                    // to hit any source on its own. Any other value adds no keyword condition.
                    String groupSearchType = JiveGlobals.getProperty("groupSeachType", "2");//控制群搜索的方式 1或者2，1:前端输入的多个名字作为一个整体搜索，2：前端输入的多个名字分别搜索
                    if("1".equals(groupSearchType)) {

                        // The three dialect branches differ only in how a column is compared: dm
                        // wraps it in dbms_lob.substr and upper, the Oracle family uses upper, and
                        // the rest use a plain LIKE whose case handling is left to the database.
                        if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)) {
                            String descriptionlike = "";
                            String groupUserNameLike = "";
                            String groupTagLike = "";
                            for (int i = 0; i < keyWords.size(); i++) {
                                String keyWord = keyWords.get(i);
                                if(keyWord != null && !keyWord.isEmpty()) {

                                    // The first keyword starts each chain without a leading and,
                                    // and later keywords are joined with and, giving (t1) and (t2)
                                    // and so on.
                                    if(descriptionlike.isEmpty()){
                                        descriptionlike += " (upper(dbms_lob.substr(g."+groupNameSearch+")) LIKE upper('%"+keyWord+"%')) ";
                                    }else{
                                        descriptionlike += " and (upper(dbms_lob.substr(g."+groupNameSearch+")) LIKE upper('%"+keyWord+"%')) ";
                                    }

                                    if(groupUserNameLike.isEmpty()){
                                        groupUserNameLike += " EXISTS (select 1 from ofgroupuser"+
                                                " left join ofuser on ofuser.username = ofgroupuser.username"+
                                                " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                                +" and upper(dbms_lob.substr(ofuser."+searchName+")) LIKE upper('%"+keyWord+"%'))";
                                    }else{
                                        groupUserNameLike += "AND EXISTS (select 1 from ofgroupuser"+
                                                " left join ofuser on ofuser.username = ofgroupuser.username"+
                                                " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                                +" and upper(dbms_lob.substr(ofuser."+searchName+")) LIKE upper('%"+keyWord+"%'))";
                                    }

                                    if(groupTagLike.isEmpty()){

                                        // The tag subquery is tied to a.username, so only tags
                                        // that the searching user attached to the group are
                                        // matched.
                                        groupTagLike += " EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and (upper(dbms_lob.substr("+groupTagSearch+")) like upper('%"+keyWord+"%')))";
                                    }else{
                                        groupTagLike += " AND EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and (upper(dbms_lob.substr("+groupTagSearch+")) like upper('%"+keyWord+"%')))";
                                    }



                                }
                            }

                            // For keywords ab and cd this appends and ((name has ab and name has
                            // cd) or (some member has ab and some member has cd) or (a tag has ab
                            // and a tag has cd)).
                            sqlWhere += " and (("+descriptionlike + ") or ("+groupUserNameLike + ") or  ("+groupTagLike+"))";
                        }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                            String descriptionlike = "";
                            String groupUserNameLike = "";
                            String groupTagLike = "";
                            for (int i = 0; i < keyWords.size(); i++) {
                                String keyWord = keyWords.get(i);
                                if(keyWord != null && !keyWord.isEmpty()) {
                                    if(descriptionlike.isEmpty()){
                                        descriptionlike += " (upper(g."+groupNameSearch+") LIKE upper('%"+keyWord+"%')) ";
                                    }else{
                                        descriptionlike += " and (upper(g."+groupNameSearch+") LIKE upper('%"+keyWord+"%')) ";
                                    }

                                    if(groupUserNameLike.isEmpty()){
                                        groupUserNameLike += " EXISTS (select 1 from ofgroupuser"+
                                                " left join ofuser on ofuser.username = ofgroupuser.username"+
                                                " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                                +" and upper(ofuser."+searchName+") LIKE upper('%"+keyWord+"%'))";
                                    }else{
                                        groupUserNameLike += " AND EXISTS (select 1 from ofgroupuser"+
                                                " left join ofuser on ofuser.username = ofgroupuser.username"+
                                                " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                                +" and upper(ofuser."+searchName+") LIKE upper('%"+keyWord+"%'))";
                                    }


                                    if(groupTagLike.isEmpty()){

                                        groupTagLike += " EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and (upper("+groupTagSearch+") like upper('%"+keyWord+"%' )))";
                                    }else{
                                        groupTagLike += "AND EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and (upper("+groupTagSearch+") like upper('%"+keyWord+"%' )))";
                                    }
                                }
                            }

                            sqlWhere += " and ((" +descriptionlike+ ") or (" +groupUserNameLike+ ") or (" + groupTagLike+ "))";
                        }else {
                            String descriptionlike = "";
                            String groupUserNameLike = "";
                            String groupTagLike = "";
                            for (int i = 0; i < keyWords.size(); i++) {
                                String keyWord = keyWords.get(i);
                                if(keyWord != null && !keyWord.isEmpty()) {
                                    if(descriptionlike.isEmpty()){
                                        descriptionlike += " (g."+groupNameSearch+" like '%"+keyWord+"%') ";
                                    }else{
                                        descriptionlike += " and (g."+groupNameSearch+" like '%"+keyWord+"%') ";
                                    }

                                    if(groupUserNameLike.isEmpty()){
                                        groupUserNameLike += " EXISTS (select 1 from ofgroupuser"+
                                                " left join ofuser on ofuser.username = ofgroupuser.username"+
                                                " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                                +" and ofuser."+searchName+" LIKE '%"+keyWord+"%')";
                                    }else{
                                        groupUserNameLike += " AND EXISTS (select 1 from ofgroupuser"+
                                                " left join ofuser on ofuser.username = ofgroupuser.username"+
                                                " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                                +" and ofuser."+searchName+" LIKE '%"+keyWord+"%')";
                                    }


                                    if(groupTagLike.isEmpty()){
                                        groupTagLike += " EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and "+groupTagSearch+" like '%"+keyWord+"%') ";
                                    }else{
                                        groupTagLike += " AND EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and "+groupTagSearch+" like '%"+keyWord+"%') ";
                                    }
                                }
                            }

                            sqlWhere += " and ( (" +descriptionlike+ ") or (" +groupUserNameLike+ ")or (" + groupTagLike + "))";
                        }
                    }else if("2".equals(groupSearchType)){
                        for (int i = 0; i < keyWords.size(); i++) {
                            String keyWord = keyWords.get(i);
                            if(keyWord != null && !keyWord.isEmpty()) {
                                if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)) {
                                    sqlWhere += " and ( upper(dbms_lob.substr(g."+groupNameSearch+")) LIKE upper('%"+keyWord+"%')  or EXISTS (select 1 from ofgroupuser"+
                                            " left join ofuser on ofuser.username = ofgroupuser.username"+
                                            " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                            +" and upper(dbms_lob.substr(ofuser."+searchName+")) LIKE upper('%"+keyWord+"%') ) "
                                            +" or EXISTS (select 1 from ofgrouptag"
                                            +" where groupName = g.groupName and username = a.username and upper(dbms_lob.substr("+groupTagSearch+")) like upper('%"+keyWord+"%' ) )) ";
                                }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                                    sqlWhere += " and ( upper(g."+groupNameSearch+") LIKE upper('%"+keyWord+"%')  or EXISTS (select 1 from ofgroupuser"+
                                            " left join ofuser on ofuser.username = ofgroupuser.username"+
                                            " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                            +" and upper(ofuser."+searchName+") LIKE upper('%"+keyWord+"%') ) "
                                            +" or EXISTS (select 1 from ofgrouptag"
                                            +" where groupName = g.groupName and username = a.username and upper("+groupTagSearch+") like upper('%"+keyWord+"%' ) )) ";
                                }else {
                                    sqlWhere += " and (g."+groupNameSearch+" like '%"+keyWord+"%'  or EXISTS (select 1 from ofgroupuser"+
                                            " left join ofuser on ofuser.username = ofgroupuser.username"+
                                            " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1')"
                                            +" and ofuser."+searchName+" like '%"+keyWord+"%' ) "
                                            +" or EXISTS (select 1 from ofgrouptag"
                                            +" where groupName = g.groupName and username = a.username and "+groupTagSearch+" like '%"+keyWord+"%' ) ) ";
                                }
                            }
                        }
                    }
                }else{
                    // Single-term case: the whole query string must appear in the group name, in a
                    // non-deleted member's name, or in one of the user's tags for the group.
                    if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)) {
                        sqlWhere+=" and ( upper(dbms_lob.substr(g."+groupNameSearch+")) LIKE upper('%"+queryGroupName+"%')  or EXISTS (select 1 from ofgroupuser"+
                                " left join ofuser on ofuser.username = ofgroupuser.username"+
                                " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                +" and upper(dbms_lob.substr(ofuser."+searchName+")) LIKE upper('%"+queryGroupName+"%') ) "
                                +" or EXISTS (select 1 from ofgrouptag"
                                +" where groupName = g.groupName and username = a.username and upper(dbms_lob.substr("+groupTagSearch+")) like upper('%"+queryGroupName+"%' ) )) ";
                    }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                        sqlWhere+=" and ( upper(g."+groupNameSearch+") LIKE upper('%"+queryGroupName+"%')  or EXISTS (select 1 from ofgroupuser"+
                                " left join ofuser on ofuser.username = ofgroupuser.username"+
                                " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
                                +" and upper(ofuser."+searchName+") LIKE upper('%"+queryGroupName+"%') ) "
                                +" or EXISTS (select 1 from ofgrouptag"
                                +" where groupName = g.groupName and username = a.username and upper("+groupTagSearch+") like upper('%"+queryGroupName+"%' ) )) ";
                    }else {
                        sqlWhere+=" and (g."+groupNameSearch+" like '%"+queryGroupName+"%'  or EXISTS (select 1 from ofgroupuser"+
                                " left join ofuser on ofuser.username = ofgroupuser.username"+
                                " where ofgroupuser.groupname = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1')"
                                +" and ofuser."+searchName+" like '%"+queryGroupName+"%' ) "
                                +" or EXISTS (select 1 from ofgrouptag"
                                +" where groupName = g.groupName and username = a.username and "+groupTagSearch+" like '%"+queryGroupName+"%' ) ) ";
                    }
                }

            }else{

                // Without member-name search, only the group name is checked. Each non-empty
                // space-separated piece must appear in it, in any order, so "cd ab" matches a
                // group named "ab-cd".
                if (queryGroupName.contains(" ")) {
                    String[] queryGroupNameArr = queryGroupName.split(" ");
                    if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)) {
                        String descriptionlike = "";

                        for (int i = 0; i < queryGroupNameArr.length; i++) {
                            String keyWord = queryGroupNameArr[i];
                            if (keyWord != null && !keyWord.isEmpty()) {

                                if (descriptionlike.isEmpty()) {
                                    descriptionlike += " (upper(dbms_lob.substr(g." + groupNameSearch + ")) LIKE upper('%" + keyWord + "%')) ";
                                } else {
                                    descriptionlike += " and (upper(dbms_lob.substr(g." + groupNameSearch + ")) LIKE upper('%" + keyWord + "%')) ";
                                }
                            }
                        }
                        sqlWhere += " and (" + descriptionlike + ")";
                    } else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                        String descriptionlike = "";
                        for (int i = 0; i < queryGroupNameArr.length; i++) {
                            String keyWord = queryGroupNameArr[i];
                            if (keyWord != null && !keyWord.isEmpty()) {
                                if (descriptionlike.isEmpty()) {
                                    descriptionlike += " (upper(g." + groupNameSearch + ") LIKE upper('%" + keyWord + "%')) ";
                                } else {
                                    descriptionlike += " and (upper(g." + groupNameSearch + ") LIKE upper('%" + keyWord + "%')) ";
                                }
                            }
                        }

                        sqlWhere += " and (" + descriptionlike + ")";
                    } else {
                        String descriptionlike = "";
                        for (int i = 0; i < queryGroupNameArr.length; i++) {
                            String keyWord = queryGroupNameArr[i];
                            if (keyWord != null && !keyWord.isEmpty()) {
                                if (descriptionlike.isEmpty()) {
                                    descriptionlike += " (g." + groupNameSearch + " like '%" + keyWord + "%') ";
                                } else {
                                    descriptionlike += " and (g." + groupNameSearch + " like '%" + keyWord + "%') ";
                                }
                            }
                        }

                        sqlWhere += " and (" + descriptionlike + ")";
                    }
                } else {
                    // A query without spaces becomes one LIKE on the group-name column.
                    if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)) {
                        sqlWhere += " AND upper(dbms_lob.substr(g." + groupNameSearch + ")) LIKE upper('%" + queryGroupName + "%') ";
                    } else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                        sqlWhere += " AND upper(g." + groupNameSearch + ") LIKE upper('%" + queryGroupName + "%') ";
                    } else {
                        sqlWhere += " and g." + groupNameSearch + " like '%" + queryGroupName + "%' ";
                    }

                }
            }
        }
        //群筛选：1-当前用户创建的群，2-非当前用户创建的群
        if("1".equals(groupType)) {
            // "1" keeps groups created by this user; "2" keeps the rest, including groups with no
            // recorded creator.
            sqlWhere += " and  g.createUser = '"+username+"' ";
        }else if("2".equals(groupType)) {
            sqlWhere += " and (g.createUser is null or g.createUser <> '"+username+"')";
        }
        if(groupAdmin!=null&&!groupAdmin.isEmpty()) {
            // Only the presence of groupAdmin matters. It keeps groups where the current user has
            // a non-deleted membership with administrator = 1.
            sqlWhere += " and EXISTS (select 1 from ofGroupUser where groupName = g.groupName and administrator = 1 and username = '"+username+"' AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') ) ";
        }
        if(createUser!=null&&!createUser.isEmpty()) {
            sqlWhere += " and  g.createUser = '"+createUser+"' ";
        }
        // Both bounds are inclusive, and a null or non-positive bound leaves that side open.
        if((createTimeStart!=null&&createTimeStart>0L)||(createTimeEnd!=null&&createTimeEnd>0L)) {
            if(createTimeStart!=null&&createTimeStart>0L) {
                sqlWhere += " and g.createtime >= '"+createTimeStart+"' ";
            }
            if(createTimeEnd!=null&&createTimeEnd>0L) {
                sqlWhere += " and g.createtime <= '"+createTimeEnd+"' ";
            }
        }
        // The tag filter needs a username because it matches tags owned by the joined membership
        // row of that user.
        if(tagValue!=null&&!tagValue.isEmpty()&&username!=null&&!username.isEmpty()) {
            sqlWhere += " and EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and tagValue = '"+tagValue+"') ";
        }
        //按群类型筛选，为0时包含未设置类型的群
        if(groupPropType!=null&&!groupPropType.isEmpty()) {
            // For example, groupPropType "3" keeps only g.groupType = '3', while "0" also keeps
            // groups with no type set.
            if(!"0".equals(groupPropType)) {
                sqlWhere += " and g.groupType = '"+groupPropType+"' ";
            }else {
                sqlWhere += " and (g.groupType = '"+groupPropType+"' OR g.groupType is NULL) ";
            }

        }
        //按置顶筛选，为0时包含未设置置顶的群
        if(isTop!=null&&!isTop.isEmpty()) {
            if(!"0".equals(isTop)) {
                sqlWhere += " and g.isTop = '"+isTop+"' ";
            }else {
                sqlWhere += " and (g.isTop = '"+isTop+"' OR g.isTop is NULL) ";
            }

        }
        // Each listed user must be a non-deleted member; other members may also be present, and
        // the order of the list does not matter.
        if(groupSearchMembers!=null&&groupSearchMembers.size()>0) {
            for (String uName:groupSearchMembers) {
                sqlWhere += " and EXISTS (select 1 from ofGroupUser where groupName = g.groupName and username = '"+escapeSqlValue(uName)+"' AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') )";
            }
        }

        // Requires an exact membership. The count of rows with isdel null or '0' must equal the
        // list size, and each listed user must be a member whose isdel is not '1'. For example,
        // [u1, u2] matches only a group with two such members, u1 and u2.
        if(groupMembers!=null&&groupMembers.size()>0) {
             sqlWhere += " and (select count(1) as userCount from ofGroupUser where groupName = g.groupName and (isdel is null or isdel = '0' ) ) = "+groupMembers.size();
            for (String uName:groupMembers) {
                sqlWhere += " and EXISTS (select 1 from ofGroupUser where groupName = g.groupName and username = '"+escapeSqlValue(uName)+"' AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') )";
            }
        }
        // Decides the count form below. With a user and no member-name search, the data query
        // itself is counted, so the total equals the rows the page query can return.
        boolean branch = !needSearchGroupMemberName&&username!=null&&!username.isEmpty();
        if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
            // The SQL Server query numbers rows by lasttime in rn, which searchGroupMessage
            // filters; no ORDER BY is appended here.
            sql = "select ROW_NUMBER() OVER(ORDER BY b.lasttime DESC) AS rn,"+sqlBack+" from"+sqlFrom+" where"+sqlWhere;
        }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.jc.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.DatabaseType.gs.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.postgresql)) {
            sql = "select "+sqlBack+" from"+sqlFrom+" where"+sqlWhere + sqlOrder;
        }

        // The default total counts rows of the same join and filter without the select list or
        // ordering.
        totalSql = "select count(1) as totalCount from "+sqlFrom+" where"+sqlWhere;
        if(branch) {
            totalSql = "select count(1) as totalCount from ("+sql+") mid";
        }

        // Index 0 is the count query and index 1 is the unpaged data query; searchGroupMessage
        // depends on this order.
        return new String[]{totalSql,sql};
    }

    /**
     * Runs the count query and stores totalCount; the page query runs only when the count is above
     * zero. The result holds totalCount, allGroups (empty when nothing matched), pageNumber and
     * pageSize. Only SQLException is caught, so a failure in the count query leaves a map without
     * allGroups. pageNumber and pageSize must be non-null whenever rows match, because the paging
     * arithmetic unboxes them.
     */
    public Map<String,Object> searchGroupMessage(String username,String queryGroupName,String groupType,Integer pageSize,Integer pageNumber,String groupAdmin,Long createTimeStart,Long createTimeEnd,String createUser,String tagValue,boolean needSearchGroupMemberName,String groupPropType,List<String> groupSearchMembers,String isTop,List<String> groupMembers){
        Map<String,Object> result = new HashMap<>();

        String[] sqlS = getSQLForSearchGroup1(username,queryGroupName,groupType,groupAdmin,createTimeStart,createTimeEnd,createUser,tagValue,needSearchGroupMemberName,groupPropType,groupSearchMembers,isTop,groupMembers);
        String totalCountSql = sqlS[0];

        Log.info("totalCountSql:{}",totalCountSql);

        Connection con=null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(totalCountSql);

            // The query timeout applies only when queryGroupTimeOut is true (default false). It
            // then uses queryGroupTimeOutSeconds, default 3 seconds, and the same setting is
            // applied again to the page query.
            if (JiveGlobals.getBooleanProperty("queryGroupTimeOut",false)) {
                pstmt.setQueryTimeout(JiveGlobals.getIntProperty("queryGroupTimeOutSeconds",3));//超时
            }

            rs = pstmt.executeQuery();
            int totalCount = 0;
            // A count query returns one row; the loop keeps the last value, and totalCount stays 0
            // when no row comes back.
            while (rs.next()) {
                totalCount = rs.getInt("totalCount");
            }
            result.put("totalCount",totalCount);



            List<Map<String, String>> groups = new ArrayList<>();

            // The first statement and result set are closed before their variables are reused,
            // while the connection stays open for the page query.
            if(totalCount > 0) {
                //关闭语句
                DbConnectionManager.closeStatement(rs, pstmt);

                String sql = sqlS[1];

                String sqlByPage = "";//分页sql
                // Uses the same paging rules as searchGroupUser. For example, with pageNumber 3
                // and pageSize 20, the result is rn 41 to 60, LIMIT 40,20 or LIMIT 20 offset 40.
                if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                    sqlByPage = "SELECT * FROM ("+sql+") AS pageTable WHERE rn BETWEEN "+ ((pageNumber-1)*pageSize+1) +" AND "+pageNumber*pageSize;
                }else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                    sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM ("+sql+")pageTable) WHERE rn BETWEEN "+ ((pageNumber-1)*pageSize+1) +" AND "+pageNumber*pageSize;
                }else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                    sqlByPage = sql + " LIMIT "+(pageNumber-1)*pageSize+","+pageSize;
                }else if(DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                    sqlByPage = sql + " LIMIT "+pageSize+" offset "+(pageNumber-1)*pageSize;
                }

                Log.info("sqlByPage:{}",sqlByPage);

                pstmt = con.prepareStatement(sqlByPage);
                if (JiveGlobals.getBooleanProperty("queryGroupTimeOut",false)) {
                    pstmt.setQueryTimeout(JiveGlobals.getIntProperty("queryGroupTimeOutSeconds",3));//超时
                }


                rs = pstmt.executeQuery();
                while (rs.next()) {
                    Map<String, String> group = new HashMap<>();
                    // Every field is defaulted, to "" or, for the type and flag columns, "0", so
                    // the returned maps hold no null values.
                    group.put("groupName", StringUtils.defaultIfEmpty(rs.getString("description"),""));
                    group.put("groupId", StringUtils.defaultIfEmpty(rs.getString("groupName"),""));
                    group.put("groupMemberSize", StringUtils.defaultIfEmpty(rs.getString("groupUserCount"),""));
                    group.put("msgContent", StringUtils.defaultIfEmpty(rs.getString("msgcontent"),""));
                    group.put("lasttime", StringUtils.defaultIfEmpty(rs.getString("lasttime"),""));
                    group.put("groupIconUrl", StringUtils.defaultIfEmpty(rs.getString("groupIcon"),""));
                    group.put("createUser", StringUtils.defaultIfEmpty(rs.getString("createUser"),""));
                    group.put("createtime", StringUtils.defaultIfEmpty(rs.getString("createtime"),""));
                    group.put("groupType", StringUtils.defaultIfEmpty(rs.getString("groupType"),"0"));
                    group.put("isTop", StringUtils.defaultIfEmpty(rs.getString("isTop"),"0"));
                    group.put("secretGroupType", StringUtils.defaultIfEmpty(rs.getString("secretGroupType"),"0"));
                    groups.add(group);
                }
            }

            result.put("allGroups",groups);
            result.put("pageNumber",pageNumber);
            result.put("pageSize",pageSize);

        }catch (SQLException e){
            Log.error("searchGroupMessage error:{}",e.getMessage());
        }finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return  result;
    }

    /**
     * Lists the groups where the user has a non-deleted membership, with the last
     * group-conversation message and time, ordered by lasttime descending. Each group object is
     * loaded through GroupManager. The elapsed time is logged when the method finishes.
     */
    public List<GroupMessage> getGroupMessage(String username){

        long startTime = System.currentTimeMillis();

        List<GroupMessage> groups = new ArrayList<>();
        GroupManager groupManager = GroupManager.getInstance();

        Connection con=null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;
        try {
            con = DbConnectionManager.getConnection();
            // The left join keeps groups with no conversation row; their lasttime and message are
            // null, and where they sort is up to the database.
            pstmt = con.prepareStatement("select a.groupName as groupName,b.msgcontent as msgcontent,b.lasttime as lasttime  from ofGroupUser a left join social_IMConversation b on a.groupName = b.targetid and b.targettype = 1  where  a.username = ? AND (a.isdel is null or a.isdel <> '1')  order by b.lasttime desc ");
            pstmt.setString(1,username);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                GroupMessage gm = new GroupMessage();

                String groupName = rs.getString("groupName");

                try {
                    // A group that GroupManager cannot load is logged and skipped, so the list can
                    // be shorter than the user's membership rows.
                    Group group = groupManager.getGroup(groupName);
                    gm.setGroup(group);
                }catch (Exception e){
                    Log.error("getGroupMessage ,groupNot found.groupName:{},username :{}",groupName,username);
                    continue;
                }

                gm.setLasttime(rs.getString("lasttime"));
                gm.setMsgContent(rs.getString("msgcontent"));
                groups.add(gm);
            }

        }catch (SQLException e){
            Log.error("getGroupMessage ,error :{} ,username :{} ",e.getMessage() ,username);
        }finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        long endTime = System.currentTimeMillis();

        Log.info("getGroupMessage ,username :{} ,groupSize :{} ,cost:{} ms",username,groups.size(),endTime-startTime);


        return groups;
    }

    /**
     * 获取key3与key4的并集和key2的交集
     * @return
     */
    public static List<String> zinterstore(String key2,String key3,String key4){
        // Reads whole sorted sets with zrange 0 to -1, unions key3 and key4 in Java, then keeps
        // only members also in key2. For example, key3 {a,b}, key4 {b,c} and key2 {c,d} give [c].
        // Result order follows the iteration order of the union set.
        Log.info("zinterstore,key2:{},key3:{},key4:{}",key2,key3,key4);
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        try {
            Set<String> adminsUserKey = null;
            // When key3 and key4 are the same key, it is read only once. A null key3 throws here,
            // and the handler below returns null.
            if(key3.equals(key4)){
                adminsUserKey = redisPoolMgr.zrange(key3,0L,-1L);
            }else{
                adminsUserKey = redisPoolMgr.zrange(key3,0L,-1L);
                if(adminsUserKey == null || adminsUserKey.isEmpty()) {
                    adminsUserKey = new HashSet<>();
                }
                Set<String> key4Set = redisPoolMgr.zrange(key4,0L,-1L);
                if(key4Set!=null && !key4Set.isEmpty()) {
                    adminsUserKey.addAll(key4Set);
                }
            }

            Log.info("adminUserKey :{} ",adminsUserKey);
            List<String> adminsUserList = new ArrayList<>(adminsUserKey);

            Set<String> queueKeys = redisPoolMgr.zrange(key2,0L,-1L);

            Log.info("queueKeys :{} ",queueKeys);
            // If the key2 read or the key3-only read yields null, building a list from it throws,
            // and the method returns null instead of an empty list.
            List<String> queueKeyList = new ArrayList<>(queueKeys) ;
            List<String> result = new ArrayList<>();
            result.addAll(adminsUserList);
            result.retainAll(queueKeyList);

            Log.info("result:{}",result);
            return result;
        } catch (Exception e) {
            Log.error("redis get error, key: {} ,err msg:{}", e.getMessage());
            return null;
        }
    }
    
    /**
     * 设置群内成员第一次加入群之后可见的聊天记录条数
     * @param groupId
     * @param users 需要设置可见消息条数的用户(key=用户id，value=标识是否可以看到历史消息)
     * @param seeHistoryMsg 查看条数
     * @param opeartar 操作人
     * @param groupAdmin
     */
    public boolean seeHistoryMsg(String groupId, Map<String, Boolean> users, int seeHistoryMsg, String opeartar, String groupAdmin) {
    	
    	Log.info("seeHistoryMsg.groupId:{},users:{}，opeartar :{} ,groupAdmin :{} ",groupId ,users,opeartar,groupAdmin);
    	
        // Passes the arguments to SeeHistoryMsgUtil in its own order: count, group id, groupAdmin,
        // operator, users. An Exception from it is only logged, so the method returns true whether
        // or not the update worked.
        try {
        	SeeHistoryMsgUtil.seeHistoryMsg(seeHistoryMsg, groupId, groupAdmin, opeartar, users);
        	
        } catch (Exception e) {
        	Log.error("seeHistoryMsg ,error :{} ,e :{} ",e.getMessage(),e);
        }
        return true;
    }

    /**
     * Returns the text before the first "|", for example "42|abc" gives "42". A username without
     * "|", or null, is returned unchanged; conversation keys and userid columns use this part.
     */
    private String getUserIDByUsername(String username){
        if(username != null && username.contains("|")){
            int index = username.indexOf("|");
            return username.substring(0,index);
        }else{
            return username;
        }
    }

    /**
     * The key prefix ends with a colon, so appending a user id gives one conversation hash per
     * group and user.
     */
    private String getConversationItmesKeyHead(String targetId){
        return "conversation:itmes:"+targetId+":";
    }

    private String getConversationTopKey(String userId){
        return "conversation:top:"+userId;
    }

    private String getConversationRightKey(String userId){
        return "conversation:right:"+userId;
    }

    /**
     * Marks the group conversation deleted for each user, first in Redis and then in
     * social_IMRecentConver. All rows share one updatetime taken at entry. Redis errors are only
     * logged; isSuccess turns false only when the database update fails.
     */
    public boolean deleteConversationByExitGroup(String groupId,List<String> userids) {

        boolean isSuccess = true;

        long updatetime = System.currentTimeMillis();
        Log.info("deleteConversationByExitGroup groupId:{},userid:{}",groupId,userids);

        //删除redis缓存
        try {
            RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
            // A null userids list throws on this loop; the error is logged, Redis is left
            // untouched, and the null branch below then updates every user of the group.
            for (String userid : userids) {
                String key = getConversationItmesKeyHead(groupId) + getUserIDByUsername(userid);
                // Only an existing conversation hash, detected by its isdel field, is rewritten.
                // Removal from the top set below happens for every user either way.
                boolean result = redisPoolMgr.hexists(key,"isdel");
                if(result){
                    redisPoolMgr.hset(key,"isdel","1");
                    redisPoolMgr.hset(key,"istop","0");
                    // Scores the key with the current time in the user's right set and in the
                    // global conversation:queue set, passing seven days counted in seconds
                    // (604800) as the last argument.
                    redisPoolMgr.zadd(getConversationRightKey(getUserIDByUsername(userid)),System.currentTimeMillis(),key,60 * 60 * 24 * 7);
                    redisPoolMgr.zadd("conversation:queue",System.currentTimeMillis(),key,60*60*24*7);
                }
                redisPoolMgr.zrem(getConversationTopKey(getUserIDByUsername(userid)),key);
            }
        } catch (Exception e) {
            Log.error("GroupDatabaseUtil->deleteOFConversation: userid:{},targetid:{}, error:{}", userids, groupId,e.getMessage());
        }

        // With no user list, every recent-conversation row of the group is marked deleted, whoever
        // owns it.
        if(userids==null){
			//修改数据库
			Connection con = null;
			PreparedStatement pstmt = null;
			try {
				con = DbConnectionManager.getConnection();
				pstmt = con.prepareStatement(" update social_IMRecentConver set isdel = 1,updatetime = ? where targetid = ? ");
				pstmt.setLong(1,updatetime);
				pstmt.setString(2,groupId);
				pstmt.executeUpdate();
			}catch (SQLException e){
				Log.error("deleteConversationByExitGroup,groupId:{},userid:{},error:{}",groupId,userids,e.getMessage());
				isSuccess = false;
			}finally {
				DbConnectionManager.closeConnection(pstmt,con);
			}
		}else{
			//修改数据库
			Connection con = null;
			PreparedStatement pstmt = null;
			try {
				con = DbConnectionManager.getConnection();
				pstmt = con.prepareStatement(" update social_IMRecentConver set isdel = 1,updatetime = ? where targetid = ? and userid = ? ");
				// Adds one update per user to the batch, keyed by the id part of the username, so
				// all users are written in a single executeBatch round trip.
				for (String userid : userids) {
					pstmt.setLong(1,updatetime);
					pstmt.setString(2,groupId);
					pstmt.setString(3,getUserIDByUsername(userid));
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.clearBatch();
			}catch (SQLException e){
				Log.error("deleteConversationByExitGroup,groupId:{},userid:{},error:{}",groupId,userids,e.getMessage());
				isSuccess = false;
			}finally {
				DbConnectionManager.closeConnection(pstmt,con);
			}
		}

        return isSuccess;
    }

    /**
     * Uses the parameterized query pair from getSQLForSearchGroups and binds the same values to
     * both statements. Unlike searchGroupMessage, the page query runs even when the count is zero.
     * Any Exception is logged, and the map keeps whatever was stored before it.
     */
    public Map<String,Object> searchGroups(String userName , String createUser , String groupName
            ,Long createTimeStart,Long createTimeEnd,
            Integer pageSize,Integer pageNumber){

        Map<String,Object> result = new HashMap<>();

        String[] sqlS = getSQLForSearchGroups(userName,createUser,groupName,createTimeStart,createTimeEnd);
        String totalCountSql = sqlS[0];

        Connection con=null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(totalCountSql);

            // The binding order must match the placeholder order in getSQLForSearchGroups:
            // userName, groupName wrapped in %, createUser, start time, end time. For example,
            // userName "u" plus only createTimeStart 100 binds 1 = "u" and 2 = 100.
            int i=0;
            if(userName!=null&&!userName.isEmpty()) {
                i++;
                pstmt.setString(i, userName);
            }

            if(groupName != null && !groupName.isEmpty()){
                i++;
                pstmt.setString(i,"%"+groupName+"%");
            }

            if(createUser != null && !createUser.isEmpty()){
                i++;
                pstmt.setString(i,createUser);
            }

            if((createTimeStart!=null&&createTimeStart>0L)){
                i++;
                pstmt.setLong(i,createTimeStart);
            }

            if((createTimeEnd!=null&&createTimeEnd>0L)){
                i++;
                pstmt.setLong(i,createTimeEnd);
            }

            rs = pstmt.executeQuery();
            while (rs.next()) {
                // totalCount is stored only when the count query returns a row.
                result.put("totalCount",rs.getInt("totalCount"));
            }

            //关闭语句
            DbConnectionManager.closeStatement(rs, pstmt);

            String sql = sqlS[1];

            String sqlByPage = "";//分页sql
            if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = "SELECT * FROM ("+sql+") AS pageTable WHERE rn BETWEEN "+ ((pageNumber-1)*pageSize+1) +" AND "+pageNumber*pageSize;
            }else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM ("+sql+")pageTable) WHERE rn BETWEEN "+ ((pageNumber-1)*pageSize+1) +" AND "+pageNumber*pageSize;
            }else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = sql + " LIMIT "+(pageNumber-1)*pageSize+","+pageSize;
            }else if(DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = sql + " LIMIT "+pageSize+" offset "+(pageNumber-1)*pageSize;
            }

            pstmt = con.prepareStatement(sqlByPage);
            // Repeats the count binding exactly, because both statements share one WHERE clause
            // and so have the same placeholders.
            int j=0;
            if(userName!=null&&!userName.isEmpty()) {
                j++;
                pstmt.setString(j, userName);
            }
            if(groupName != null && !groupName.isEmpty()){
                j++;
                pstmt.setString(j, "%"+groupName+"%");
            }
            if(createUser != null && !createUser.isEmpty()){
                j++;
                pstmt.setString(j,createUser);
            }
            if((createTimeStart!=null&&createTimeStart>0L)){
                j++;
                pstmt.setLong(j,createTimeStart);
            }
            if((createTimeEnd!=null&&createTimeEnd>0L)){
                j++;
                pstmt.setLong(j,createTimeEnd);
            }

            List<Map<String, String>> groups = new ArrayList<>();

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Map<String, String> group = new HashMap<>();
                group.put("groupName", rs.getString("description"));
                group.put("groupId", rs.getString("groupName"));
                group.put("groupMemberSize", rs.getString("groupUserCount"));
                group.put("msgContent", rs.getString("msgcontent"));
                group.put("lasttime", rs.getString("lasttime"));
                group.put("groupIconUrl", rs.getString("groupIcon"));
                group.put("createtime", rs.getString("createtime"));
                group.put("createUser", rs.getString("createUser"));
                groups.add(group);
            }

            result.put("allGroups",groups);
            result.put("pageNumber",pageNumber);
            result.put("pageSize",pageSize);


        }catch (Exception e){
            Log.error("searchGroupMessage error:{}",e.getMessage());
        }finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return  result;
    }


    /**
     * Builds the count query and the data query from one shared FROM and WHERE with ?
     * placeholders, returned as {totalSql, sql}. Each optional filter adds its placeholder only
     * when its value is present, and searchGroups binds using the same tests. The username filter
     * here does not check the membership isdel flag, while the member count in the select list
     * does.
     */
    private String[] getSQLForSearchGroups(String userName , String createUser , String groupName,Long createTimeStart,Long createTimeEnd){
        String sqlBack = " a.groupName as groupName,g.description,b.msgcontent as msgcontent,b.lasttime as lasttime,(select count(1) as userCount from ofGroupUser where groupName = g.groupName AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') ) as groupUserCount ,g.groupIconUrl as groupIcon,g.createtime as createtime,g.createUser as createUser ";

        String sqlFrom =  " ofGroup g join ofGroupUser a on g.groupName = a.groupName left join social_IMConversation b on a.groupName = b.targetid and b.targettype = 1 ";
        // The Oracle family below replaces this with only the IS NOT NULL test, since an empty
        // string is NULL there.
        String sqlWhere = " g.description is not null and g.description <> ''";
        if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
            sqlWhere = " g.description is not null ";
        }

        String sqlOrder = " order by b.lasttime desc ";

        String totalSql = "";//总数sql
        String sql = ""; //查询数据

        if(userName!=null&&!userName.isEmpty()) {
            sqlWhere += " and a.username = ? ";
        }

        if(groupName != null && !groupName.isEmpty()){
            sqlWhere += " and g.description like ? ";
        }

        if(createUser != null && !createUser.isEmpty()){
            sqlWhere += " and g.createUser = ? ";
        }

        // Both time bounds are inclusive, and a null or non-positive bound adds no placeholder.
        if((createTimeStart!=null&&createTimeStart>0L)||(createTimeEnd!=null&&createTimeEnd>0L)) {
            if(createTimeStart!=null&&createTimeStart>0L) {
                sqlWhere += " and g.createTime >= ? ";
            }
            if(createTimeEnd!=null&&createTimeEnd>0L) {
                sqlWhere += " and g.createTime <= ? ";
            }
        }


        // The count uses the join and filters without ORDER BY, so it needs the same bound values
        // as the data query.
        totalSql = "select count(1) as totalCount from "+sqlFrom+" where"+sqlWhere;

        if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
            // The SQL Server form carries rn for the BETWEEN paging in searchGroups instead of an
            // ORDER BY; a database type not in either list leaves sql empty.
            sql = "select ROW_NUMBER() OVER(ORDER BY b.lasttime DESC) AS rn,"+sqlBack+" from"+sqlFrom+" where"+sqlWhere;
        }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.postgresql)) {
            sql = "select "+sqlBack+" from"+sqlFrom+" where"+sqlWhere + sqlOrder;
        }

        return new String[]{totalSql,sql};
    }
}
