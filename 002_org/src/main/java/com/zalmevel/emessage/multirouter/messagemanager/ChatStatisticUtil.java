/*
 * Builds per-user chat and message statistics from pre-aggregated statistic tables, for one of
 * five report kinds chosen by a string. The public entry method splits a comma-separated user list
 * and dispatches to one private query method per kind. Each of these opens a single pooled
 * connection, loops over the users and runs several prepared statements in turn, building one map
 * per user. Statements that pick a top row are written in three SQL dialects, chosen from the
 * detected database type. Two small date helpers turn yyyy-MM-dd strings into epoch milliseconds
 * or an inclusive day count.
 */
package com.zalmevel.emessage.multirouter.messagemanager;

import com.zalmevel.util.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, so one instance can serve any number of calls; each query method gets
 * and releases its own connection.
 */
public class ChatStatisticUtil {

    private static final Logger Log = LoggerFactory.getLogger(ChatStatisticUtil.class);

    /**
     * Only the parameters the chosen kind needs are read: year for "year", month for "month",
     * fromDate and toDate for "date" and "message", and datetime for "group". Any other
     * searchType, including null, matches no branch, so the empty list built first is returned
     * without touching the database.
     */
    public List<Map<String, Object>> chatStatisticUtil(String userIds, String searchType, String year, String month,
            String fromDate, String toDate, String datetime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // A null or empty userIds gives an empty list, so the chosen query method loops zero times
        // and returns an empty result.
        List<String> userIdList = str2List(userIds);
        if ("year".equals(searchType)) {
            result = getYear(userIdList, year);
        } else if ("month".equals(searchType)) {
            result = getMonth(userIdList, month);
        } else if ("date".equals(searchType)) {
            result = getDate(userIdList, fromDate, toDate);
        } else if ("group".equals(searchType)) {
            result = getGroup(userIdList, datetime);
        } else if ("message".equals(searchType)) {
            result = getAvgSignChat(userIdList, fromDate, toDate);
        }
        return result;
    }

    /**
     * This builds, per user over an inclusive day range, the average single chats per day, the
     * distinct group chats, the groups the user administers, the top five single-chat partners,
     * whether the user sent or received messages, and the groups created. The range bounds are
     * yyyy-MM-dd strings, and both ends are inclusive in every query.
     */
    private List<Map<String, Object>> getAvgSignChat(List<String> userIds, String fromDate, String toDate) {
        // Maps are added to the result only once a user's last query has finished, so on an
        // SQLException the caller gets complete maps for the users handled before the failing one
        // and nothing for that user.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Computed once before the loop because the day range is the same for every user; it
        // serves as the divisor for the per-day average.
        int dateCount = getDatePoor(fromDate, toDate);
        try {
            con = DbConnectionManager.getConnection();

            // One resource triple is reused across every query; each statement and result set is
            // closed before the variables are reassigned, so only one stays open at a time and the
            // finally block closes the last one.
            for (String userId : userIds) {
                String sql = " SELECT COUNT(1) as signChatCount from OFMSGSTATISTICCHATDAY where targetType = '1' and userid = ? and day >= ? and day <= ? ";
                pstmt = con.prepareStatement(sql);
                Map<String, Object> map = new HashMap<String, Object>();

                map.put("userId", userId);
                pstmt.setString(1, userId);
                pstmt.setString(2, fromDate);
                pstmt.setString(3, toDate);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    int signChatCount = rs.getInt("signChatCount");
                    // Integer division truncates: 10 single-chat rows over a 3-day range give 10 /
                    // 3 = 3. The divisor comes from getDatePoor, which returns 1 when either date
                    // cannot be parsed.
                    int avgSignChat = signChatCount / dateCount;
                    map.put("avgSignChat", avgSignChat);
                }
                // Must run before pstmt and rs are reassigned, or the earlier statement would stay
                // open until the connection is closed.
                DbConnectionManager.closeStatement(rs, pstmt);

                // 群聊数
                String sqlGroupChatCount = " SELECT count(DISTINCT targetId) as groupChatCount from OFMSGSTATISTICCHATDAY where targetType = '2' and userid = ? and day >= ? and day <= ? ";
                pstmt = con.prepareStatement(sqlGroupChatCount);
                pstmt.setString(1, userId);
                pstmt.setString(2, fromDate);
                pstmt.setString(3, toDate);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    int groupChatCount = rs.getInt("groupChatCount");
                    map.put("groupChatCount", groupChatCount);
                }
                DbConnectionManager.closeStatement(rs, pstmt);

                // 群管理数
                String sqlUserIsGroupAdmin = "SELECT count(DISTINCT targetId) as adminGroupCount from OFMSGSTATISTICCHATDAY where targetType = '2' and userid = ? and day >= ? and day <= ?  and EXISTS ( SELECT 1 FROM ofGroupUser where groupname = targetId and username = ? and administrator = '1' ) ";
                // Unlike the statistic tables, which are keyed by the plain user id, the group
                // membership table is matched with the lowercase "userId|SYSTEM_UDID" form, so
                // that compound key is bound as the fourth parameter.
                pstmt = con.prepareStatement(sqlUserIsGroupAdmin);
                pstmt.setString(1, userId);
                pstmt.setString(2, fromDate);
                pstmt.setString(3, toDate);
                pstmt.setString(4, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    int adminGroupChatCount = rs.getInt("adminGroupCount");
                    map.put("adminGroupChatCount", adminGroupChatCount);
                }
                DbConnectionManager.closeStatement(rs, pstmt);

                // #1.最常聊的同事
                String sqlCount = "";
                // Limits the result to five rows in each dialect. The third branch sorts inside a
                // subquery and filters by rownum outside, because rownum is assigned before ORDER
                // BY is applied within a single query level.
                if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                    sqlCount = " select top(5) sum(receiveCount) as totalCount,targetId from OFCONVERSTATISDAY where userId = ? and targetType = '1' and day >= ? and day <= ? group by targetId order BY totalCount desc  ";
                } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                    sqlCount = " select sum(receiveCount) as totalCount,targetId from OFCONVERSTATISDAY where userId = ? and targetType = '1' and day >= ? and day <= ? group by targetId order BY totalCount desc limit 5 ";
                } else {
                    // oracle
                    sqlCount = "select rownum,totalCount,targetId from (select sum(receiveCount) as totalCount,targetId from OFCONVERSTATISDAY where userId = ? and targetType = '1' and day >= ? and day <= ? group by targetId order BY totalCount desc ) where rownum <= 5 ";
                }

                pstmt = con.prepareStatement(sqlCount);
                pstmt.setString(1, userId);
                pstmt.setString(2, fromDate);
                pstmt.setString(3, toDate);

                rs = pstmt.executeQuery();
                // Holds up to five entries ordered by received count, highest first; it stays
                // empty when the user has no single-chat rows in the range.
                List<Map<String, Object>> maxChatUsers = new ArrayList<Map<String, Object>>();
                while (rs.next()) {
                    int count = 0;
                    String userid = "-1";
                    Map<String, Object> maxChatMap = new HashMap<String, Object>();
                    String groupId = rs.getString("targetId");
                    count = rs.getInt("totalCount");
                    userid = "";
                    // A single-chat targetId joins two user ids with a hyphen, so the partner is
                    // recovered by removing this user's id and the hyphen: for user "u2", "u1-u2"
                    // contains "-u2" and gives "u1". If neither form matches, the partner id stays
                    // the empty string.
                    if (groupId.contains("-" + userId)) {
                        userid = groupId.replace("-" + userId, "");
                    } else if (groupId.contains(userId + "-")) {
                        userid = groupId.replace(userId + "-", "");
                    }
                    maxChatMap.put("userId", userid);
                    maxChatMap.put("count", count);
                    maxChatUsers.add(maxChatMap);
                }
                // Stored even when empty, so callers can always read this key for every user.
                map.put("maxChatUsers", maxChatUsers);

                // #5.消息
                String msgCountSQL = " select sum(sendCount) as yearSendCount,sum(receiveCount) as yearReceiveCount from OFMSGSTATISTICDAY where userId = ? and day >= ? and day <= ? ";
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(msgCountSQL);
                pstmt.setString(1, userId);
                pstmt.setString(2, fromDate);
                pstmt.setString(3, toDate);

                rs = pstmt.executeQuery();
                int allSend = 0;
                int allReceive = 0;
                // A SUM over no rows is SQL NULL, which getInt reads as 0, so a user with no rows
                // in the range gets "0" rather than a missing key.
                String usedMessage = "0";
                while (rs.next()) {
                    allSend = rs.getInt("yearSendCount");
                    allReceive = rs.getInt("yearReceiveCount");
                    if (allSend > 0 || allReceive > 0) {
                        usedMessage = "1";
                    }
                }
                map.put("usedMessage", usedMessage);
                int createGroupCount = 0;
                // Counts groups whose creator is the lowercase compound "userId|SYSTEM_UDID" key
                // and whose creation time falls between the two bounds; both bounds are epoch
                // milliseconds bound as decimal strings.
                String createGroupCountSql = " select count(1) as createGroupCount from ofgroup where createUser = ? and createTime >= ? and createTime <= ?  ";
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(createGroupCountSql);
                pstmt.setString(1, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
                // An unparsable fromDate falls back to 0, which leaves the range open from the
                // epoch.
                Long fromDateL = timeToMillis(fromDate);
                if (fromDateL == null) {
                    fromDateL = 0L;
                }
                // The upper bound is midnight at the start of toDate in the default time zone; an
                // unparsable toDate falls back to the current time.
                Long toDateL = timeToMillis(toDate);
                if (toDateL == null) {
                    toDateL = System.currentTimeMillis();
                }
                pstmt.setString(2, String.valueOf(fromDateL));
                pstmt.setString(3, String.valueOf(toDateL));
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    createGroupCount = rs.getInt("createGroupCount");
                }
                map.put("createGroupCount", createGroupCount);

                // Keys put for a user: userId, avgSignChat, groupChatCount, adminGroupChatCount,
                // maxChatUsers, usedMessage and createGroupCount.
                result.add(map);
            }
        } catch (SQLException e) {
            // The exception is passed as the last argument after all placeholders are filled, so
            // SLF4J logs it with its stack trace.
            Log.error("getAvgSignChat ,userIds :{} ,fromDate:{} ,toDate:{} ,error :{} ,e :{} ", userIds, fromDate,
                    toDate, e.getMessage(), e);
            return result;
        } finally {
            // Runs after the early return in the catch as well, so the connection is released on
            // both success and failure.
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        return result;
    }

    /**
     * Parses a yyyy-MM-dd string as midnight in the default time zone and returns its epoch
     * milliseconds, or null when the text does not parse, so callers can choose their own
     * fallback.
     */
    private static Long timeToMillis(String date) {
        // 指定模式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // A new SimpleDateFormat is made on each call, because that class is not thread-safe and
        // this method is static.
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            return null;
        }
        return d.getTime();
    }

    /**
     * Returns the inclusive number of days between two yyyy-MM-dd dates: the whole-day difference
     * in milliseconds plus one. Equal dates give 0 + 1 = 1; a toDate two days after fromDate gives
     * 2 + 1 = 3.
     */
    private static int getDatePoor(String fromDate, String toDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(fromDate);
            endDate = sdf.parse(toDate);

        } catch (ParseException e) {
            Log.error("getDatePoor error :{} fromDate:{} ,toDate :{} ,e :{} ", e.getMessage(), fromDate, toDate, e);
            // Returning 1 when parsing fails keeps the caller's division valid while still logging
            // the bad input.
            return 1;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        long time1 = cal.getTimeInMillis();
        cal.setTime(endDate);
        long time2 = cal.getTimeInMillis();
        // 1000 * 3600 * 24 is 86,400,000 ms per day; long division truncates, so any remainder
        // short of a full day is dropped.
        long between_days = (time2 - time1) / (1000 * 3600 * 24);
        int parseInt = Integer.parseInt(String.valueOf(between_days));
        // The +1 makes the count include both end days, matching the inclusive day <= toDate bound
        // in the queries.
        return parseInt + 1;
    }

    /**
     * For each user, counts the groups where that user is a non-deleted administrator. When
     * datetime is given, only groups created before midnight of that date, or groups with no
     * creation time, are counted.
     */
    private List<Map<String, Object>> getGroup(List<String> userIds, String datetime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String createTime = null;
        // The date is parsed once, outside the loop, because the cutoff is the same for every
        // user. If parsing fails, the error is logged and createTime stays null.
        if (datetime != null && !datetime.isEmpty()) {
            SimpleDateFormat SDF_SIMPLE = new SimpleDateFormat("yyyy-MM-dd");
            try {
                createTime = String.valueOf(SDF_SIMPLE.parse(datetime).getTime());
            } catch (ParseException e) {
                Log.error("getGroup,error:{},e:{},userIds:{},datetime:{}", e.getMessage(), e, userIds, datetime);
            }
        }
        try {
            con = DbConnectionManager.getConnection();
            String sql = null;
            // The LEFT JOIN keeps membership rows that have no matching group row; their
            // createtime is NULL, and the "or b.createtime is NULL" clause keeps them in the
            // count.
            if (datetime != null && !datetime.isEmpty()) {
                sql = " SELECT COUNT (1) AS groupCount FROM	ofGroupUser a left JOIN ofgroup b on a.groupName = b.groupname WHERE  a.username = ? AND a.administrator = 1 AND (a.isdel IS NULL OR a.isdel = 0) AND (b.createtime < ? or b.createtime is NULL) ";
            } else {
                sql = " select count(1) as groupCount from ofGroupUser where username = ? and administrator = 1 and (isdel is null or isdel = 0 ) ";
            }
            for (String userId : userIds) {
                pstmt = con.prepareStatement(sql);
                // Group membership is keyed by the lowercase "userId|SYSTEM_UDID" form rather than
                // the plain user id.
                pstmt.setString(1, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
                // Only the query with a date cutoff has a second placeholder, so the test must
                // match the one that chose sql above.
                if (datetime != null && !datetime.isEmpty()) {
                    pstmt.setString(2, createTime);
                }

                rs = pstmt.executeQuery();
                Map<String, Object> g = new HashMap<String, Object>();
                // A COUNT without GROUP BY returns exactly one row, so both keys are filled for
                // every user.
                while (rs.next()) {
                    g.put("userId", userId);
                    g.put("groupCount", rs.getInt("groupCount"));
                }
                result.add(g);
                DbConnectionManager.closeStatement(rs, pstmt);
            }
        } catch (SQLException e) {
            // The result keeps maps only for users handled before the failure.
            Log.error("getGroup ,error :{} ,userIds:{},datetime :{} ,e :{} ", e.getMessage(), userIds, datetime, e);
            return result;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        return result;
    }

    /**
     * For each user and an inclusive yyyy-MM-dd range, computes the distinct single-chat and
     * group-chat targets, total sent and received messages, and the single busiest sending day and
     * receiving day.
     */
    private List<Map<String, Object>> getDate(List<String> userIds, String fromDate, String toDate) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();

            // 群聊#2.单聊个数 #3.群聊个数
            for (String userId : userIds) {
                Map<String, Object> userMap = new HashMap<String, Object>();

                // One SQL text serves both chat counts; the target type is bound as a parameter, 1
                // for single chats and 2 for group chats.
                String sqlChatCount = "select  count(DISTINCT targetId) as chatCount  from OFMSGSTATISTICCHATDAY WHERE userId = ? and targetType = ? and  day >= ? and  day <= ? ";

                int signleChat = 0;
                // 单聊数
                pstmt = con.prepareStatement(sqlChatCount);
                pstmt.setString(1, userId);
                // Bound as an integer here, whereas getAvgSignChat compares targetType with the
                // string literals '1' and '2'.
                pstmt.setInt(2, 1);
                pstmt.setString(3, fromDate);
                pstmt.setString(4, toDate);

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    signleChat = rs.getInt("chatCount");
                }
                userMap.put("signleChat", signleChat);
                userMap.put("userId", userId);

                int chatGroup = 0;
                // 群聊数
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(sqlChatCount);
                pstmt.setString(1, userId);
                pstmt.setInt(2, 2);
                pstmt.setString(3, fromDate);
                pstmt.setString(4, toDate);

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    chatGroup = rs.getInt("chatCount");
                }
                userMap.put("groupChat", chatGroup);

                // #5.消息
                String msgCountSQL = " select sum(sendCount) as yearSendCount,sum(receiveCount) as yearReceiveCount from OFMSGSTATISTICDAY where userId = ? and day >= ? and day <= ? ";
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(msgCountSQL);
                pstmt.setString(1, userId);
                pstmt.setString(2, fromDate);
                pstmt.setString(3, toDate);

                rs = pstmt.executeQuery();
                int allSend = 0;
                int allReceive = 0;
                // The sums come back as one row; NULL sums for a user with no rows read as 0.
                while (rs.next()) {
                    allSend = rs.getInt("yearSendCount");
                    allReceive = rs.getInt("yearReceiveCount");
                }
                userMap.put("allSend", allSend);
                userMap.put("allReceive", allReceive);

                // #5.最多发送的一天 #发送了多少条消息
                String mostSendDay = null;
                int mostSend = 0;
                DbConnectionManager.closeStatement(rs, pstmt);
                String sqlMostSend = null;
                // Ordering by sendCount descending and keeping the first row selects the day with
                // the most sent messages; when several days tie, which one is returned depends on
                // the database.
                if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostSend = "select top(1) day,sendCount from OFMSGSTATISTICDAY WHERE userId = ? and day >= ? and day <= ? order by sendCount desc";
                } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostSend = "select day,sendCount from OFMSGSTATISTICDAY WHERE userId = ? and day >= ? and day <= ? order by sendCount desc limit 1";
                } else {
                    // 适用于oracle
                    sqlMostSend = "select rownum,DAY,sendCount  from (select day,sendCount from OFMSGSTATISTICDAY WHERE userId = ? and day >= ? and day <= ? order by sendCount desc) where rownum = 1";
                }
                pstmt = con.prepareStatement(sqlMostSend);
                pstmt.setString(1, userId);
                pstmt.setString(2, fromDate);
                pstmt.setString(3, toDate);

                rs = pstmt.executeQuery();
                // With no rows in the range, mostSendDay stays null and mostSend stays 0, and both
                // are still put into the map.
                while (rs.next()) {
                    mostSendDay = rs.getString("day");
                    mostSend = rs.getInt("sendCount");
                }
                userMap.put("mostSendDay", mostSendDay);
                userMap.put("mostSend", mostSend);

                // #6.最多接收的一天 #接受了多少条消息
                String mostReceiveDay = null;
                int mostReceive = 0;
                DbConnectionManager.closeStatement(rs, pstmt);

                String sqlMostReceive = null;
                if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostReceive = "select top(1) day,receiveCount from OFMSGSTATISTICDAY WHERE userId = ? and day >= ? and day <= ? order by receiveCount desc";
                } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostReceive = "select day,receiveCount from OFMSGSTATISTICDAY WHERE userId = ? and day >= ? and day <= ? order by receiveCount desc limit 1";
                } else {
                    // 适用于oracle
                    sqlMostReceive = "select rownum,day,receiveCount  from (select day,receiveCount from OFMSGSTATISTICDAY WHERE userId = ? and day >= ? and day <= ? order by receiveCount desc) where rownum = 1";
                }
                pstmt = con.prepareStatement(sqlMostReceive);
                pstmt.setString(1, userId);
                pstmt.setString(2, fromDate);
                pstmt.setString(3, toDate);

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    mostReceiveDay = rs.getString("day");
                    mostReceive = rs.getInt("receiveCount");
                }

                userMap.put("mostReceive", mostReceive);
                userMap.put("mostReceiveDay", mostReceiveDay);

                // Keys per user: userId, signleChat, groupChat, allSend, allReceive, mostSendDay,
                // mostSend, mostReceive and mostReceiveDay.
                result.add(userMap);
            }

        } catch (SQLException e) {
            // The SQLException cuts the loop short; the current user's map is not added.
            Log.error("getDate ,error :{},userIds :{} ,fromDate:{},toDate:{} ,e :{}", e.getMessage(), userIds, fromDate,
                    toDate, e);
            return result;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        return result;
    }

    /**
     * Reads one month's figures per user. Chat and message totals come from monthly summary
     * tables, and the busiest send and receive days come from the daily table, filtered by its
     * month column.
     */
    private List<Map<String, Object>> getMonth(List<String> userIds, String month) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();

            for (String userId : userIds) {
                Map<String, Object> userMap = new HashMap<String, Object>();

                // #1.单聊 #2.群聊
                String sqlChatCount = "select chatCount,groupChatCount from OFMSGSTATISTICCHATMONTH WHERE USERID = ? and month = ? ";
                int signleChat = 0;
                int chatGroup = 0;
                // If the monthly row is missing, both counts stay 0; if several rows match, the
                // loop keeps the last one.
                pstmt = con.prepareStatement(sqlChatCount);
                pstmt.setString(1, userId);
                pstmt.setString(2, month);

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    signleChat = rs.getInt("chatCount");
                    chatGroup = rs.getInt("groupChatCount");
                }
                userMap.put("signleChat", signleChat);
                userMap.put("groupChat", chatGroup);

                // #3.消息
                String msgCountSQL = " select sendCount,receiveCount from OFMSGSTATISTICMONTH WHERE USERID = ? and month = ? ";
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(msgCountSQL);
                pstmt.setString(1, userId);
                pstmt.setString(2, month);

                rs = pstmt.executeQuery();
                int allSend = 0;
                int allReceive = 0;
                while (rs.next()) {
                    allSend = rs.getInt("sendCount");
                    allReceive = rs.getInt("receiveCount");
                }
                // userId is put here, after the chat counts, but still before the map is added, so
                // every stored map carries it.
                userMap.put("userId", userId);
                userMap.put("allSend", allSend);
                userMap.put("allReceive", allReceive);

                // #4.最多发送的一天 #发送了多少条消息
                String mostSendDay = null;
                int mostSend = 0;
                DbConnectionManager.closeStatement(rs, pstmt);
                String sqlMostSend = null;
                // Same top-one selection as in getDate, filtered by month instead of a day range.
                if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostSend = "select top(1) day,sendCount from OFMSGSTATISTICDAY WHERE userId = ? and month = ?  order by sendCount desc ";
                } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostSend = "select day,sendCount from OFMSGSTATISTICDAY WHERE userId = ? and month = ? order by sendCount desc limit 1 ";
                } else {
                    // 适用于oracle
                    sqlMostSend = "select rownum,DAY,sendCount  from (select day,sendCount from OFMSGSTATISTICDAY WHERE userId = ? and month = ? order by sendCount desc) where rownum = 1 ";
                }
                pstmt = con.prepareStatement(sqlMostSend);
                pstmt.setString(1, userId);
                pstmt.setString(2, month);

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    mostSendDay = rs.getString("day");
                    mostSend = rs.getInt("sendCount");
                }
                userMap.put("mostSendDay", mostSendDay);
                userMap.put("mostSend", mostSend);

                // #5.最多接收的一天 #接受了多少条消息
                String mostReceiveDay = null;
                int mostReceive = 0;
                DbConnectionManager.closeStatement(rs, pstmt);

                String sqlMostReceive = null;
                if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostReceive = "select top(1) day,receiveCount from OFMSGSTATISTICDAY WHERE userId = ? and month = ? order by receiveCount desc";
                } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostReceive = "select day,receiveCount from OFMSGSTATISTICDAY WHERE userId = ? and month = ? order by receiveCount desc limit 1";
                } else {
                    // 适用于oracle
                    sqlMostReceive = "select rownum,day,receiveCount  from (select day,receiveCount from OFMSGSTATISTICDAY WHERE userId = ? and month = ? order by receiveCount desc) where rownum = 1";
                }
                pstmt = con.prepareStatement(sqlMostReceive);
                pstmt.setString(1, userId);
                pstmt.setString(2, month);

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    mostReceiveDay = rs.getString("day");
                    mostReceive = rs.getInt("receiveCount");
                }

                userMap.put("mostReceive", mostReceive);
                userMap.put("mostReceiveDay", mostReceiveDay);

                // A user with no data for the month still gets a map, with zero counts and null
                // days.
                result.add(userMap);
            }

        } catch (SQLException e) {
            Log.error("getMonth ,error :{},userIds :{},month:{} ,e :{}", e.getMessage(), userIds, month, e);
            return result;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        return result;
    }

    /**
     * Same flow as getMonth, but reads the yearly summary tables and filters the daily table by
     * its year column.
     */
    private List<Map<String, Object>> getYear(List<String> userIds, String year) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();

            for (String userId : userIds) {
                Map<String, Object> userMap = new HashMap<String, Object>();
                userMap.put("userId", userId);

                // #1.单聊 #2.群聊
                String sqlChatCount = "select chatCount,groupChatCount  from OFMSGSTATISTICCHATYEAR WHERE USERID = ? and year = ? ";
                int signleChat = 0;
                int chatGroup = 0;
                // If the yearly row is missing, both counts stay 0; if several rows match, the
                // last one read wins.
                pstmt = con.prepareStatement(sqlChatCount);
                pstmt.setString(1, userId);
                pstmt.setString(2, year);

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    signleChat = rs.getInt("chatCount");
                    chatGroup = rs.getInt("groupChatCount");
                }
                userMap.put("signleChat", signleChat);
                userMap.put("groupChar", chatGroup);

                // #3.消息
                String msgCountSQL = " select sendCount,receiveCount from OFMSGSTATISTICYEAR WHERE USERID = ? and year = ? ";
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(msgCountSQL);
                pstmt.setString(1, userId);
                pstmt.setString(2, year);

                rs = pstmt.executeQuery();
                int allSend = 0;
                int allReceive = 0;
                while (rs.next()) {
                    allSend = rs.getInt("sendCount");
                    allReceive = rs.getInt("receiveCount");
                }
                userMap.put("allSend", allSend);
                userMap.put("allReceive", allReceive);

                // #4.最多发送的一天 #发送了多少条消息
                String mostSendDay = null;
                int mostSend = 0;
                DbConnectionManager.closeStatement(rs, pstmt);
                String sqlMostSend = null;
                // Chooses the busiest sending day of the year with the same three-dialect top-one
                // pattern used by the other methods.
                if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostSend = "select top(1) day,sendCount from OFMSGSTATISTICDAY WHERE userId = ? and year = ?  order by sendCount desc ";
                } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostSend = "select day,sendCount from OFMSGSTATISTICDAY WHERE userId = ? and year = ? order by sendCount desc limit 1 ";
                } else {
                    // 适用于oracle
                    sqlMostSend = "select rownum,DAY,sendCount  from (select day,sendCount from OFMSGSTATISTICDAY WHERE userId = ? and year = ? order by sendCount desc) where rownum = 1 ";
                }
                pstmt = con.prepareStatement(sqlMostSend);
                pstmt.setString(1, userId);
                pstmt.setString(2, year);

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    mostSendDay = rs.getString("day");
                    mostSend = rs.getInt("sendCount");
                }
                userMap.put("mostSendDay", mostSendDay);
                userMap.put("mostSend", mostSend);

                // #5.最多接收的一天 #接受了多少条消息
                String mostReceiveDay = null;
                int mostReceive = 0;
                DbConnectionManager.closeStatement(rs, pstmt);

                String sqlMostReceive = null;
                if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostReceive = "select top(1) day,receiveCount from OFMSGSTATISTICDAY WHERE userId = ? and year = ? order by receiveCount desc";
                } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                    sqlMostReceive = "select day,receiveCount from OFMSGSTATISTICDAY WHERE userId = ? and year = ? order by receiveCount desc limit 1";
                } else {
                    // 适用于oracle
                    sqlMostReceive = "select rownum,day,receiveCount  from (select day,receiveCount from OFMSGSTATISTICDAY WHERE userId = ? and year = ? order by receiveCount desc) where rownum = 1";
                }
                pstmt = con.prepareStatement(sqlMostReceive);
                pstmt.setString(1, userId);
                pstmt.setString(2, year);

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    mostReceiveDay = rs.getString("day");
                    mostReceive = rs.getInt("receiveCount");
                }

                userMap.put("mostReceive", mostReceive);
                userMap.put("mostReceiveDay", mostReceiveDay);

                // The map keys match getMonth except that the group chat count is stored under
                // "groupChar".
                result.add(userMap);
            }

        } catch (SQLException e) {
            // As in the other query methods, the maps built so far are returned and the connection
            // is still closed by finally.
            Log.error("getYear ,error :{},userIds :{},year:{} ,e :{}", e.getMessage(), userIds, year, e);
            return result;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        return result;
    }

    /**
     * Splits a comma-separated id list as is, without trimming spaces: "a,b" gives [a, b], "a,,b"
     * keeps an empty id between, and trailing commas are dropped by String.split, so "a,b," gives
     * [a, b].
     */
    private List<String> str2List(String str) {
        List<String> result = new ArrayList<String>();
        // Null and empty input both yield an empty, non-null list, so callers can loop over the
        // result without a null check.
        if (str == null || str.isEmpty()) {
            return result;
        } else {
            // A string without commas becomes a one-element list, the same result split would
            // give.
            if (!str.contains(",")) {
                result.add(str);
                return result;
            } else {
                String[] strs = str.split(",");
                for (String s : strs) {
                    result.add(s);
                }
            }
        }
        return result;
    }

}
