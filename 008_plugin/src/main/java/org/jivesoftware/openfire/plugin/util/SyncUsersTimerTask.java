/*
 * As a TimerTask, this brings chat accounts in line with the hrmresource table. A row is pending
 * when it has no ofuser account whose username is its id plus '|' and the installation identifier,
 * or when its lastname differs from that account's name. run counts the pending rows and syncs
 * them: existing users get their name updated and missing users are created through
 * TokenService.getToken. This is done in one query or in batches of 500, with the SQL chosen by
 * database dialect. It then deletes group memberships of rows with status above 3 and clears the
 * Group cache.
 */
package org.jivesoftware.openfire.plugin.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimerTask;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.plugin.action.TokenService;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.cache.Cache;
import org.jivesoftware.util.cache.CacheFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncUsersTimerTask extends TimerTask{
    private static Logger Log = LoggerFactory.getLogger(SyncUsersTimerTask .class);
    /**
     * Pending-row count, overwritten at the start of each run and used only to choose between one
     * pass and batching.
     */
    private int userCount ;
    /**
     * Resolved once, when the instance is created, so every run of this task builds usernames with
     * the same suffix; getUDID gives an empty string when the lookup fails.
     */
    private String UDID = getUDID();
    /**
     * Taken once at construction and shared by all the sync methods for user lookups and renames.
     */
    private UserManager userManager = UserManager.getInstance();

    @Override
    public void run() {
        // The count uses the same join and filter as the sync queries, so it matches the rows
        // those queries will return.
        userCount = getUserCount();
        // Up to 500 pending rows are read in a single query with no paging.
        if(userCount <=500){
             syncUsersLess500();
        }else{
            // Integer division, so the loops below run num + 1 times to cover the remainder; for
            // example 1234 rows gives num 2, so three batches of up to 500 rows run. Synced rows
            // leave the filtered result, so every batch reads the first 500 that remain.
            int num = userCount/500;
            // Oracle and the dm, st, jc, ob and gs types share the rownum query, mysql uses LIMIT,
            // and every other type falls to the TOP query written for SQL Server.
            if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                    || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                for(int i= 0 ;i<=num;i++){
                    // rownum positions start at 1, so the bounds 1 and 500 select the first 500
                    // pending rows.
                    syncUserForOracle(1,500);
                    try {
                        // Pauses 200 ms between batches; an interrupt returns at once, so the
                        // group cleanup at the end of run is skipped for that run.
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        Log.error("syncUserForOracle,sleep,error={}" , e.getMessage());
                        return;
                    }
                }
            }else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())){
                for(int i= 0 ;i <= num;i++){
                    // LIMIT takes offset then count, so (0, 500) reads the first 500 pending rows.
                    syncUserForMySQL(0,500);
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        Log.error("syncUserForMySQl,sleep,error={}" ,e.getMessage());
                        return;
                    }
                }
            }else{
                for(int i = 0;i<=num;i++){
                    // With index 0 the inner TOP (0) excludes nothing, so the outer TOP returns
                    // the first 500 pending rows.
                    syncUserForSqlServer(0,500);
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        Log.error("syncUserForSqlServer,sleep,error={}",e.getMessage());
                        return;
                    }
                }
            }
        }
        Log.info("now start to kill Departing personnel from group .");
        // Reached after every sync path that was not interrupted, including the single-query path.
        killDepartingPersonnelFromGroup();
    }

    /**
     * 将离职人员踢出群
     */
    private void killDepartingPersonnelFromGroup(){
        // 先将ofgroupuser中的离职用户删除
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = DbConnectionManager.getConnection();
            // The username expression is built per dialect exactly as in the sync queries (concat
            // for mysql, cast plus '+' for other non-Oracle-family types, '||' for the Oracle
            // family), so the deleted usernames match the ones sync creates.
            if (!DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.oracle) && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)){
                    pstmt = con.prepareStatement(" delete from ofgroupuser where username in ( SELECT concat(" +
                            " a.id ,'|" +UDID+ "') from HRMRESOURCE a where a.status > 3) ");
                }else{
                    pstmt = con.prepareStatement(" delete from ofgroupuser where username in ( SELECT cast(a.id as varchar)+ '|" +UDID+ "' from HRMRESOURCE a where a.status >3 ) ");
                }
            }else{
                pstmt = con.prepareStatement(" delete from ofgroupuser where username in ( SELECT a.id || '|"+UDID + "' from HRMRESOURCE a where a.status > 3 ) ");
            }
            // A failure here is only logged; the cache is still cleared below.
            pstmt.execute();
        } catch (SQLException e) {
            Log.error("killDepartingPersonnelFromGroup delete from DB error .e:{}" , e.toString());
        }finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
        //同时清理内存中的群成员
        try{
            // Clearing the whole Group cache drops every cached group, not just the affected ones,
            // so later lookups rebuild memberships from the database after the delete.
            Cache<String, Group> groupCache = CacheFactory.createCache("Group");
            groupCache.clear();
        }catch(Exception e){
            Log.error("killDepartingPersonnelFromGroup delete from cache error . e:{}" , e.toString());
        }
    }

    /**
     * 当数据库为SqlServer时，用该方法来同步用户
     */
    private void syncUserForSqlServer(int index, int num){
        Log.info("SyncUsersTimerTask now SyncUser index={},num={},db is sqlserver",index, num);
        TokenService ts = new TokenService();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        User omUser = null;
        try {
            con = DbConnectionManager.getConnection();
            // TOP paging: the inner query picks the first index ids of the same pending set and
            // NOT IN removes them, so the outer TOP returns the next num rows by id. For example,
            // index 0 and num 500 give rows 1 to 500.
            pstmt = con.prepareStatement("select top (?) id,lastname,messagerurl from hrmresource a left join ofuser" +
                " b on cast(a.id as varchar)+ '|"
                +UDID+ "' = b.username where (b.username is null or a.lastname != b.name) and id not in " +
                "( select top (?) id from hrmresource a left join ofuser b on cast(a.id as varchar)+ '|"
                + UDID+"' = b.username where b.username is null or a.lastname != b.name ) order by id ");
            // Parameter 1 is the outer TOP (rows to return), and parameter 2 is the inner TOP
            // (rows to skip).
            pstmt.setInt(1,num);
            pstmt.setInt(2,index);
            rs = pstmt.executeQuery();
            while(rs.next()){
                String id = rs.getString("id");
                String nickname = rs.getString("lastname");
                // Usernames take the form id|UDID, the same key the queries join on.
                id += "|" + UDID;
                try{
                    // An existing account only has its name overwritten; UserNotFoundException
                    // routes the row to account creation.
                    omUser = userManager.getUser(id);
                    omUser.setName(nickname);
                }catch(UserNotFoundException e){
                    Log.info("syncUserForSqlServer user not found.now create user : {}",id);
                    String avatarUrl = rs.getString("messagerurl");
                    // The avatar url is read only on the creation path, because existing accounts
                    // keep theirs.
                    ts.getToken(id,nickname,avatarUrl,false);
                }
            }
        }catch (SQLException e){
            // The batch is abandoned on error; its rows stay pending, so the next batch in run
            // reads them again.
            Log.error("initUserForSqlServer,error="+ e.toString());
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt,con);
        }
    }

    private void syncUserForMySQL(int index, int num) {
        Log.info("SyncUsersTimerTask now SyncUser index={},num={},db is mysql " ,index,num);
        TokenService ts = new TokenService();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        User omUser = null;
        try{
            con = DbConnectionManager.getConnection();
            // Rows are ordered by id so the offset in LIMIT ?,? is stable between calls.
            pstmt = con.prepareStatement(" select id,lastname,messagerurl from hrmresource a left join ofuser b " +
                " on concat(a.id,'|" + UDID + "') = b.username where b.username is null or a.lastname != b.name order by id limit ?,?");
            pstmt.setInt(1,index);
            pstmt.setInt(2,num);
            rs = pstmt.executeQuery();
            while(rs.next()){
                String id = rs.getString("id");
                String nickname = rs.getString("lastname");
                // Same id|UDID username as the join condition, so a renamed user drops out of the
                // filter on the next batch.
                id += "|" + UDID;
                try{
                    omUser = userManager.getUser(id);
                    omUser.setName(nickname);
                }catch(UserNotFoundException e){
                    Log.info("syncUserForMysql user not found.now create user : {} ",id);
                    String avatarUrl = rs.getString("messagerurl");
                    ts.getToken(id,nickname,avatarUrl,false);
                }
            }
        }catch(SQLException e){
            // Errors end this batch only; the caller still sleeps and runs the next one.
            Log.error("initUserForMySQL,error:{}",e.getMessage());
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt,con);
        }
    }

    /**
     * 当数据库为oracle时，使用该方法同步用户
     */
    private void syncUserForOracle(int index , int num){
        Log.info("SyncUsersTimerTask now SyncUsers index = {}, num={},db is oracle",index ,num);
        TokenService ts = new TokenService();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        User omUser = null;
        try{
            con = DbConnectionManager.getConnection();
            // rownum is assigned inside the subquery and filtered outside, so index and num are
            // inclusive row positions, not an offset and count; (1, 500) means positions 1 through
            // 500.
            pstmt = con.prepareStatement(" select t.* from (SELECT id,lastname,messagerurl,rownum rn from" +
                " hrmresource a left join ofuser b on a.id || '|" +UDID+"' = b.username where b.username is null or a.lastname != b.name order by id) t where rn between ? and ? ");
            pstmt.setInt(1 , index);
            pstmt.setInt(2 , num);
            rs = pstmt.executeQuery();
            while(rs.next()){
                String id = rs.getString("id");
                String nickname = rs.getString("lastname");
                // Builds the same id|UDID key that the join compares against ofuser.username.
                id += "|" + UDID;
                try{
                    omUser = userManager.getUser(id);
                    omUser.setName(nickname);
                }catch(UserNotFoundException e){
                    Log.info("syncUserForOracle user not fount.now create user : {} ",id);
                    String avatarUrl = rs.getString("messagerurl");
                    ts.getToken(id,nickname,avatarUrl,false);
                }
            }
        }catch (SQLException e){
            Log.error("initUserForOracle,error="+ e.getMessage());
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt,con);
        }
    }

    /**
     * 当用户数量小于等于500时，使用该方法同步用户
     */
    private void syncUsersLess500(){
        //同步用户：已存在的用户更新名称，不存在的用户新建
        TokenService ts = new TokenService();
        User omUser = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try{
            con= DbConnectionManager.getConnection();
            // Same dialect split as getUserCount, so the rows read here are the ones that were
            // counted.
            if (!DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.oracle)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
                if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)){
                    pstmt = con.prepareStatement(" select id,lastname,messagerurl from hrmresource a left join ofuser b" +
                        " on concat(a.id,'|" + UDID + "') = b.username where b.username is null or a.lastname != b.name ");
                }else{
                    pstmt = con.prepareStatement(" select id,lastname,messagerurl from hrmresource a left join ofuser b" +
                        " on cast(a.id as varchar)+ '|" + UDID + "' = b.username where b.username is null or a.lastname != b.name ");
                }
            }else{
                pstmt= con.prepareStatement(" select id,lastname,messagerurl from hrmresource a left join ofuser b " +
                    " on a.id || '|" + UDID +"' = b.username where b.username is null or a.lastname != b.name ");
            }
            // No paging: every pending row is read and handled in this one pass.
            rs = pstmt.executeQuery();
            while(rs.next()){
                String id = rs.getString("id");
                String nickname = rs.getString("lastname");
                id += "|" + UDID ;
                try{
                    //判断用户是否存在
                   omUser =  userManager.getUser(id);
                    omUser.setName(nickname);
                }catch(UserNotFoundException e){
                    Log.info("syncUsersLess500 user not found.now create user : {} ",id);
                    String avatarUrl = rs.getString("messagerurl");
                    // getToken receives the row's avatar url only when the account does not exist
                    // yet.
                    ts.getToken(id,nickname,avatarUrl,false);
                }
            }
        }catch(SQLException e){
            Log.error("initUsersLess500,error={}" , e.getMessage());
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt,con);
        }
    }
    /**
     * 获取需要同步的用户总数
     */
    private Integer getUserCount() {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Stays null when the query fails or returns no row.
        Integer userCount = null;
        try {
            con = DbConnectionManager.getConnection();
            if (!DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.oracle)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                    && !DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
                if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)){
                    pstmt = con.prepareStatement(" select count(*) as userCount from hrmresource a left join ofuser " +
                        "b on concat(a.id,'|" + UDID + "') = b.username where b.username is null or a.lastname != b.name ");
                }else{
                    // '|' and UDID are joined first, so the literal matches the '|'+UDID text used
                    // by the other branches.
                    String str = "|" + UDID;
                    String sql = "select count(*) as userCount from hrmresource a left join ofuser b " +
                            "on (cast(a.id as varchar)+ '" + str + "') = b.username where b.username is null or a.lastname != b.name ";
                    pstmt = con.prepareStatement(sql);
                }
            }else{
                pstmt = con.prepareStatement(" select count(*) as userCount  from hrmresource a left join ofuser b " +
                    "on a.id || '|" + UDID + "' = b.username where b.username is null or a.lastname != b.name ");
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // count(*) yields one row; the value is read as a string and parsed to an int.
                userCount = Integer.parseInt(rs.getString("userCount"));
            }
        } catch (SQLException e) {
            Log.error("getUserCount,error={}", e.getMessage());
            // The finally block still closes the resources before this value is returned.
            return userCount;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return userCount;
    }
    /**
     * Reads the installation identifier from mobileProperty and lowercases it. A row with a null
     * value gives an empty string. With no row, a random six-letter lowercase value is generated,
     * inserted and returned. Any exception yields an empty string.
     */
    private String getUDID(){
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try{
            con= DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("select * from mobileProperty where name ='rongAppUDIDNew'");
            rs = pstmt.executeQuery();
            if(rs.next()){
                String propvalue = rs.getString("propvalue");
                if(propvalue!=null)
                    return propvalue.toLowerCase();
                else
                    return "";
            }else{
                // The select statement is closed before pstmt is reused for the insert, because
                // finally only closes whichever statement pstmt holds last.
                DbConnectionManager.closeStatement(pstmt);
                // 不存在时生成新的UDID并保存
                String UDID = WeaverStringUtil.getRandomLowercase(6);
                pstmt = con.prepareStatement("insert into mobileProperty (name,propValue) values (?,?)");
                pstmt.setString(1,"rongAppUDIDNew");
                pstmt.setString(2,UDID);
                pstmt.execute();
                return UDID.toLowerCase();
            }
        }catch(Exception e){
            Log.error("getUDID,error:{}",e.getMessage());
            return "";
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }
}
