/*
 * Rebuilds per-user daily message statistics, plus month and year roll-ups, from message history
 * over a fixed range of days. For each day, syncDateUtil pages messages through getList. It counts
 * sends per sender and receives per other user found by getUserMsgIdRight, and gathers for each
 * user the sets of one-to-one (targetType 1) and group (targetType 2) conversation ids. recordDb
 * then writes one OFMSGSTATISTICDAY row per user and one OFMSGSTATISTICCHATDAY row per user and
 * conversation, then has MessageStatisticsUtil record month and year data for each user. The
 * static id cursor carries over from day to day and is never reset.
 */
package com.zalmevel.emessage.multirouter.messagemanager;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDateUtil {

    private static final Logger Log = LoggerFactory.getLogger(SyncDateUtil.class);

    private static final String SYNC_REDIS_KEY_ID = "msg:statais:redis:key:id" ;

    private static final String SYNC_REDIS_KEY_DATE = "msg:statais:redis:key:day";

    /**
     * This is a cursor over historyMsg ids, and it is separate from the field of the same name in
     * SyncDateForTargetIdUtil. getList advances it, and nothing resets it.
     */
    private static int id = 0 ;

    public void syncDateUtil (){

        RedisPoolMgr.getInstance() ;
        String today = "2020-12-31";
        String  nextDay = getNextDay(today);
        List<SyncBeanUtil> list = new ArrayList<>() ;
        Log.info("SyncDateUtil start  day :{} ,nextday :{} ,id :{} ",today ,nextDay,id );
        // Each pass covers one day and ends when nextDay equals the fixed end string. The test is
        // string equality, so the end must be a value that getNextDay produces.
        while ( ! "2021-01-13" .equals(nextDay)){
            //某一天所有与用户有关的人的数据
            Set<String> userList = new HashSet<>() ;
            // 某一天用户发送信息数量
            Map<String,Integer> userSend = new HashMap<>() ;
            // 某一天用户接收信息数量
            Map<String,Integer> userReceive = new HashMap<>() ;
            // 某一天用户所有的会话标识数量
            Map<String,Set<String>> userConverSign = new HashMap<>() ;
            // 某一天用户所有的会话群组数量
            Map<String,Set<String>> userConverGroup = new HashMap<>() ;
            // 按 id 分批循环获取一天的数据
            while ((list = getList(today ,nextDay)).size() > 0 ){
                // Pages come from getList until it returns an empty list, because each call moves
                // the id cursor past the rows it returned.
                for (SyncBeanUtil s :
                        list) {
                    String msgId = s.getMsgId() ;
                    int targetType = s.getTargetType();
                    String groupId = s.getGroupId();
                    String fromUserId = s.getFromUserId();
                    //累计发送消息数量
                    if( userSend != null && userSend.containsKey(fromUserId)){
                        int oldCount = userSend.get(fromUserId) ;
                        userSend.put(fromUserId,oldCount+1) ;
                    }else {
                        userSend.put(fromUserId,1) ;
                    }
                    // Conversation ids are kept in sets, so many messages in one conversation
                    // count once per user per day. getList only returns types 1 and 2, so one of
                    // these two branches always applies.
                    if( 1 == targetType){
                        // 单人会话
                        if (userConverSign != null && userConverSign.containsKey(fromUserId)){
                            Set<String> set =userConverSign.get(fromUserId) ;
                            set.add(groupId) ;
                            userConverSign.put(fromUserId ,set);
                        }else {
                            Set<String> set = new HashSet<>() ;
                            set.add(groupId) ;
                            userConverSign.put(fromUserId ,set);
                        }
                    }else if (2 == targetType){
                        // 群组会话
                        if (userConverGroup != null && userConverGroup.containsKey(fromUserId)){
                            Set<String> set = userConverGroup.get(fromUserId) ;
                            set.add(groupId) ;
                            userConverGroup.put(fromUserId ,set) ;
                        }else {
                            Set<String> set = new HashSet<>() ;
                            set.add(groupId) ;
                            userConverGroup.put(fromUserId ,set) ;
                        }
                    }
                    // 接收消息 到每个人
                    List<String> receive=  getUserMsgIdRight(msgId) ;
                    // 发送自己的不算
                    if (receive != null && receive.contains(fromUserId)){
                        // getUserMsgIdRight already removed duplicates, so this single remove
                        // drops the sender entirely and a user is never counted as receiving their
                        // own message.
                        receive.remove(fromUserId) ;
                    }
                    // Adds one receive for every other user with a row for the message. For
                    // example, a message by u1 with rows for u1, u2 and u3 gives u1 send 1, u2
                    // receive 1 and u3 receive 1.
                    for (String receiveId :
                            receive) {
                        //累计接收消息数量
                        if( userReceive != null && userReceive.containsKey(receiveId)){
                            int oldCount = userReceive.get(receiveId) ;
                            userReceive.put(receiveId,oldCount+1) ;
                        }else {
                            userReceive.put(receiveId,1) ;
                        }
                    }
                    // Receivers take part in the conversation too. A group message by u1 seen by
                    // u2 and u3 adds the group id to the group sets of all three users.
                    for (String receiveId :
                            receive) {
                        //计算会话 和群 数量
                        if( 1 == targetType){
                            // 单人会话
                            if (userConverSign != null && userConverSign.containsKey(receiveId)){
                                Set<String> set =userConverSign.get(receiveId) ;
                                set.add(groupId) ;
                                userConverSign.put(receiveId ,set);
                            }else {
                                Set<String> set = new HashSet<>() ;
                                set.add(groupId) ;
                                userConverSign.put(receiveId ,set);
                            }
                        }else if (2 == targetType){
                            // 群组会话
                            if (userConverGroup != null && userConverGroup.containsKey(receiveId)){
                                Set<String> set = userConverGroup.get(receiveId) ;
                                set.add(groupId) ;
                                userConverGroup.put(receiveId ,set) ;
                            }else {
                                Set<String> set = new HashSet<>() ;
                                set.add(groupId) ;
                                userConverGroup.put(receiveId ,set) ;
                            }
                        }
                    }
                    // userList holds everyone who sent or received that day, and it drives all
                    // three write phases in recordDb.
                    userList.addAll(receive) ;
                    userList.add(fromUserId) ;
                }
            }
            // Written once all pages of the day are read, before the window moves forward one day.
            recordDb(today , userList , userSend , userReceive , userConverSign , userConverGroup) ;
            today = nextDay ;
            nextDay = getNextDay(today) ;
            Log.info("SyncDateUtil .:{} ,nextday :{} ,id :{}  ",today ,nextDay,id );
        }

    }

    /**
     * Writes in three phases on one connection: daily counts per user, then one chat row per user
     * and conversation, then the MessageStatisticsUtil month and year calls. An SQLException in
     * any phase is logged, and the remaining phases are skipped.
     */
    private void recordDb (String day , Set<String> userList , Map<String,Integer> userSend , Map<String,Integer> userReceive ,
                           Map<String,Set<String>> userConverSign , Map<String,Set<String>> userConverGroup ){
        String year = getYear(day);
        String month = getMonth(day);
        String sql = " INSERT INTO  OFMSGSTATISTICDAY (userId,day,month,year,sendCount,receiveCount) VALUES (?,?,?,?,?,?)  ";
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            int i = 0 ;
         for (String userId :
                 userList) {
                i++ ;
                pstmt.setString(1,userId);
                pstmt.setString(2,day);
                pstmt.setString(3,month);
                pstmt.setString(4,year);
                int userSendCount = 0 ;
                // Users who only received have no send entry and get 0, and users who only sent
                // get 0 receives.
                if(userSend!= null && userSend.containsKey(userId))
                     userSendCount = userSend.get(userId) ;
                pstmt.setInt(5,userSendCount);// 发送消息
                int userReceiveCount = 0 ;
                if( userReceive != null && userReceive.containsKey(userId))
                   userReceiveCount = userReceive.get(userId) ;
                pstmt.setInt(6,userReceiveCount);// 接收消息
                pstmt.addBatch();
                // The counter resets after each flush, so this fires on every 100th row. For
                // example, 230 users give batches of 100, 100 and then 30 in the final flush.
                if( i % 100 == 0 ) {
                    pstmt.executeBatch();
                    pstmt.clearBatch();
                    i = 0 ;
                }
            }
            if( i != 0  ) {
                pstmt.executeBatch();
                pstmt.clearBatch();
            }
            // 记录每日点对点会话和群组会话
            String sqlChat = "  INSERT INTO  OFMSGSTATISTICCHATDAY (userId,targetId,targetType,day,month,year) VALUES (?,?,?,?,?,?)  ";
            // Closes the daily-count statement before the chat inserts reuse the pstmt variable.
            DbConnectionManager.closeStatement(pstmt);
            for (String userId :
                    userList) {
                Set<String>  signChat = userConverSign.get(userId);
                DbConnectionManager.closeStatement(pstmt);
                // A new statement is prepared for each user, so a batch never mixes users. j
                // counts this user's one-to-one and group rows together.
                pstmt = con.prepareStatement(sqlChat);
                int j = 0 ;
                if(signChat != null && signChat.size() > 0 ){
                    for (String targetId :
                            signChat) {
                       j++ ;
                        pstmt.setString(1,userId);
                        pstmt.setString(2,targetId);
                        // Targets from userConverSign are stored with type 1.
                        pstmt.setInt(3,1);
                        pstmt.setString(4,day);
                        pstmt.setString(5,month);
                        pstmt.setString(6,year);
                        pstmt.addBatch();
                        if(j == 100) {
                            pstmt.executeBatch();
                            pstmt.clearBatch();
                            j = 0 ;
                        }
                    }
                }

                Set<String> groupChat = userConverGroup.get(userId);
                if(groupChat != null && groupChat.size() > 0 ){
                    for (String targetId :
                            groupChat) {
                        j++ ;
                        pstmt.setString(1,userId);
                        pstmt.setString(2,targetId);
                        // Targets from userConverGroup are stored with type 2.
                        pstmt.setInt(3,2);
                        pstmt.setString(4,day);
                        pstmt.setString(5,month);
                        pstmt.setString(6,year);
                        pstmt.addBatch();
                        if(j == 100) {
                            pstmt.executeBatch();
                            pstmt.clearBatch();
                            j = 0 ;
                        }
                    }
                }
                Log.info(" groupChat :{} ,j :{} ");
                // Flushes this user's remaining rows before the next statement replaces this one.
                if(j != 0) {
                    pstmt.executeBatch();
                    pstmt.clearBatch();
                }
            }
            // 开始入月和入年 数据
            MessageStatisticsUtil mMessageStatisticsUtil = new MessageStatisticsUtil() ;
            // Runs only after all of the day's inserts are batched, passing the day's month and
            // year strings for each user.
            for (String userId :
                    userList) {
                mMessageStatisticsUtil.record2Date2DbMonth(userId,month,year) ;
                mMessageStatisticsUtil.record2Date2DbYear(userId,year) ;
            }
            // 开始入月和入年 数据
            for (String userId :
                    userList) {
                // This second pass over the same users follows the send and receive roll-ups.
                mMessageStatisticsUtil.record2DbSignMonth(userId,month,year) ;
                mMessageStatisticsUtil.record2DbSignYear(userId,year) ;
            }
        } catch (SQLException e) {
            Log.error("SyncDateUtil recordDb error :{}, day :{},userList :{} ,userSend :{} ,userReceive :{} ,userConverSign :{} ,userConverGroup :{} ,e :{} ",
                      e.getMessage(),day,userList,userSend,userReceive,userConverSign,userConverGroup,e);
        }finally {
            // Closes the last chat statement along with the connection.
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    /**
     * Returns up to 1000 rows of targetType 1 or 2 with id above the cursor, in ascending id
     * order. Both date bounds are exclusive here, unlike the inclusive bounds in
     * SyncDateForTargetIdUtil.
     */
    private List<SyncBeanUtil> getList ( String today  , String nextDay  ){
        String sql = " select top(1000) id,fromUserId,targetId,targetType,GroupId,msgId from historyMsg where datetime > ? and dateTime < ? AND targetType in(1,2) AND id > ? order by id ";
        List<SyncBeanUtil> result = new ArrayList<>() ;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1,today);
            pstmt.setString(2,nextDay);
            pstmt.setInt(3,id);
            rs = pstmt.executeQuery();
            while (rs.next()){
                SyncBeanUtil s = new SyncBeanUtil() ;
                s.setFromUserId(rs.getString("fromUserId"));
                s.setGroupId(rs.getString("GroupId"));
                s.setMsgId(rs.getString("msgId"));
                s.setTargetType(rs.getInt("targetType"));
                // The last assignment leaves the cursor at the largest id in the page, since rows
                // arrive in ascending id order.
                id = rs.getInt("id") ;
                result.add(s) ;
            }
        } catch (SQLException e) {
            Log.error("SyncDateUtil getList ,error :{} ,toDay :{} ,nextDay :{} ,e :{} ",e.getMessage(),today,nextDay,e);
            // Rows read before the error are still returned, and the cursor has already moved past
            // them.
            return result ;
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return result ;
    }

    /**
     * Returns the distinct user ids with a row for msgId, in arbitrary order because they pass
     * through a HashSet. After an error it returns what was read so far, possibly an empty list,
     * and never null.
     */
    private List<String> getUserMsgIdRight(String msgId) {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> userRight = new ArrayList<>();
        Set<String> set = new HashSet<>();
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("select userId from Social_historyMsgRight where msgId = ? ");
            pstmt.setString(1,msgId);
            rs = pstmt.executeQuery();
            while (rs.next()){
                set.add(rs.getString("userId"));
            }
        } catch (SQLException e) {
            Log.error("getUserMsgIdRight,msgId:{},error:{}",msgId,e.getMessage());
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        userRight.addAll(set);
        return userRight ;
    }

    public static void main(String[] args) {
        // A quick manual check that getNextDay rolls from a leap day into the next month.
        System.out.println(getNextDay("2020-02-29"));
    }

    /**
     * 获取指定日期的月份 格式为 yyyy-MM
     */
    private static String  getMonth (String date ){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Starts from the current time, so an unparseable input gives the current month.
        Date nowDate = new Date();
        try {
            nowDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat year = new SimpleDateFormat("yyyy-MM");
        return year.format(nowDate) ;
    }
    /**
     * 获取指定日期的年份 格式为 yyyy
     */
    private static String  getYear (String date ){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Starts from the current time, so an unparseable input gives the current year.
        Date nowDate = new Date();
        try {
            nowDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat year = new SimpleDateFormat("yyyy");
        return year.format(nowDate) ;
    }

    /**
     * 获取指定日期的下一天 格式为 yyyy-MM-dd (指定日期+1)
     */
    private static String getNextDay (String date ){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Starts from the current time, so an unparseable input yields the day after today.
        Date nowDate = new Date();
        try {
            nowDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Adds 86,400,000 ms and formats the result in the default time zone, so the last day of a
        // month becomes the first of the next.
        Long nextDate = nowDate.getTime()+24*60*60*1000 ;
        return sdf.format(nextDate);

    }
}
