/*
 * Synchronises people from the hrmresource table into Openfire users, then removes people with a
 * status above 3 from Openfire groups. Construction reads or creates the UDID suffix and counts
 * the HR rows that have no matching Openfire user or whose name differs. run() then syncs those
 * rows, in one query or in 500-row batches written for each database dialect, with 200 ms pauses
 * between batches. Each Openfire user name is the HR id, a pipe and the UDID.
 * UserServerServlet.isSyncUser is set for the run, and the group memberships, Redis group keys and
 * local Group cache are cleared at the end.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.plugin.action.TokenService;
import org.jivesoftware.openfire.plugin.servlet.UserServerServlet;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.cache.Cache;
import org.jivesoftware.util.cache.CacheFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全量同步人员
 */
public class SyncUsersThread extends Thread {

    private static Logger Log = LoggerFactory.getLogger(SyncUsersThread.class);
    /**
     * Count of rows needing sync, taken once at construction. It only chooses between the single
     * query and the batch loop and sets how many batches run; it is never refreshed.
     */
    private int userCount;
    /**
     * Lower-case suffix joined to each HR id with a pipe to form the Openfire user name, e.g. id
     * 42 with suffix abcdef gives 42|abcdef; every query here joins on that same form.
     */
    private String UDID;
    private UserManager userManager;
    private RedisPoolMgr redisPoolMgr;

    /**
     * Order matters: getUserCount builds its join from the UDID field, so UDID must be set first.
     * Both database reads run on the thread that constructs this object, not inside run().
     */
    public SyncUsersThread() {
        this.UDID = getUDID();
        this.userCount = getUserCount();
        this.userManager = UserManager.getInstance();
    }

    public void run() {
        // Without the UDID every user name would be wrong, so nothing is synced.
        if (UDID.isEmpty()) {
            Log.error("syncUsers,UDID is empty,no sync.");
            return;
        }
        //标识用户是否正在同步
        UserServerServlet.isSyncUser = true;
        // Counts of 0 through 500 take the unpaged query; exactly 500 still goes here, and 501
        // gives num = 1, so two batches run.
        if (userCount <= 500) {
            syncUsersLess500();
        } else {
            // Batches are 500 rows each and the loops run num + 1 times, so a partial last page is
            // still read. For example, 1234 rows gives num = 2, so three batches of up to 500 rows
            // run.
            int num = userCount / 500;
            // The listed database types all use the rownum query with the || concatenation; the
            // last branch uses the TOP query with cast and +.
            if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                for (int i = 0; i <= num; i++) {
                    // rownum is 1-based and BETWEEN is inclusive. Synced rows leave the filtered
                    // result, so every batch reads positions 1 through 500 of what remains.
                    syncUserForOracle(1, 500);
                    try {
                        // An interrupt during the pause logs and returns from run() at once, so
                        // the group cleanup below is not reached.
                        sleep(200);
                    } catch (InterruptedException e) {
                        Log.error("syncUserForOracle,sleep,error={}", e.getMessage());
                        return;
                    }
                }
            } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                for (int i = 0; i <= num; i++) {
                    // The MySQL LIMIT takes an offset and a row count. Synced rows leave the
                    // filtered result, so every batch reads the first 500 that remain.
                    syncUserForMySQL(0, 500);
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        Log.error("syncUserForMySQl,sleep,error={}", e.getMessage());
                        return;
                    }
                }
            } else {
                for (int i = 0; i <= num; i++) {
                    // Synced rows leave the filtered result, so every batch reads the first 500
                    // that remain; the inner TOP (0) excludes nothing.
                    syncUserForSqlServer(0, 500);
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        Log.error("syncUserForSqlServer,sleep,error={}", e.getMessage());
                        return;
                    }
                }
            }
        }

        Log.info("now start to kill Departing personnel from group .") ;
        // Cleanup runs after any branch, once the whole user sync has finished.
        killDepartingPersonnelFromGroup();

        // The flag is cleared only after the group cleanup, so the cleanup counts as part of the
        // sync.
        UserServerServlet.isSyncUser = false;
    }

    /**
     * 清除已经离职的离职人员,从群组之中
     */
    private void killDepartingPersonnelFromGroup() {
        // Group rows are matched through the same id|UDID user name, so only memberships created
        // with the current suffix are removed; status values above 3 are the ones removed.
        Connection con=null;
        PreparedStatement pstmt = null;
        try {
            con = DbConnectionManager.getConnection();
            if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.oracle) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                pstmt = con.prepareStatement(" delete from ofgroupuser where username in ( SELECT a.id || '|" + UDID + "' from HRMRESOURCE a where a.status > 3 ) ");
            } else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)) {
                pstmt = con.prepareStatement(" delete from ofgroupuser where username in ( SELECT concat( a.id ,'|" + UDID + "') from HRMRESOURCE a where a.status > 3 ) ");
            } else {
                pstmt = con.prepareStatement(" delete from ofgroupuser where username in ( SELECT cast(a.id as varchar)+ '|"+ UDID +"' from HRMRESOURCE a where a.status > 3 ) ");
            }
            // A failed delete is logged here, but the cache clearing below still runs, because it
            // sits in its own try block.
            pstmt.execute();
        } catch (SQLException e) {
            Log.error("killDepartingPersonnelFromGroup delete from DB error .e:{}" , e.toString());
        } finally {
            DbConnectionManager.closeConnection(pstmt,con);
        }
        //删除群组缓存
        try {
            RedisPoolMgr redisPoolMgr = this.redisPoolMgr;
            // The instance from getInstance is used; if it is null the Redis step is skipped, but
            // the local Group cache is still cleared.
            redisPoolMgr = RedisPoolMgr.getInstance();
            if (redisPoolMgr != null) {
                // The keys in each of the four group key families are found by pattern and deleted
                // in bulk, so cached descriptions, properties, admins and members are read again
                // without the deleted rows.
                Set<String> desc = redisPoolMgr.Keys("sgroup:desc:*");
                redisPoolMgr.batchDel(desc);
                Set<String> prop = redisPoolMgr.Keys("sgroup:prop:*");
                redisPoolMgr.batchDel(prop);
                Set<String> admins = redisPoolMgr.Keys("sgroup:admins:*");
                redisPoolMgr.batchDel(admins);
                Set<String> members = redisPoolMgr.Keys("sgroup:members:*");
                redisPoolMgr.batchDel(members);
            }
            // The whole named Group cache is cleared, not just the groups that lost members.
            Cache<String, Group> groupCache = CacheFactory.createCache("Group");
            groupCache.clear();
        } catch (Exception e) {
            // Any exception from Redis or the cache is logged and swallowed, so run() still goes
            // on to reset the flag.
            Log.error("killDepartingPersonnelFromGroup delete from cache error . e:{}" , e.toString());
        }
    }

    /**
     * index is how many of the filtered rows the inner TOP excludes, and num is how many rows the
     * outer TOP returns. A row is picked when no Openfire user has its id|UDID name, or when that
     * user's name differs from lastname.
     */
    private void syncUserForSqlServer(int index, int num) {
        Log.info("SyncUsersTimerTask now SyncUser index={},num={},db is sqlserver", index, num);
        TokenService ts = new TokenService() ;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(
                    "select top (?) id,lastname,messagerurl from hrmresource a left join ofuser b on cast(a.id as varchar)+ '|" + UDID + "' = b.username where (b.username is null or a.lastname != b.name) and id not in ( select top (?) id from hrmresource a left join ofuser b on cast(a.id as varchar)+ '|" + UDID + "' = b.username where b.username is null or a.lastname != b.name ) order by id ");
            // The first placeholder is the outer TOP (rows to return) and the second is the inner
            // TOP (rows to skip), so the arguments are bound in the reverse of the parameter
            // order.
            pstmt.setInt(1, num);
            pstmt.setInt(2, index);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String id = rs.getString("id");
                String nickname = rs.getString("lastname");
                id = id + "|"+ UDID;
                try {
                    //已经存在的人员同步昵称
                    User user = userManager.getUser(id);
                    user.setName(nickname);
                } catch (UserNotFoundException e) {
                    Log.info("syncUserForSqlServer user not found.now create user : {}" , id);
                    // The avatar column is read only for users that do not exist yet; it goes to
                    // TokenService.getToken with the id, nickname and false, which the log line
                    // above reports as creating the user.
                    String avatarUrl = rs.getString("messagerurl");
                    ts.getToken(id, nickname,avatarUrl,false) ;
                }
            }
        } catch (SQLException e) {
            // A SQL failure ends only this batch; run() still sleeps and calls the next batch.
            Log.error("initUserForSqlServer,error=" + e.toString());
            return;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    /**
     * LIMIT ?,? takes an offset, then a count, e.g. (0, 500) returns the first 500 matching rows
     * in id order. Each row then takes the same existing-or-new path as the other dialects.
     */
    private void syncUserForMySQL(int index, int num) {
        Log.info("SyncUsersTimerTask now SyncUser index={},num={},db is mysql ", index, num);
        TokenService ts = new TokenService();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(" select id,lastname,messagerurl from hrmresource a left join ofuser b on concat(a.id,'|" + UDID + "') = b.username where b.username is null or a.lastname != b.name order by id limit ?,?");
            pstmt.setInt(1, index);
            pstmt.setInt(2, num);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String id = rs.getString("id");
                String nickname = rs.getString("lastname");
                id = id + "|"+UDID ;
                try {
                    //已经存在的人员同步昵称
                    User user = userManager.getUser(id);
                    user.setName(nickname);
                } catch (UserNotFoundException e) {
                    Log.info("syncUserForMysql user not found.now create user : {} ",id) ;
                    String avatarUrl = rs.getString("messagerurl");
                    ts.getToken(id, nickname,avatarUrl,false) ;
                }
            }
        } catch (SQLException e) {
            // As with the other dialects, the error ends just this batch and the loop in run()
            // carries on.
            Log.error("initUserForMySQL,error:{}",e.getMessage());
            return;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    /**
     * 创建用户
     */
    private void syncUserForOracle(int index, int num) {
        // Here the two arguments are inclusive row numbers, not an offset and a count: (1, 500)
        // returns rows numbered 1 to 500, which is 500 rows, whereas the same call with (0, 500)
        // would also match 500 rows because rownum starts at 1.
        Log.info("SyncUsersTimerTask now SyncUsers index = {}, num={},db is oracle", index, num);
        TokenService ts = new TokenService() ;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(" select t.* from (SELECT id,lastname,messagerurl,rownum rn from hrmresource a left join ofuser b on a.id || '|" + UDID + "' = b.username where b.username is null or a.lastname != b.name order by id) t where rn between ? and ? ");
            pstmt.setInt(1, index);
            pstmt.setInt(2, num);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String id = rs.getString("id");
                String nickname = rs.getString("lastname");
                id = id + "|"+UDID ;
                try {
                    //已经存在的人员同步昵称
                    User user = userManager.getUser(id);
                    user.setName(nickname);
                } catch (UserNotFoundException e) {
                    // A row whose user cannot be created stays in the filtered result, so a later
                    // batch reads it again.
                    Log.info("syncUserForOracle user not fount.now create user : {} ", id);
                    String avatarUrl = rs.getString("messagerurl");
                    ts.getToken(id, nickname,avatarUrl,false) ;

                }
            }
        } catch (SQLException e) {
            Log.error("initUserForOracle,error=" + e.getMessage());
            return;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

    }

    /**
     * 同步用户人员信息
     */
    private void syncUsersLess500() {
        // Reads every matching row in one result set with no paging, so it relies on run() calling
        // it only when the count was at most 500.
        TokenService ts =new TokenService() ;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.oracle) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                // The three queries differ only in how id and the suffix are joined: || here,
                // CONCAT for MySQL, and cast with + for the rest.
                pstmt = con.prepareStatement(" select id,lastname,messagerurl from hrmresource a left join ofuser b on a.id || '|" + UDID + "' = b.username where b.username is null or a.lastname != b.name ");
            } else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)) {
                pstmt = con.prepareStatement(" select id,lastname,messagerurl from hrmresource a left join ofuser b on concat(a.id,'|" + UDID + "') = b.username where b.username is null or a.lastname != b.name ");
            } else {
                pstmt = con.prepareStatement(" select id,lastname,messagerurl from hrmresource a left join ofuser b on cast(a.id as varchar)+ '|" + UDID + "' = b.username where b.username is null or a.lastname != b.name ");
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String id = rs.getString("id");
                String nickname = rs.getString("lastname");
                id = id + "|"+UDID ;
                try {
                    //已经存在的人员同步昵称
                    User user = userManager.getUser(id);
                    // Updating the name makes the row stop matching the lastname condition, so it
                    // drops out of the next count or batch.
                    user.setName(nickname);
                } catch (UserNotFoundException e) {
                    Log.info("syncUsersLess500 user not found.now create user : {} ", id) ;
                    String avatarUrl = rs.getString("messagerurl");
                    ts.getToken(id, nickname,avatarUrl,false) ;
                }
            }
        } catch (SQLException e) {
            Log.error("initUsersLess500,error={}", e.getMessage());
            return;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    /**
     * Uses the same filter as the sync queries, so the result is the number of rows a sync would
     * touch at that moment; it returns null if the query fails or yields no row.
     */
    private Integer getUserCount() {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Integer userCount = null;
        try {
            con = DbConnectionManager.getConnection();
             if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.oracle) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
                pstmt = con.prepareStatement(" select count(*) as userCount  from hrmresource a left join ofuser b on a.id || '|" + UDID + "' = b.username where b.username is null or a.lastname != b.name ");
            } else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)) {
                pstmt = con.prepareStatement(" select count(*) as userCount from hrmresource a left join ofuser b on concat(a.id,'|" + UDID + "') = b.username where b.username is null or a.lastname != b.name ");
            } else {
                pstmt = con.prepareStatement(" select count(*) as userCount from hrmresource a left join ofuser b on cast(a.id as varchar)+ '|" + UDID + "' = b.username where b.username is null or a.lastname != b.name ");
            }

            rs = pstmt.executeQuery();
            // COUNT(*) yields one row; the loop keeps the value from the last row read.
            while (rs.next()) {
                userCount = Integer.parseInt(rs.getString("userCount"));
            }
        } catch (SQLException e) {
            Log.error("getUserCount,error={}", e.getMessage());
            return userCount;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return userCount;
    }

    /**
     * Returns the stored suffix in lower case, or creates and stores one when no rongAppUDIDNew
     * property row exists; on any failure it returns an empty string, which makes run() skip
     * syncing.
     */
    private String getUDID() {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("select * from mobileProperty where name =" + "'" + "rongAppUDIDNew" + "'");
            rs = pstmt.executeQuery();
            if (rs.next()) {
                String propvalue = rs.getString("propvalue");
                // A row whose value is null returns "", so run() syncs nothing rather than
                // generating a new suffix.
                if (propvalue != null)
                    // 转为小写
                    return propvalue.toLowerCase();
                else return "";
            }
            // The select statement is closed before the variable is reused for the insert, because
            // the finally block closes only the last statement held in it.
            DbConnectionManager.closeStatement(pstmt);
            // The six-character value from WeaverStringUtil.getRandomLowercase is stored under the
            // same property name, so later runs read and reuse this suffix instead of making a new
            // one.
            String UDID = WeaverStringUtil.getRandomLowercase(6);
            pstmt = con.prepareStatement("insert into mobileProperty (name,propValue) values (?,?)");
            pstmt.setString(1, "rongAppUDIDNew");
            pstmt.setString(2, UDID);
            pstmt.execute();
            // The value is lower-cased before it is returned, just as a stored value is
            // lower-cased when read, so the suffix is returned in lower case on both paths.
            return UDID.toLowerCase();
        } catch (Exception e) {
            Log.error("getUDID,error:{}", e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return "";
    }
}
