/*
 * Deletes chat history older than a configured number of days, then tidies the table that links
 * users to messages. run() turns the retention days into a cutoff day string and stops the Redis
 * history cache. It then calls batch delete helpers, each choosing SQL syntax for the current
 * database type. Last, it removes social_historymsgright rows whose message is gone and trims
 * duplicated user/message pairs, restarting the cache in finally. Each delete helper catches and
 * logs its own SQL errors, so a failing table does not stop the tables after it.
 */
package org.jivesoftware.openfire.plugin.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.plugin.cache.HistoryMessageRedisCacheUtil;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a java.util.TimerTask, so whatever schedules it decides how often the cleanup repeats.
 * The class holds no instance fields, so each run starts from the current property values and
 * clock.
 */
public class DeleteHistoryMsgTimerTask extends TimerTask {

    private static final Logger Log = LoggerFactory.getLogger(DeleteHistoryMsgTimerTask.class);

    @Override
    public void run() {
        // The retention is counted in whole days back from today. The default of 0 when the
        // property is unset makes the task do nothing, because of the early return below.
        int historyMsg = JiveGlobals.getIntProperty("optimize.msg.history.expire.day", 0);
        if (historyMsg == 0) {
            Log.info("optimize.msg.history.expire.day is null or 0 ,not need to delete historyMsg");
            return;
        }
        // Values from 1 to 6 only log a warning; deletion still goes ahead with that cutoff. A
        // negative value would put the cutoff day after today.
        if (historyMsg < 7) {
            Log.warn("optimize.msg.history.expire.day is less than 7 days,not need to delete historyMsg historyMsg:{}", historyMsg);
        }
        // The cache is stopped only when an instance exists. The finally block repeats the same
        // check, so a stop is paired with a restart even when a delete throws.
        if (HistoryMessageRedisCacheUtil.getInstance() != null) {
            HistoryMessageRedisCacheUtil.stop();
        }
        try {
        // The cutoff is a yyyy-MM-dd string; date-column deletes compare against it as text, and
        // the lasttime deletes turn it into epoch milliseconds.
        String dayAfter = getDayAfter(historyMsg);
        // Oracle and the five other types listed here share Oracle syntax, capping each batch with
        // rownum. The first three helpers in this branch are Oracle-only; the four after them pick
        // their own dialect.
        if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
            Log.info("delete historyMsg for oracle start . dayAfter : {} ", dayAfter);
            deleteHistoryMsgForOracle(dayAfter);
            Log.info("db is oracle and now start delete old data for socialhistorymsgright.");
            deleteSocialHistoryMsgRightForOracle(dayAfter);
            Log.info("db is oracle and now start delete old data for socialimmsgread.");
            deleteSocialImMsgReadForOracle(dayAfter);
            Log.info("delete historyMsg for oracle end . dayAfter : {} ", dayAfter);
            // These four shared helpers check the database type again themselves. For any type
            // other than mysql, postgresql or sqlserver, they fall back to the rownum form.
            deleteSocial_HistoryRight(dayAfter);
            deleteSocial_IMConversation(dayAfter);
            deleteSocial_IMRecentConver(dayAfter);
            deleteHistoryMsgRecently(dayAfter);
        } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
            Log.info("delete historyMsg for mysql start . dayAfter  : {} ", dayAfter);
            deleteHistoryMsgForMySQL(dayAfter);
            Log.info("db is mysql and now start delete old data for socialhistorymsgright.");
            deleteSocialHistoryMsgRightForMySQL(dayAfter);
            Log.info("db is mysql and now start delete old data for socialimmsgread.");
            deleteSocialImMsgReadForMySQL(dayAfter);
            Log.info("delete historyMsg for mysql end . dayAfter : {} ", dayAfter);
            //删除Social_historyMsgRecentlyRight 上一次消息记录时间小于保留历史消息天数的记录
            deleteSocial_HistoryRight(dayAfter);
            //删除social_IMConversation 上一次消息记录时间小于保留历史消息天数的记录
            deleteSocial_IMConversation(dayAfter);
            //删除social_IMRecentConver 上一次消息记录时间小于保留历史消息天数的记录
            deleteSocial_IMRecentConver(dayAfter);
            //删除HistoryMsgRecently 上一次消息记录时间小于保留历史消息天数的记录
            deleteHistoryMsgRecently(dayAfter);
        } else {
            // Any type not matched above lands here and gets SQL Server top(1000) syntax. The
            // shared helpers below test for sqlserver explicitly, so for an unlisted type they
            // would use the rownum form instead.
            Log.info("delete historyMsg for sqlserver start . dayAfter = {} ", dayAfter);
            deleteHistoryMsgForSqlServer(dayAfter);
            Log.info("db is sqlserver and now start delete old data for socialhistorymsgright.");
            deleteSocialHistoryMsgRightForSqlServer(dayAfter);
            Log.info("db is sqlserver and now start delete old data for socialimmsgread.");
            deleteSocialImMsgReadForSqlServer(dayAfter);
            Log.info("delete historyMsg for sqlserver end . dayAfter = {} ", dayAfter);
            deleteSocial_HistoryRight(dayAfter);
            deleteSocial_IMConversation(dayAfter);
            deleteSocial_IMRecentConver(dayAfter);
            deleteHistoryMsgRecently(dayAfter);
        }
        //清洗多余数据
        socialHistoryMsgRightClean();
        // Runs after the orphan cleanup, so duplicate groups are counted only over rows whose
        // message still exists.
        socialHistoryMsgRightDeduplication();

        Log.info("deleteHistoryMsg success ,dayAfter={}", dayAfter);
        } catch (Exception e) {
            // Also catches a NumberFormatException from the page-size properties, which are parsed
            // outside the helpers' own try blocks; in that case the deduplication step is skipped.
            Log.error("deleteHistoryMsg error :{} ", e.getMessage(), e);
        } finally {
        // Restarts the cache stopped above, once the deletes have finished or thrown.
        if (HistoryMessageRedisCacheUtil.getInstance() != null) {
            HistoryMessageRedisCacheUtil.reStart();
        }
        }
    }

    /**
     * Clears HistoryMsgRecently rows dated before the cutoff. Unlike the per-dialect helpers, it
     * keeps one connection and one prepared statement for every batch. It runs after the
     * per-dialect historyMsg helpers, which already clear this table with the same cutoff.
     */
    private void deleteHistoryMsgRecently(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            // The default query is the Oracle form; rownum < 1000 removes at most 999 rows per
            // execution. The MySQL/PostgreSQL and SQL Server forms remove up to 1000.
            String sql = "delete from HistoryMsgRecently where dateTime < ? and rownum < 1000";
            if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                    || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                sql = "delete from HistoryMsgRecently where dateTime < ? LIMIT 1000";
            }
            if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sql = " delete top(1000) from HistoryMsgRecently where dateTime < ? ";
            }
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, dayAfter);
            // Repeat the batch delete until no rows are left
            int deleteNum = pstmt.executeUpdate();
            while (deleteNum > 0) {
                deleteNum = pstmt.executeUpdate();
            }
        } catch (Exception e) {
            Log.error("deleteSocial_HistoryRight error :{} ,e :{} ", e.getMessage(), e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Clears Social_IMRecentConver rows by lasttime, which is compared with epoch milliseconds,
     * not with the day string. If the cutoff string cannot be parsed, the method returns without
     * touching the table.
     */
    private void deleteSocial_IMRecentConver(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        long timeStamp;
        try {
            timeStamp = getDayAfterStamp(dayAfter);
        } catch (ParseException e1) {
            return;
        }
        try {
            String sql = "delete from social_IMRecentConver where lasttime < ? and rownum < 1000";
            if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                    || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                sql = "delete from Social_IMRecentConver where lasttime < ? LIMIT 1000";
            }
            if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sql = " delete top(1000) from Social_IMRecentConver where lasttime < ? ";
            }
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            // The millisecond value is bound as text. For any cutoff day, it is the instant of
            // that day's midnight in the JVM's default time zone.
            pstmt.setString(1, String.valueOf(timeStamp));
            int deleteNum = pstmt.executeUpdate();
            while (deleteNum > 0) {
                deleteNum = pstmt.executeUpdate();
            }
        } catch (Exception e) {
            Log.error("deleteSocial_IMConversation error :{} ,e :{} ", e.getMessage(), e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Same batch loop as for Social_IMRecentConver, on Social_IMConversation; rows with lasttime
     * before midnight of the cutoff day are removed. A parse failure returns silently, with
     * nothing deleted.
     */
    private void deleteSocial_IMConversation(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        long timeStamp;
        try {
            timeStamp = getDayAfterStamp(dayAfter);
        } catch (ParseException e1) {
            return;
        }
        try {
            String sql = "delete from Social_IMConversation where lasttime < ? and rownum < 1000";
            if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                    || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                sql = "delete from Social_IMConversation where lasttime < ? LIMIT 1000";
            }
            if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sql = " delete top(1000) from Social_IMConversation where lasttime < ? ";
            }
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, String.valueOf(timeStamp));
            int deleteNum = pstmt.executeUpdate();
            while (deleteNum > 0) {
                deleteNum = pstmt.executeUpdate();
            }
        } catch (Exception e) {
            Log.error("deleteSocial_IMConversation error :{} ,e :{} ", e.getMessage(), e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Clears Social_historyMsgRecentlyRight by its dateTime column against the day string. Dialect
     * choice and the batch loop over one reused statement match deleteHistoryMsgRecently.
     */
    private void deleteSocial_HistoryRight(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            String sql = "delete from Social_historyMsgRecentlyRight where dateTime < ? and rownum < 1000";
            if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                    || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                sql = "delete from Social_historyMsgRecentlyRight where dateTime < ? LIMIT 1000";
            }
            if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sql = " delete top(1000) from Social_historyMsgRecentlyRight where dateTime < ? ";
            }
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, dayAfter);
            // Repeat the batch delete until no rows are left
            int deleteNum = pstmt.executeUpdate();
            while (deleteNum > 0) {
                deleteNum = pstmt.executeUpdate();
            }
        } catch (Exception e) {
            Log.error("deleteSocial_HistoryRight error :{} ,e :{} ", e.getMessage(), e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Removes social_historymsgright rows whose msgid has no matching historymsg row. Such rows
     * are left behind by the historyMsg deletes above. Rows are removed in pages of pageSize,
     * taken from a property with default 1000.
     */
    private void socialHistoryMsgRightClean() {
        // A non-numeric property throws here, before the try. The exception reaches run()'s catch,
        // which skips deduplication.
        int pageSize = Integer.valueOf(JiveGlobals.getProperty("task.clean.historymsgright.pageSize", "1000"));
        Long startTime = System.currentTimeMillis();
        Log.info("SocialHistoryMsgRightCleanTimerTask running.");
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        new ArrayList<>();
        String sql = getSql(pageSize);
        try {
            int deleteNum = 0;

            // The loop goes on while a pass deletes between 1 and pageSize rows, and a pass
            // deleting 0 ends it. With pageSize 1000 and 2500 orphans, the passes delete 1000,
            // 1000, 500, then 0.
            do {
                // Each pass opens its own connection and closes it straight after, so no
                // connection is held between passes.
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement(sql);
                deleteNum = pstmt.executeUpdate();
                DbConnectionManager.closeConnection(rs, pstmt, con);
                Log.info("SocialHistoryMsgRightCleanTimerTask, has successfully deleted {} rows of duplicated records from social_historymsgright", deleteNum);
            } while (0 < deleteNum && deleteNum <= pageSize);

            Log.info("SocialHistoryMsgRightCleanTimerTask, end");
        } catch (Exception e) {
            // The catch logs the generated SQL so the dialect chosen by getSql can be checked.
            // Only the message is passed, so no stack trace is logged.
            Log.error("SocialHistoryMsgRightCleanTimerTask, executed sql is ======:{},and Error is:{} ",
                    sql,e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        Log.info("SocialHistoryMsgRightCleanTimerTask end. cost time: {} ms", (System.currentTimeMillis() - startTime));
    }

    /**
     * Deletes surplus rows for (userId, msgId) pairs that occur more than once. It runs a single
     * statement, limited to pageSize groups, with a default of 200 per run.
     */
    private void socialHistoryMsgRightDeduplication() {
        int pageSize = Integer.valueOf(JiveGlobals.getProperty("task.deduplication.historymsgright.pageSize", "200"));
        Long startTime = System.currentTimeMillis();
        Log.info("SocialHistoryMsgRightDeduplicationTimerTask running.");
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        new ArrayList<>();
        String sql = getSqlForDeduplication(pageSize);
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            // Only the highest id of each duplicated group goes per run. A pair stored three times
            // keeps two rows after one run and one row after the next run.
            int deleteNum = pstmt.executeUpdate();
            if (0 < deleteNum) {
                Log.info("SocialHistoryMsgRightDeduplicationTimerTask, has successfully deleted {} rows of duplicated records from social_historymsgright", deleteNum);
            }

        } catch (Exception e) {
            Log.error("SocialHistoryMsgRightDeduplicationTimerTask, executed sql is ======:{},and Error is:{} ",
                    sql,e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        Log.info("SocialHistoryMsgRightDeduplicationTimerTask end. cost time: {} ms", (System.currentTimeMillis() - startTime));
    }

    /**
     * SQL Server batch delete of social_IMMsgRead rows whose sendtime is before the cutoff day
     * string. Each batch gets a fresh connection that is closed before the loop test, and a pass
     * that deletes nothing ends the loop.
     */
    private void deleteSocialImMsgReadForSqlServer(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            int historyMsgDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement(" delete top(1000) from social_IMMsgRead where sendtime < ? ");
                pstmt.setString(1, dayAfter);
                historyMsgDeleteCount = pstmt.executeUpdate();
                Log.info("delete deleteSocialImMsgReadForSqlServer Count={}", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgDeleteCount > 0);
        } catch (SQLException e) {
            Log.error("delete deleteSocialImMsgReadForSqlServer error={}", e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * MySQL/PostgreSQL form of the social_IMMsgRead cleanup, removing up to 1000 rows per pass. It
     * keeps the same connection-per-batch pattern and stops after an empty pass.
     */
    private void deleteSocialImMsgReadForMySQL(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            int historyMsgDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("  delete from social_IMMsgRead where sendtime < ? LIMIT 1000 ");
                pstmt.setString(1, dayAfter);
                historyMsgDeleteCount = pstmt.executeUpdate();
                Log.info("delete deleteSocialImMsgReadForMySQL count : {} ", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgDeleteCount > 0);
        } catch (SQLException e) {
            Log.error("delete deleteSocialImMsgReadForMySQL dayAfter : {} ,error : {} ", dayAfter, e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Oracle-family form of the social_IMMsgRead cleanup. rownum < 1000 caps each pass at 999
     * rows, and an SQLException ends the loop and is only logged.
     */
    private void deleteSocialImMsgReadForOracle(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            int historyMsgDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("delete from social_IMMsgRead where sendtime < ? and rownum < 1000");
                pstmt.setString(1, dayAfter);
                historyMsgDeleteCount = pstmt.executeUpdate();
                Log.info("delete deleteSocialImMsgReadForOracle Count={}", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgDeleteCount > 0);
        } catch (SQLException e) {
            Log.error("delete deleteSocialImMsgReadForOracle error={}", e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * SQL Server batch delete of social_historymsgright rows with dateTime before the cutoff.
     * These rows go by age here; the orphan and duplicate cleanup in run() handles rows that
     * survive this date filter.
     */
    private void deleteSocialHistoryMsgRightForSqlServer(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            int historyMsgDeleteCount = 0;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement(" delete top(1000) from social_historymsgright where dateTime < ? ");
                pstmt.setString(1, dayAfter);
                historyMsgDeleteCount = pstmt.executeUpdate();
                Log.info("delete deleteSocialHistoryMsgRightForSqlServer Count={}", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgDeleteCount > 0);
        } catch (SQLException e) {
            Log.error("delete deleteSocialHistoryMsgRightForSqlServer error={}", e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * MySQL/PostgreSQL form of the social_historymsgright age cleanup, taking up to 1000 rows per
     * pass until a pass deletes none.
     */
    private void deleteSocialHistoryMsgRightForMySQL(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            int historyMsgDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("delete from social_historymsgright where dateTime < ? LIMIT 1000");
                pstmt.setString(1, dayAfter);
                historyMsgDeleteCount = pstmt.executeUpdate();
                Log.info("delete deleteSocialHistoryMsgRightForMySQL count : {} ", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgDeleteCount > 0);
        } catch (SQLException e) {
            Log.error("delete deleteSocialHistoryMsgRightForMySQL dayAfter : {} ,error : {} ", dayAfter, e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Oracle-family form of the social_historymsgright age cleanup, taking at most 999 rows per
     * pass because rownum < 1000 is strict.
     */
    private void deleteSocialHistoryMsgRightForOracle(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            int historyMsgDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("delete from social_historymsgright where dateTime < ? and rownum < 1000");
                pstmt.setString(1, dayAfter);
                historyMsgDeleteCount = pstmt.executeUpdate();
                Log.info("delete deleteSocialHistoryMsgRightForOracle Count={}", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgDeleteCount > 0);
        } catch (SQLException e) {
            Log.error("delete deleteSocialHistoryMsgRightForOracle error={}", e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Clears historyMsg and then HistoryMsgRecently with the same cutoff, each in 1000-row
     * batches. An SQLException in the first loop skips the second table, because both loops share
     * one try.
     */
    private void deleteHistoryMsgForMySQL(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            int historyMsgDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("delete from historyMsg where dateTime < ? LIMIT 1000");
                pstmt.setString(1, dayAfter);
                historyMsgDeleteCount = pstmt.executeUpdate();
                Log.info("delete historyMsg for Mysql count : {}", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgDeleteCount > 0);
            int historyMsgRecentlyDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("delete from HistoryMsgRecently where dateTime < ? LIMIT 1000");
                pstmt.setString(1, dayAfter);
                historyMsgRecentlyDeleteCount = pstmt.executeUpdate();
                Log.info("delete historyMsgRecentlyDeleteCount : {}", historyMsgRecentlyDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgRecentlyDeleteCount > 0);
        } catch (SQLException e) {
            Log.error("delete historyMsgForMySQL dayAfter : {} ,error : {} ", dayAfter, e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Oracle-family version of the two-table cleanup, first historyMsg and then
     * HistoryMsgRecently. Each pass removes at most 999 rows, and an error in the first loop also
     * skips the second.
     */
    private void deleteHistoryMsgForOracle(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            int historyMsgDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("delete from historyMsg where dateTime < ? and rownum < 1000");
                pstmt.setString(1, dayAfter);
                historyMsgDeleteCount = pstmt.executeUpdate();
                Log.info("delete deleteHistoryMsgForOracle Count={}", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgDeleteCount > 0);
            Log.info("now start delete historyMsgRecently .dayAfter:{}", dayAfter);
            int historyMsgRecentlyDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("delete from HistoryMsgRecently where dateTime < ? and rowNum < 1000");
                pstmt.setString(1, dayAfter);
                historyMsgRecentlyDeleteCount = pstmt.executeUpdate();
                Log.info("delete deleteHistoryMsgForOracle Count={}", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgRecentlyDeleteCount > 0);
            Log.info("delete historyMsgRecentlyDeleteCount count :{} ", historyMsgRecentlyDeleteCount);
        } catch (SQLException e) {
            Log.error("delete deleteHistoryMsgForOracle error={}", e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * SQL Server version of the two-table cleanup, using top(1000) for both historyMsg and
     * HistoryMsgRecently. The final log after the loop always shows 0, the count of the pass that
     * ended it.
     */
    private void deleteHistoryMsgForSqlServer(String dayAfter) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            int historyMsgDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement(" delete top(1000) from historyMsg where dateTime < ? ");
                pstmt.setString(1, dayAfter);
                historyMsgDeleteCount = pstmt.executeUpdate();
                Log.info("delete HistoryMsg ForSqlServer Count={}", historyMsgDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgDeleteCount > 0);
            int historyMsgRecentlyDeleteCount;
            do {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("  delete top(1000) from HistoryMsgRecently where dateTime < ?  ");
                pstmt.setString(1, dayAfter);
                historyMsgRecentlyDeleteCount = pstmt.executeUpdate();
                Log.info("historyMsgRecentlyDeleteCount : {} ", historyMsgRecentlyDeleteCount);
                DbConnectionManager.closeConnection(pstmt, con);
            } while (historyMsgRecentlyDeleteCount > 0);
            Log.info("historyMsgRecentlyDeleteCount : {} ", historyMsgRecentlyDeleteCount);
        } catch (SQLException e) {
            Log.error("delete deleteHistoryMsgForSqlServer error={}", e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Prints the cutoff string for a 40-day retention, computed from the current clock.
     */
    public static void main(String[] args) {
        System.out.println(getDayAfter(40));
    }

    /**
     * Returns today's date minus the given number of days, formatted as yyyy-MM-dd. It is static,
     * so main can call it without an instance.
     */
    private static String getDayAfter(int retainHistoryMsgDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int day = c.get(Calendar.DAY_OF_MONTH);
        // The day of month can go to zero or below here; Calendar's default lenient mode carries
        // that back into earlier months. On the 5th with 40 days kept, the field becomes -35, and
        // the result is the day 40 days before today.
        c.set(Calendar.DAY_OF_MONTH, day - retainHistoryMsgDay);
        //时间格式化
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * 用于删除 Social_IMRecentConver，Social_IMConversation的过期数据
     *
     * @param dayAfter
     * @return
     * @throws ParseException
     */
    private long getDayAfterStamp(String dayAfter) throws ParseException {
        // Parsing yyyy-MM-dd gives midnight at the start of that day in the default time zone.
        // Rows with lasttime during the cutoff day itself are therefore kept.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = simpleDateFormat.parse(dayAfter);
        long ts = date.getTime();
        return ts;
    }

    private long getNoSenderMsgDate(int retainHistoryMsgDay) {
        long current = System.currentTimeMillis();
        long temp = retainHistoryMsgDay * 24 * 60 * 60 * 1000L;
        return current - temp;
    }

    public void destoryCache() {
    }

    /**
     * Builds the orphan-delete statement, with SQL Server top (n) syntax as the fallback for any
     * type not matched below. The Oracle-family form uses rowNum <= pageSize, so all three forms
     * remove up to pageSize rows per execution. Rows are matched by msgid not in historymsg.
     */
    private String getSql(int pageSize) {
        String sql = "delete top (" + pageSize + ") from Social_historyMsgRight where msgid not in (select msgid from historymsg)";
        if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
            sql = "delete from Social_Historymsgright where msgid not in( select msgid from historyMsg ) and rowNum <=" + pageSize;
        } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
            sql = "delete from social_historymsgright where msgid not in (select msgid from historymsg) limit " + pageSize;
        }
        return sql;
    }

    private String getSqlForDeduplication(int pageSize) {
        // The SQL Server fallback takes the top pageSize group maxima and deletes those ids. For
        // each duplicated (userId, msgId) pair, only the row with the largest id goes.
        String sql = "delete from social_historymsgright where id in (select top " + pageSize + " max(id) as id from social_historymsgright group by userId,msgId having count(*) > 1)";
        if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
            // The Oracle-family form nests the grouped ids in an inner query and numbers them with
            // rownum. The rownum <= pageSize filter caps how many group maxima are deleted; rn >=
            // 1 holds for every numbered row.
            sql = "delete from social_historymsgright where id in "
                    + "(select id from (select A.*, rownum rn from "
                    + "(select max(id) as id from social_historymsgright group by userId,msgId having count(*) > 1) A "
                    + "where rownum <= " + pageSize + ") where rn >= 1) ";
        } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
            // The grouped subquery is read through a derived table: MySQL takes neither LIMIT in
            // an IN subquery nor a subquery on the table being deleted from.
            sql = "delete from social_historymsgright where id in (select id from (select max(id) as id from social_historymsgright group by userId,msgId having count(*) > 1 limit " + pageSize + ") A)";
        }
        return sql;
    }
}
