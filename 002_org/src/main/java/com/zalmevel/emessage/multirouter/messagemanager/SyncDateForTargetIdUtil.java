/*
 * Rebuilds per-day message counts for each user and conversation from message history, over a
 * fixed range of days. syncDateUtil walks the range one day at a time and pulls each day's
 * messages in id-ordered pages through getList. For each message it counts one send for the sender
 * and, through getUserMsgIdRight, one receive for every other user who has a row for that message.
 * Counts for the day are kept in a map keyed by user and group id, and recordDb writes them out as
 * one row per key. The static id cursor is moved forward by getList and never reset, so later days
 * only query ids above the last one read.
 */
package com.zalmevel.emessage.multirouter.messagemanager;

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

public class SyncDateForTargetIdUtil {

    private static final Logger Log = LoggerFactory.getLogger(SyncDateForTargetIdUtil.class);

    private static final String SYNC_REDIS_KEY_ID = "msg:statais:redis:key:id" ;

    private static final String SYNC_REDIS_KEY_DATE = "msg:statais:redis:key:day";

    /**
     * Highest historyMsg id read so far, shared by every getList call in this class. It is never
     * reset, so a second run in the same JVM starts after the last id seen.
     */
    private static int id = 0 ;

    /**
     * Each pass of the outer loop covers the window from today to nextDay. The loop stops when
     * nextDay equals the fixed end string, and the test is plain string equality, so that string
     * must be one that getNextDay produces.
     */
    public void syncDateUtil (){

        String today = "2022-06-01";
        String  nextDay = getNextDay(today);
        List<SyncBeanUtil> list = new ArrayList<>() ;
        Log.info("SyncDateUtil start  day :{} ,nextday :{} ,id :{} ",today ,nextDay,id );
        while ( ! "2022-07-01".equals(nextDay)){
            Log.info("nextDay ==  {} ",nextDay);
            // A new map for each day keeps each day's rows limited to that day's counts. Keys are
            // "userId:groupId", so sender u1 in group g9 gives "u1:g9".
            Map<String, Map<String,Object>> userTargetIdList = new HashMap<>();
            while ((list = getList(today ,nextDay)).size() > 0 ){
                // Pages run until getList returns an empty list. Each call moves the id cursor
                // past the rows it returned, so the next call fetches the next page of up to 1000.
                // A query error also returns an empty or short list, which can end the day early.
                for (SyncBeanUtil s :
                        list) {
                    String msgId = s.getMsgId() ;
                    int targetType = s.getTargetType();
                    String groupId = s.getGroupId();
                    String fromUserId = s.getFromUserId();
                    String userKey = fromUserId+":"+groupId ;
                    //累计发送消息数量
                    if( userTargetIdList!= null && userTargetIdList.containsKey(userKey)){
                        // The entry may have been created by an earlier receive, so sendCount is
                        // incremented in place. For example, {sendCount 0, receiveCount 2} becomes
                        // sendCount 1 with receiveCount unchanged.
                        Map<String,Object> temp  = userTargetIdList.get(userKey);
                        temp.put("targetType",targetType);
                        temp.put("userId",fromUserId);
                        temp.put("targetId",groupId);
                        int sendCount  = 1 ;
                        if (temp.containsKey("sendCount"))
                             sendCount = (Integer) temp.get("sendCount")+1 ;
                        temp.put("sendCount",sendCount);
                        userTargetIdList.put(userKey,temp);
                    }else {
                        Map<String,Object> temp = new HashMap<>() ;
                        temp.put("targetType",targetType);
                        temp.put("userId",fromUserId);
                        temp.put("targetId",groupId);
                        temp.put("sendCount",1);
                        temp.put("receiveCount",0);
                        userTargetIdList.put(userKey,temp) ;
                    }
                    // 接收消息 到每个人
                    List<String> receive=  getUserMsgIdRight(msgId) ;
                    // 发送自己的不算
                    if (receive != null && receive.contains(fromUserId)){
                        // getUserMsgIdRight removes duplicates through a set, so this single
                        // remove takes the sender out completely.
                        receive.remove(fromUserId) ;
                    }
                    // Every remaining user gets one receive for this group. For example, a message
                    // by u1 with rows for u1, u2 and u3 adds sendCount 1 to u1:g9 and receiveCount
                    // 1 to u2:g9 and to u3:g9.
                    for (String receiveId :
                            receive) {
                        String key = receiveId+":"+groupId ;
                        //累计接收消息数量
                        if( userTargetIdList!= null && userTargetIdList.containsKey(key)){
                            Map<String,Object> temp  = userTargetIdList.get(key);
                            temp.put("targetType",targetType);
                            temp.put("userId",receiveId);
                            temp.put("targetId",groupId);
                            int receiveCount  = 1 ;
                            if (temp.containsKey("receiveCount"))
                                receiveCount = (Integer) temp.get("receiveCount")+1 ;
                            temp.put("receiveCount",receiveCount);
                            userTargetIdList.put(key,temp);
                        }else {
                            Map<String,Object> temp = new HashMap<>() ;
                            temp.put("targetType",targetType);
                            temp.put("userId",receiveId);
                            temp.put("targetId",groupId);
                            temp.put("sendCount",0);
                            temp.put("receiveCount",1);
                            userTargetIdList.put(key,temp) ;
                        }
                    }


                }
            }
            // The day's rows are written only after all of its pages are read, and then the window
            // moves forward one day.
            recordDb(userTargetIdList,today) ;
            today = nextDay ;
            nextDay = getNextDay(today) ;
            Log.info("SyncDateUtil .:{} ,nextday :{} ,id :{}  ",today ,nextDay,id );
        }

    }

    /**
     * Inserts one OFCONVERSTATISDAY row per map entry, stamped with the day string plus its month
     * (yyyy-MM) and year (yyyy). Rows are sent in batches of 100 and the remainder is flushed
     * after the loop. On SQLException the error is logged and any entries not yet batched are not
     * written.
     */
    private void recordDb (Map<String, Map<String,Object>> map , String day){
        String year = getYear(day);
        String month = getMonth(day);
        String sql = " insert into  OFCONVERSTATISDAY (userId,targetId,targetType,day,month,year,sendCount,receiveCount) Values (?,?,?,?,?,?,?,?) ";
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            int i = 0 ;
            for (String mapkey :
                    map.keySet() ) {
                 Map<String,Object> temp = map.get(mapkey);
                String userId =(String) temp.get("userId") ;
                // The cast unboxes an Integer, which syncDateUtil always stores under targetType.
                int targetType = (int) temp.get("targetType");
                String targetId = (String) temp.get("targetId");
                // Both counts fall back to 0 when a key is absent, although syncDateUtil sets both
                // keys on every entry it creates.
                int sendCount = 0 ;
                if (temp.containsKey("sendCount"))
                    sendCount = (Integer) temp.get("sendCount") ;
                int receiveCount = 0 ;
                if (temp.containsKey("receiveCount"))
                    receiveCount = (Integer) temp.get("receiveCount") ;
                pstmt.setString(1,userId);
                pstmt.setString(2,targetId);
                pstmt.setInt(3,targetType);
                pstmt.setString(4,day);
                pstmt.setString(5,month);
                pstmt.setString(6,year);
                pstmt.setInt(7,sendCount);
                pstmt.setInt(8,receiveCount);
                pstmt.addBatch();
                i++ ;
                // The counter resets after each flush, so a batch never holds more than 100 rows.
                // For example, 250 entries give batches of 100, 100 and then 50 in the final
                // flush.
                if(i == 100) {
                    pstmt.executeBatch();
                    pstmt.clearBatch();
                    i = 0 ;
                }
            }
            if(i != 0) {
                pstmt.executeBatch();
                pstmt.clearBatch();
            }
        } catch (SQLException e) {
            Log.error(" insert into  OFCONVERSTATISDAY  error :{} ,e :{} ",e.getMessage(),e);
        }finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    /**
     * Returns up to 1000 rows of targetType 1 or 2 whose datetime lies between the two date
     * strings, both bounds inclusive here, and whose id is above the cursor, in ascending id
     * order. The dates are bound as strings and compared by the database.
     */
    private List<SyncBeanUtil> getList ( String today  , String nextDay  ){
        String sql = " select top(1000) id,fromUserId,targetId,targetType,GroupId,msgId from historyMsg where datetime >= ? and dateTime <= ? AND targetType in(1,2) AND id > ? order by id ";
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
                // Rows arrive in ascending id order, so the last assignment leaves the cursor at
                // the page's largest id.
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
     * Collects the distinct user ids in Social_historyMsgRight for one msgId. The HashSet removes
     * duplicates, so the list order is arbitrary. After a query error it returns whatever was read
     * before the failure, possibly nothing, and never null.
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
        // A quick manual check that getNextDay crosses the end of February in a leap year.
        System.out.println(getNextDay("2020-02-29"));
    }

    /**
     * 获取指定日期的月份 格式为 yyyy-MM
     */
    private static String  getMonth (String date ){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Starts from the current time, so if parsing fails the current month is returned instead
        // of failing on a null Date.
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
        // Starts from the current time, so if parsing fails the current year is returned.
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
        // Adds exactly 86,400,000 ms, which still fits in an int, and formats the result in the
        // default time zone. The last day of a month therefore rolls to the first of the next
        // month. format accepts the Long because DateFormat formats any Number as milliseconds.
        Long nextDate = nowDate.getTime()+24*60*60*1000 ;
        return sdf.format(nextDate);

    }
}
