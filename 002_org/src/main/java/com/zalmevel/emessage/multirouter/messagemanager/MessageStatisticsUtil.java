/*
 * Moves yesterday's message counters from Redis into relational statistics tables and rolls them
 * up by month and year. recordMsg2Redis runs once per message: it adds to send and receive
 * counters in per-user and per-conversation Redis hashes keyed by today's date, and registers
 * those keys in date-stamped sorted-set queues. run, as a TimerTask, later drains yesterday's
 * three queues in small batches, inserts day rows, deletes the drained keys, and then recomputes
 * month and year totals for each user it touched. The two sides share only the key prefixes below,
 * so any key recordMsg2Redis builds must keep the shape that run strips or splits.
 */
package com.zalmevel.emessage.multirouter.messagemanager;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduled as a TimerTask, so run executes on the timer's thread; recordMsg2Redis and the date
 * helpers are static and need no instance.
 */
public class MessageStatisticsUtil extends TimerTask{
    
    private static final Logger Log = LoggerFactory.getLogger(MessageStatisticsUtil.class);
    
    /**
     * Sorted set per day (prefix plus yyyy-MM-dd) whose members are the per-user counter hash keys
     * that run must drain.
     */
    private static final String REDIS_LIST_KEY = "msg:statistic:queue:";
    
    /**
     * Per-user counter hash prefix; a full key is this prefix, the day, a colon and the user id,
     * holding sendCount and receiveCount fields.
     */
    private static final String MSG_STATISTIC = "msg:statistic:";
    
    /**
     * Prefix of the per-user sorted set of one-to-one targets for a day; run tests for this prefix
     * to pick targetType 1.
     */
    private static final String MSG_STATISTICSIGN = "msg:statistic:sing:";
    
    /**
     * Prefix of the per-user sorted set of group targets for a day; run maps it to targetType 2.
     */
    private static final String MSG_STATISTICGROUP = "msg:statistic:group:";
    
    /**
     * Daily queue whose members are the per-user target-set keys built from the two prefixes
     * above.
     */
    private static final String MSG_STATISTICSIGN_QUEUE = "msg:statistic:sing:queue:";
    
    /**
     * Per-conversation counter hash prefix for one-to-one chats; a full key is prefix, day,
     * targetId and userId joined by colons.
     */
    private static final String Redis_Conversation_targetId_key_sign = "msg:statistic:sign:targetid:";
    
    private static final String Redis_Conversation_targetId_key_group = "msg:statistic:group:targetid:";
    
    /**
     * Daily queue of the per-conversation counter hash keys from both conversation prefixes.
     */
    private static final String Redis_Conversation_targetId_key_Queue = "msg:statistic:targetid:queue:";
    
    
    

    /**
     * Works in three drain phases followed by two roll-up phases; the roll-ups read the day tables
     * the drain phases just filled, so they must come last.
     */
    @Override
    public void run() {
        Log.info("MessageStatisticsUtil TimeTask start");
        try {
             
            RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
            // All three strings come from separate clock reads, so a run straddling midnight could
            // in principle pair a day with a different month; each is computed once here and
            // reused for every key in the run.
            String lastDay = getLastDate();
            String lastDayMonth = getLastDateMonth();
            String lastDayYear = getLastDateYear();
            Set<String> msgStatistisQueue = null;
            // Collects each user whose day row was written, so their month and year totals are
            // rebuilt once after the loop instead of once per hash.
            Set<String> syncUserList = new HashSet<String>();
            // Reads the queue by index range 0 to 9 and repeats; the loop ends only once the queue
            // reads back empty, so the batchZrem at the end of each pass is what lets it advance
            // to the next members.
            while ((msgStatistisQueue = redisPoolMgr.zrange(REDIS_LIST_KEY + lastDay, 0, 9)).size() > 0) {
                
                for (String hashKey : msgStatistisQueue) {
                    try {
                        Map<String, String> userMap = redisPoolMgr.hgetall(hashKey);
                        int sendCount = 0;
                        // A missing hash or missing field leaves the count at 0, so a user who
                        // only received gets sendCount 0; a non-numeric field throws and is logged
                        // by the per-key catch below without stopping the batch.
                        if (userMap!=null&&userMap.containsKey("sendCount")) {
                            sendCount = Integer.parseInt(userMap.get("sendCount"));
                        }
                        int receiveCount = 0;
                        if (userMap!=null&&userMap.containsKey("receiveCount")) {
                            receiveCount = Integer.parseInt(userMap.get("receiveCount"));
                        }
                        // Strips the prefix to recover the id, e.g. key msg:statistic:D:u42 with
                        // lastDay D gives u42.
                        String userId = hashKey.replace(MSG_STATISTIC + lastDay + ":", "");
                        recordData2Db(sendCount, receiveCount, userId, lastDay, lastDayMonth, lastDayYear);
                        syncUserList.add(userId);
                    } catch (Exception e) {
                        Log.error("MessageStatisticsUtil ,sync data error :{},hashKey:{},e :{} ",e.getMessage(),hashKey,e);
                    }
                }
                // The batch is removed from the queue and its hashes deleted even when some keys
                // failed above, so a failed key is logged and not retried on a later run.
                redisPoolMgr.batchZrem(REDIS_LIST_KEY + lastDay,msgStatistisQueue);
                redisPoolMgr.batchDel(msgStatistisQueue);
            }
            
            Log.info("MessageStatisticsUtil TimeTask start static chat .");
            Set<String> syncSignList = new HashSet<String>();
            Set<String> syncUserSignList = new HashSet<String>();
            // Second drain: each member is a per-user sorted set of conversation targets for
            // yesterday.
            while ((syncSignList = redisPoolMgr.zrange(MSG_STATISTICSIGN_QUEUE + lastDay, 0, 9)).size() > 0) {
                for (String zaddKey : syncSignList) {
                    try {
                        // Range 0 to -1 reads the whole set, so every distinct target of that user
                        // and type for the day is inserted as one row.
                        Set<String> targetIds = redisPoolMgr.zrange(zaddKey, 0l, -1l);
                        String userId = null;
                        int targetType = 0;
                        // The one-to-one prefix is checked first; a key matching neither prefix
                        // leaves targetType 0 and userId null, and these are passed on as they
                        // are.
                        if (zaddKey!=null&&zaddKey.contains(MSG_STATISTICSIGN)) {
                            targetType = 1;
                            userId = zaddKey.replace(MSG_STATISTICSIGN + lastDay + ":", "");
                        } else if(zaddKey!=null&&zaddKey.contains(MSG_STATISTICGROUP)){
                            targetType = 2;
                            userId = zaddKey.replace(MSG_STATISTICGROUP + lastDay + ":", "");
                        }
                       
                        // Writes one row per target, so the month and year methods can later count
                        // distinct targetId values.
                        record2DbSignDay(userId,targetType,targetIds,lastDay,lastDayMonth,lastDayYear);
                        syncUserSignList.add(userId);
                    } catch (Exception e) {
                        Log.error("MessageStatisticsUtil ,sync data error :{},zaddKey:{},e :{} ",e.getMessage(),zaddKey,e);
                    }
                }
                redisPoolMgr.batchZrem(MSG_STATISTICSIGN_QUEUE + lastDay,syncSignList);
                redisPoolMgr.batchDel(syncSignList);
            }
            Log.info("Redis_Conversation_targetId_key_Queue TimeTask start static chat .");
             //统计每个单人/讨论组会话的发送和接受的条数
            Set<String> syncTargetList = new HashSet<String>();
            Set<String> syncTargetUserList = new HashSet<String>();
            // Third drain: per-conversation hashes carrying how many messages this user sent to or
            // received from one target yesterday.
            while ((syncTargetList = redisPoolMgr.zrange(Redis_Conversation_targetId_key_Queue + lastDay, 0, 9)).size() > 0) {
                for (String targetIdKey : syncTargetList) {
                    Map<String, String> userMap = redisPoolMgr.hgetall(targetIdKey);
                    int sendCount = 0;
                    if (userMap!=null&&userMap.containsKey("sendCount")) {
                        sendCount = Integer.parseInt(userMap.get("sendCount"));
                    }
                    int receiveCount = 0;
                    if (userMap!=null&&userMap.containsKey("receiveCount")) {
                        receiveCount = Integer.parseInt(userMap.get("receiveCount"));
                    }
                    // Any key without the group prefix is stored as type "1"; the type is kept as
                    // a string here but the chat-day tables elsewhere receive it via setInt.
                    String targetType = "1";
                    if (targetIdKey!=null&&targetIdKey.contains(Redis_Conversation_targetId_key_group)) {
                        targetType = "2";
                    }
                    // Positions follow the key layout: for msg:statistic:sign:targetid:D:t7:u42
                    // the split gives msg, statistic, sign, targetid, D, t7, u42, so index 5 is
                    // the target and 6 the user; the day string has no colon so it stays one part.
                    String tarStr[] = targetIdKey.split(":");
                    String userId = tarStr[6];
                    String targetId = tarStr[5];
                    syncTargetUserList.add(userId);
                    record2DbSignDayChat(userId,targetId,sendCount,receiveCount,targetType,lastDay,lastDayMonth,lastDayYear);
                }
                redisPoolMgr.batchZrem(Redis_Conversation_targetId_key_Queue + lastDay,syncTargetList);
                redisPoolMgr.batchDel(syncTargetList);
            }
            
            Log.info("MessageStatisticsUtil TimeTask start record2Db 111  ");
            // Month must be rebuilt before year because the year total is summed from the month
            // table.
            for (String userId : syncUserList) {
                record2Date2DbMonth(userId,lastDayMonth,lastDayYear);
                record2Date2DbYear(userId,lastDayYear);
            }
            Log.info("MessageStatisticsUtil TimeTask start record2Db 2222  ");
            //通过单聊/讨论组统计数据统计单聊会话数量和群聊会话数量
            for (String userId : syncUserSignList) {
                record2DbSignMonth(userId,lastDayMonth,lastDayYear);
                record2DbSignYear(userId,lastDayYear);
            }
            
        } catch (Exception e) {
            Log.error("MessageStatisticsUtil TimeTask error . e:{} ,msg:{} ",e.getMessage(),e);
        }
        Log.info("MessageStatisticsUtil TimeTask end");
    }
    
    // 插入天会话统计表数据
    public void record2DbSignDayChat(String userId, String targetId, int sendCount, int receiveCount, String targetType, String day,String month,String year) {
        
        // Plain insert with no existence check, so each conversation hash drained once yields one
        // day row; a given hash is deleted after its batch, which keeps it from being inserted
        // again by later runs.
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = DbConnectionManager.getConnection();
            String sql = " insert into  OFCONVERSTATISDAY (userId,targetId,targetType,day,month,year,sendCount,receiveCount) Values (?,?,?,?,?,?,?,?) ";
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, userId);
            pstmt.setString(2, targetId);
            pstmt.setString(3, targetType);
            pstmt.setString(4, day);
            pstmt.setString(5, month);
            pstmt.setString(6, year);
            pstmt.setInt(7, sendCount);
            pstmt.setInt(8, receiveCount);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            Log.error("record2DbSignDayChat ,error :{} ,e :{} ,userId :{} ,targetId :{} ,sendCount:{},receiveCount :{} ,day :{} ",e.getMessage(),e,userId,targetId,sendCount,receiveCount,day);
        } finally {
        	DbConnectionManager.closeConnection(pstmt, con);
        }
    }
    
    //生成会话统计的年数据
    public void record2DbSignYear(String userId, String year) {
        // Counts distinct targets across all day rows of the year, so a target contacted on many
        // days counts once; the same statement runs twice, with targetType 1 then 2.
        String sqlChatCount = " select count(DISTINCT targetId) as chatCount from OFMSGSTATISTICCHATDAY where userId = ? and year = ? and targetType = ?  ";
        
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlChatCount);
            pstmt.setString(1, userId);
            pstmt.setString(2, year);
            pstmt.setInt(3, 1);
            rs = pstmt.executeQuery();
            // count always yields one row, so the loop reads it once; 0 remains only if the query
            // yields nothing.
            int chatCount = 0;
            while (rs.next()) {
                chatCount = rs.getInt("chatCount");
            }
            // Closes the first result and statement before reusing the variables on the same
            // connection; the finally block closes only the last ones assigned.
            DbConnectionManager.closeStatement(rs, pstmt);
            
            int groupChatCount = 0;
            pstmt = con.prepareStatement(sqlChatCount);
            pstmt.setString(1, userId);
            pstmt.setString(2, year);
            pstmt.setInt(3, 2);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                groupChatCount = rs.getInt("chatCount");
            }
            
            // Select-then-update-or-insert keeps one row per user and year, and the counts are
            // overwritten rather than added, so rerunning gives the same totals.
            String sqlSelectYear = " select * from OFMSGSTATISTICCHATYEAR where userId = ? and year = ? ";
            
            DbConnectionManager.closeStatement(rs, pstmt);
            pstmt = con.prepareStatement(sqlSelectYear);
            pstmt.setString(1, userId);
            pstmt.setString(2, year);
            rs = pstmt.executeQuery();
            // A row already exists for this user and year, so it is overwritten with the freshly
            // counted totals.
            if (rs.next()) {
                DbConnectionManager.closeStatement(rs, pstmt);
                String sqlUpdateMonth = " UPDATE OFMSGSTATISTICCHATYEAR set chatCount = ?,groupChatCount= ? where userId = ? and year = ? ";
                pstmt = con.prepareStatement(sqlUpdateMonth);
                pstmt.setInt(1, chatCount);
                pstmt.setInt(2, groupChatCount);
                pstmt.setString(3, userId);
                pstmt.setString(4, year);
                pstmt.executeUpdate();
            } else {
                DbConnectionManager.closeStatement(rs, pstmt);
                String sqlInsertMonth = " INSERT INTO OFMSGSTATISTICCHATYEAR (userId,year,chatCount,groupChatCount) VALUES (?,?,?,?) ";
                pstmt = con.prepareStatement(sqlInsertMonth);
                pstmt.setString(1, userId);
                pstmt.setString(2, year);
                pstmt.setInt(3, chatCount);
                pstmt.setInt(4, groupChatCount);
                pstmt.executeUpdate();
            }
            
        } catch (SQLException e) {
            Log.error("record2DbSignYear,userId : {} ,month :{} ,error :{} ,e :{} ",userId,year,e.getMessage(),e);
        } finally {
        	DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }
    
    
    //生成会话统计的月数据
    public void record2DbSignMonth(String userId, String month, String year) {
        // Same as the year method but filtered by the yyyy-MM month string, e.g. 3 distinct
        // one-to-one targets and 1 group across the month give chatCount 3 and groupChatCount 1.
        String sqlChatCount = " select count(DISTINCT targetId) as chatCount from OFMSGSTATISTICCHATDAY where userId = ? and month = ? and targetType = ?   ";
        
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlChatCount);
            pstmt.setString(1, userId);
            pstmt.setString(2, month);
            pstmt.setInt(3, 1);
            rs = pstmt.executeQuery();
            int chatCount = 0;
            while (rs.next()) {
                chatCount = rs.getInt("chatCount");
            }
            int groupChatCount = 0;
            DbConnectionManager.closeStatement(rs, pstmt);
            pstmt = con.prepareStatement(sqlChatCount);
            pstmt.setString(1, userId);
            pstmt.setString(2, month);
            pstmt.setInt(3, 2);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                groupChatCount = rs.getInt("chatCount");
            }
            
            // Upsert keyed by user and month; year is written only on insert, since it cannot
            // change for a given month.
            String sqlSelectmonth = " select * from OFMSGSTATISTICCHATMONTH where userId = ? and month = ? ";
            
            DbConnectionManager.closeStatement(rs, pstmt);
            pstmt = con.prepareStatement(sqlSelectmonth);
            pstmt.setString(1, userId);
            pstmt.setString(2, month);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                DbConnectionManager.closeStatement(rs, pstmt);
                String sqlUpdateMonth = " UPDATE OFMSGSTATISTICCHATMONTH set chatCount = ?,groupChatCount=? where userId = ? and month = ? ";
                pstmt = con.prepareStatement(sqlUpdateMonth);
                pstmt.setInt(1, chatCount);
                pstmt.setInt(2, groupChatCount);
                pstmt.setString(3, userId);
                pstmt.setString(4, month);
                pstmt.executeUpdate();
                
            } else {
                DbConnectionManager.closeStatement(rs, pstmt);
                String sqlInsertMonth = " INSERT INTO OFMSGSTATISTICCHATMONTH (userId,month,year,chatCount,groupChatCount) VALUES (?,?,?,?,?) ";
                pstmt = con.prepareStatement(sqlInsertMonth);
                pstmt.setString(1, userId);
                pstmt.setString(2, month);
                pstmt.setString(3, year);
                pstmt.setInt(4, chatCount);
                pstmt.setInt(5, groupChatCount);
                pstmt.executeUpdate();
            }
            
        } catch (SQLException e) {
            Log.error("record2DbSignMonth,userId : {} ,month :{} ,year :{} ,error :{} ,e :{} ",userId,month,year,e.getMessage(),e);
        } finally {
        	DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }
    
    

    //记录每个用户的天会话量数据
    private void record2DbSignDay(String userId, int targetType, Set<String> targetIds, String day,String month ,String year) {
        // All targets go into one batch on one statement, so one round of executeBatch writes
        // every row for this user and type.
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = DbConnectionManager.getConnection();
            // Keeps no counts, only the fact of contact: one row per user, target, type and day.
            String insertOFmsgstaChatDay = " INSERT INTO  OFMSGSTATISTICCHATDAY (userId,targetId,targetType,day,month,year) VALUES (?,?,?,?,?,?) ";
            pstmt = con.prepareStatement(insertOFmsgstaChatDay);
            for (String targetId : targetIds) {
                pstmt.setString(1, userId);
                pstmt.setString(2, targetId);
                pstmt.setInt(3, targetType);
                pstmt.setString(4, day);
                pstmt.setString(5, month);
                pstmt.setString(6, year);
                pstmt.addBatch();
            }
            
            // With an empty target set the batch holds nothing to execute; a SQLException anywhere
            // in the batch is logged with the whole target set.
            pstmt.executeBatch();
            pstmt.clearBatch();
        } catch (SQLException e) {
            Log.error("record2DbSignDay,userId :{} ,targetIds :{} ,day :{} ,month :{} .year :{} ,error :{} ,e :{} ",userId,targetIds,day,month,year,e.getMessage(),e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }
    
    //月数据汇总到年
    public void record2Date2DbYear(String userId, String year) {
        
        // Sums the month rows of the year; an empty match makes SUM return SQL NULL, which getInt
        // reads as 0, so the year row is then written with zeros.
        String sqlStatisYear = " select sum(sendCount) as yearSendCount,sum(receiveCount) as yearReceiveCount from OFMSGSTATISTICMONTH where userId = ? and year = ? ";
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlStatisYear);
            pstmt.setString(1, userId);
            pstmt.setString(2, year);
            rs = pstmt.executeQuery();
            // Aggregate query without GROUP BY yields one row, so the loop assigns once.
            int yearSendCount = 0, yearReceiveCount = 0;
            while (rs.next()) {
                yearSendCount = rs.getInt("yearSendCount");
                yearReceiveCount = rs.getInt("yearReceiveCount");
                
            }
            DbConnectionManager.closeStatement(rs, pstmt);
            String sqlSelYearData = " SELECT * FROM  OFMSGSTATISTICYEAR WHERE userId = ? and year = ? ";
            pstmt = con.prepareStatement(sqlSelYearData);
            pstmt.setString(1, userId);
            pstmt.setString(2, year);
            rs = pstmt.executeQuery();
            // Only the statement is closed before reassigning; the result set from this query
            // stays open until the finally block closes whichever one is held last.
            if (rs.next()) {
                DbConnectionManager.closeStatement(pstmt);
                String sqlUpdateYearData = " UPDATE OFMSGSTATISTICYEAR set sendCount = ? , receiveCount = ? WHERE userId = ? and year = ? ";
                pstmt = con.prepareStatement(sqlUpdateYearData);
                pstmt.setInt(1, yearSendCount);
                pstmt.setInt(2, yearReceiveCount);
                pstmt.setString(3, userId);
                pstmt.setString(4, year);
                pstmt.executeUpdate();
            } else {
                DbConnectionManager.closeStatement(pstmt);
                String sqlInsertYearData = "  INSERT INTO  OFMSGSTATISTICYEAR (userId,year,sendCount,receiveCount) Values (?,?,?,?)  ";
                pstmt = con.prepareStatement(sqlInsertYearData);
                pstmt.setString(1, userId);
                pstmt.setString(2, year);
                pstmt.setInt(3, yearSendCount);
                pstmt.setInt(4, yearReceiveCount);
                pstmt.executeUpdate();
            }
            
        } catch (Exception e) {
            Log.error("record2Date2DbYear ,userId :{} ,year :{} ,error :{} ,e :{} ",userId,year,e.getMessage(),e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }
    
    //天数据汇总到月
    public void record2Date2DbMonth(String userId, String month, String year) {
        
        // Sums every day row of the month for the user, e.g. days with sends 4 and 6 give
        // monthSendCount 10; recomputing from the day table, rather than adding yesterday's
        // counts, keeps reruns from doubling totals.
        String sqlStatisMonth = " select sum(sendCount) as monthSendCount,sum(receiveCount) as monthReceiveCount from OFMSGSTATISTICDAY where userId = ? and month = ? ";
        
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlStatisMonth);
            pstmt.setString(1, userId);
            pstmt.setString(2, month);
            rs = pstmt.executeQuery();
            // Both stay 0 when SUM yields NULL, which happens if the user has no day rows for the
            // month.
            int monthSendCount = 0, monthReceiveCount = 0;
            while (rs.next()) {
                monthSendCount = rs.getInt("monthSendCount");
                monthReceiveCount = rs.getInt("monthReceiveCount");
                
            }
            DbConnectionManager.closeStatement(rs, pstmt);
            String sqlSelMonthData = " select * from OFMSGSTATISTICMONTH where userId = ? and month = ? ";
            pstmt = con.prepareStatement(sqlSelMonthData);
            pstmt.setString(1, userId);
            pstmt.setString(2, month);
            rs = pstmt.executeQuery();
            // One row per user and month: existing rows get the new sums, otherwise a row carrying
            // month and year is inserted so the year method can filter by year.
            if (rs.next()) {
                String sqlUpdateMonthData = " UPDATE OFMSGSTATISTICMONTH set sendCount = ? , receiveCount = ? WHERE userId = ? and month = ? ";
                DbConnectionManager.closeStatement(pstmt);
                pstmt = con.prepareStatement(sqlUpdateMonthData);
                pstmt.setInt(1, monthSendCount);
                pstmt.setInt(2, monthReceiveCount);
                pstmt.setString(3, userId);
                pstmt.setString(4, month);
                pstmt.executeUpdate();
            } else {
                String sqlInsertMonthData = " INSERT INTO  OFMSGSTATISTICMONTH (userId,month,year,sendCount,receiveCount) Values (?,?,?,?,?) ";
                DbConnectionManager.closeStatement(pstmt);
                pstmt = con.prepareStatement(sqlInsertMonthData);
                pstmt.setString(1, userId);
                pstmt.setString(2, month);
                pstmt.setString(3, year);
                pstmt.setInt(4, monthSendCount);
                pstmt.setInt(5, monthReceiveCount);
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            Log.error("record2Date2DbMonth ,userId :{} ,month :{} ,year :{} ,error :{} ,e :{} ",userId,month,year,e.getMessage(),e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }
    
    //天数据汇总到每个用户的每天
    private void recordData2Db(int sendCount, int receiveCount, String userId, String day,String month ,String year) {
        // Plain insert per drained user hash; month and year come from the run, not from the key.
        String sql = " INSERT INTO  OFMSGSTATISTICDAY (userId,day,month,year,sendCount,receiveCount) VALUES (?,?,?,?,?,?) ";
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, userId);
            pstmt.setString(2, day);
            pstmt.setString(3, month);
            pstmt.setString(4, year);
            pstmt.setInt(5, sendCount);
            pstmt.setInt(6, receiveCount);
            pstmt.execute();
        } catch (SQLException e) {
            Log.error("recordData2Db ,userId :{} ,day :{} ,month :{} ,year :{} ,error :{} ,e :{} ",userId,day,month,year,e.getMessage(),e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }
    
    /**
     * Called per message: the sender gets one sendCount, each other listed user one receiveCount,
     * both per user and per conversation with targetId; targetType 2 selects the group key
     * prefixes, and only 1 and 2 register target sets and conversation keys in queues.
     */
    public static void recordMsg2Redis(String fromUserId, List<String> userIds,int targetType,String targetId) {
        
        try {
            
            // Keys use today's date while run reads yesterday's, so counts recorded today are
            // drained by the next day's run.
            String keyTemp = getTodayDay();
            // Copies the list so removing the sender does not alter the caller's list; a null
            // userIds throws here and is logged by the catch; List.remove(Object) drops only the
            // first occurrence of the sender.
            List<String> receiveIds = new ArrayList<>(userIds);
            if (receiveIds!=null&&receiveIds.contains(fromUserId)) {
                receiveIds.remove(fromUserId);
            }
            Set<String> set = new HashSet<String>();
            List<String> redisKey = new ArrayList<String>();
            Map<String,Map<String,Long>> keys_map = new HashMap<>();
            
            // Per-user counter key for the sender, in the shape run strips back to the user id.
            String fromUserKey = MSG_STATISTIC + keyTemp + ":" + fromUserId;
            String fromSetKey = MSG_STATISTICSIGN + keyTemp + ":" + fromUserId;
            if(2 == targetType){
            	fromSetKey = MSG_STATISTICGROUP + keyTemp + ":" + fromUserId;
            }
            
            Set<String> chatStatisticsSet = new HashSet<String>();
            // Conversation key layout is prefix, day, targetId, userId; run splits on colons and
            // relies on these exact positions.
            String signChatSendOrReceCount = Redis_Conversation_targetId_key_sign  + keyTemp + ":" + targetId + ":" + fromUserId;
            if(2 == targetType){
            	signChatSendOrReceCount = Redis_Conversation_targetId_key_group  + keyTemp + ":" + targetId + ":" + fromUserId;
            }
            // Each map entry is one hash key with its field and increment of 1 for batchHincrBy;
            // map keys are unique, so a receiver listed twice is counted once per call.
            Map<String,Long> fromUserSendCount =  new HashMap<String,Long>();
            fromUserSendCount.put("sendCount", 1l);
            keys_map.put(signChatSendOrReceCount, fromUserSendCount);
            
            chatStatisticsSet.add(signChatSendOrReceCount);
            set.add(fromSetKey);
            redisKey.add(fromUserKey);
            Map<String,Long> fromUserMap = new HashMap<String,Long>();
            fromUserMap.put("sendCount", 1l);
            keys_map.put(fromUserKey, fromUserMap);
            
            // Every remaining id is treated as a receiver; with the sender removed, an empty list
            // leaves only the sender's send counts.
            for (String receiveId : receiveIds) {
                String receiveKey = MSG_STATISTIC + keyTemp + ":" + receiveId;
                String setKey = MSG_STATISTICSIGN + keyTemp + ":" + receiveId;
                if(2 == targetType){
                	setKey = MSG_STATISTICGROUP + keyTemp + ":" + receiveId;
                }
                set.add(setKey);
                redisKey.add(receiveKey);
                Map<String,Long> receiveMap = new HashMap<>();
                receiveMap.put("receiveCount", 1l);
                keys_map.put(receiveKey, receiveMap);
                
                String signChatreceCount = Redis_Conversation_targetId_key_sign + keyTemp + ":" + targetId + ":" + receiveId;
                if(2 == targetType){
                	signChatreceCount = Redis_Conversation_targetId_key_group + keyTemp + ":" + targetId + ":" + receiveId;
                }
                Map<String,Long> receiceCount =  new HashMap<String,Long>();
                receiceCount.put("receiveCount", 1l);
                keys_map.put(signChatreceCount, receiceCount);
                chatStatisticsSet.add(signChatreceCount);
            }
            // The queue score is the current time in milliseconds; the queue names carry the day,
            // so run finds them by yesterday's date.
            String redisListKey = REDIS_LIST_KEY + keyTemp;
            RedisPoolMgr.getInstance().batchzaddKey(redisListKey, System.currentTimeMillis(), redisKey, 259200);
            RedisPoolMgr.getInstance().batchHincrBy(keys_map);
            // Per-user counts above are queued for every targetType, while conversation and
            // target-set entries are queued only for 1 and 2; the conversation hashes are still
            // incremented for other types.
            if (1 == targetType||2 == targetType) {
                RedisPoolMgr.getInstance().batchzaddKey(set, System.currentTimeMillis(), targetId, 259200);
                RedisPoolMgr.getInstance().batchzaddKey(MSG_STATISTICSIGN_QUEUE + keyTemp, System.currentTimeMillis(), set, 259200);
                //统计每个单人/讨论组会话的发送和接受条数进行统计
                RedisPoolMgr.getInstance().batchzaddKey(Redis_Conversation_targetId_key_Queue + keyTemp, System.currentTimeMillis(), chatStatisticsSet, 259200);
            }
            
        } catch (Exception e) {
            Log.error("recordMsg2Redis ,fromUserId :{} ,userIds:{} ,error :{} ,e :{} ",fromUserId,userIds,e.getMessage(),e);
        }
        
    }
    
    /**
     * Prints the three date strings run would use, for checking the yesterday computation by hand.
     */
    public static void main(String[] args) {
        
        System.out.println(getLastDate());
        System.out.println(getLastDateYear());
        System.out.println(getLastDateMonth());
        
    }
    
    /**
     * Each helper builds its own SimpleDateFormat, so no formatter instance is shared between the
     * timer thread and message threads.
     */
    private static String getLastDate() {
        Long todayTime = System.currentTimeMillis();
        SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        
        // Subtracts 86,400,000 ms, which fits in an int before widening to long, and formats in
        // the default time zone as yyyy-MM-dd.
        return SDF_ALL_TIME_FORMAT.format(todayTime - 1000 * 24 * 60 * 60);
    }
    
    /**
     * Year of the same yesterday instant, used as the year column and roll-up filter.
     */
    private static String getLastDateYear() {
        Long todayTime = System.currentTimeMillis();
        SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy");
        
        return SDF_ALL_TIME_FORMAT.format(todayTime - 1000 * 24 * 60 * 60);
    }
    
    /**
     * yyyy-MM of yesterday; for the first day of a month this gives the previous month, matching
     * the day being drained.
     */
    private static String getLastDateMonth() {
        Long todayTime = System.currentTimeMillis();
        SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM");
        
        return SDF_ALL_TIME_FORMAT.format(todayTime - 1000 * 24 * 60 * 60);
    }
    
    /**
     * Today's date in the same yyyy-MM-dd shape as getLastDate, so keys written today match the
     * names the next day's run reads.
     */
    private static String getTodayDay() {
        SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        return SDF_ALL_TIME_FORMAT.format(new Date());
    }
    
}
