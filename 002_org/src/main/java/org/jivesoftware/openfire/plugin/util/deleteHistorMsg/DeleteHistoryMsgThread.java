/*
 * Clears chat history on its own thread, either for a given list of users or for everyone when no
 * list is given, and records progress in Redis under keys built from the task id. run first
 * resolves the user list, falling back to every user found in social_IMRecentConver, and stores
 * the total count. It then removes each user's cached conversations from Redis before touching the
 * database. The database step takes one of three paths: whole-table statements for everyone, one
 * batched pass for at most ten users, or ten-user batches through deleteHistoryMsg and
 * deleteHistory. All progress keys share a one-day expiry and hold counts, so they can be compared
 * against the stored total.
 */
package org.jivesoftware.openfire.plugin.util.deleteHistorMsg;

import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.WeiSouPropertiesUtil;
import com.zalmevel.util.subtable.historymsg.MsgIndexUpdateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one deletion job. run may replace the userList field, so every helper afterwards works on
 * the resolved list.
 */
public class DeleteHistoryMsgThread extends Thread {

    private static final Logger Log = LoggerFactory.getLogger(DeleteHistoryMsgThread.class);

    //任务Id，用于在redis中记录任务进度
    private String taskId;

    //如果为空，则删除全部用户的聊天记录
    private List<String> userList;

    /**
     * The key prefix plus taskId holds the total user count. The same key with the suffix
     * "RedisTask" or "DBTask" holds the progress of each phase.
     */
    private final String DELETEHISTORYMSGTASKKEY = "deleteHistoryMsgTaskId:";

    //key过期时间 秒
    private final int DELETEHISTORYMSGTASKKEYEXPIRE = 24 * 60 * 60;

    /**
     *
     * @param taskId 任务Id
     * @param userList 如果为空，则删除全部用户的聊天记录
     */
    public DeleteHistoryMsgThread(String taskId,List<String> userList) {
        // The caller's list is kept by reference and is never added to. run only reassigns this
        // field when the list is null or empty.
        this.taskId = taskId;
        this.userList = userList;
    }

    @Override
    public void run() {
        //boolean变量用于指明是否为删除所有人消息
        boolean deleteAllUser = false;
        // Null and empty both mean everyone. deleteAllUser becomes true even if the lookup returns
        // no users, so the whole-table statements still run.
        if (userList == null || userList.isEmpty()) {
            userList = getUserList();
            deleteAllUser = true;
        }
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        if (redisPoolMgr != null) {
            // The total is written before any work starts. For example, 25 users store "25" under
            // the prefix plus taskId for 86400 seconds. Without Redis, no progress is stored, but
            // the deletion still runs.
            redisPoolMgr.set(DELETEHISTORYMSGTASKKEY + taskId, String.valueOf(userList.size()), DELETEHISTORYMSGTASKKEYEXPIRE);
        }
        //清除缓存的消息
        deleteHistoryMsgFromRedis(userList);
        //清除历史消息记录
        deleteHistoryMsgFromDB(userList,deleteAllUser);
    }

    /**
     * 删除redis中的聊天数据
     * @param userList
     */
    private void deleteHistoryMsgFromRedis(List<String> userList) {
        Log.info("deleteHistoryMsgFromRedis,userList:{}",userList);
        int i = 0;
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        if (redisPoolMgr != null) {
            // For each user, the glob pattern history:conv:*<userId> matches every key with that
            // prefix that ends in the id. KEYS scans the whole keyspace once per user.
            for(String userId : userList) {
                //历史消息缓存key
                Set<String> historyConvKeys = redisPoolMgr.Keys("history:conv:*" + userId);
                for(String historyConvKey : historyConvKeys) {
                    redisPoolMgr.del(historyConvKey);
                }
                //顶部最近会话和右侧最近会话
                redisPoolMgr.del("conversation:top:" + userId);
                redisPoolMgr.del("conversation:right:" + userId);

                //每删除10个用户数据及删除最后一个用户后，更新一次任务key
                i++;
                // The key is written after every tenth user and after the last one. For example,
                // 25 users give writes after the 10th, 20th and 25th user.
                if (i % 10 == 0 || i == userList.size()) {
                    redisPoolMgr.set(DELETEHISTORYMSGTASKKEY + taskId + "RedisTask" , String.valueOf(userList.size()), DELETEHISTORYMSGTASKKEYEXPIRE);
                }
            }
        }
    }

    /**
     * 分批（每批10人）删除用户的历史消息记录
     * @param userList
     */
    private void deleteHistoryMsg(List<String> userList) {
        Log.info("deleteHistoryMsg,userList:{}",userList);
        int size = userList.size();
        //批量删除数据的批次数量
        int times = size / 10;
        // The loop runs times + 1 batches, which covers the remainder. For example, size 25 gives
        // times 2, so k = 0, 1, 2 takes users 0-9, 10-19 and 20-24.
        for(int k = 0;k <= times;k++) {
            List<String> dList = new ArrayList<>();
            for(int j = 0;j < 10;j++) {
                // This bound stops the last batch at the end of the list.
                if ( k * 10 + j < size) {
                    dList.add(userList.get(k * 10 + j));
                }
            }
            //从下标 k * 10 到 (k + 1) * 10 的user数据进行批量删除
            deleteHistory(dList);
            //更新任务中已经被删除了数据的人数
            RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
            if (redisPoolMgr != null) {
                //批次执行完后，直接设置已删除的用户数
                if ((k + 1) * 10 < size) {
                    // DBTask gets min((k + 1) * 10, size). With 25 users it is set to 10, then 20,
                    // then 25.
                    redisPoolMgr.set(DELETEHISTORYMSGTASKKEY + taskId + "DBTask", String.valueOf((k + 1) * 10), DELETEHISTORYMSGTASKKEYEXPIRE);
                }else {
                    redisPoolMgr.set(DELETEHISTORYMSGTASKKEY + taskId + "DBTask", String.valueOf(size), DELETEHISTORYMSGTASKKEYEXPIRE);
                }
            }
        }
    }

    //按传入的用户列表删除历史消息记录
    private void deleteHistory(List<String> userList) {
        Log.info("deleteHistory,userList:{}",userList);
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Both timestamps are taken once, so every row changed in this call gets the same value.
        // updateTime is a formatted date and longTime is epoch milliseconds as a string.
        String updateTime = SDF_ALL_TIME_FORMAT.format(new Date());
        //最近会话lastTime 毫秒
        String longTime = String.valueOf(System.currentTimeMillis());
        try {
            con = DbConnectionManager.getConnection();
            //更新历史消息
            //因为要配合微搜，所以要更新updateTime
            WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
            // When WeiSou is enabled, the users' messages must get a new updatetime. If the
            // subtable.historyMsg property is true, each user's index is updated through
            // MsgIndexUpdateUtil with "7" instead.
            if (w.isWeiSouEnable()) {
                //如果开启分表就操作相应的索引表，如果没有开启就正常更新历史消息表
                if (JiveGlobals.getBooleanProperty("subtable.historyMsg", false)) {
                    MsgIndexUpdateUtil msg = new MsgIndexUpdateUtil();
                    for (String userId : userList) {
                        msg.updateMsgIndex("7", null, userId);
                    }
                } else {
                    DbConnectionManager.closeStatement(pstmt);
                    // This must run before the Social_historyMsgRight rows are deleted below,
                    // because the subquery finds each user's messages through those rows.
                    pstmt = con.prepareStatement(" update historyMsg set updatetime = ? where msgId in (select msgId from Social_historyMsgRight where userId = ? ) ");
                    for (String userId : userList) {
                        pstmt.setString(1, updateTime);
                        pstmt.setString(2, userId);
                        pstmt.addBatch();
                    }
                    pstmt.executeBatch();
                    pstmt.clearBatch();
                }
            }
            //删除用户的历史消息权限关系
            DbConnectionManager.closeStatement(pstmt);
            // Only the user-to-message rights rows are removed here. The historyMsg rows are left
            // in place.
            pstmt = con.prepareStatement(" delete from Social_historyMsgRight where userid = ? ");
            for(String userId:userList) {
                pstmt.setString(1,userId);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.clearBatch();
            //删除最近会话（设置isdel为1）
            DbConnectionManager.closeStatement(pstmt);
            // Recent conversations are only flagged with isdel = 1, not removed. That keeps their
            // targetId values available to the next statement's subquery.
            pstmt = con.prepareStatement("  update social_IMRecentConver set isdel = 1 where userid = ? ");
            for(String userId:userList) {
                pstmt.setString(1,userId);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.clearBatch();
            //更新这些用户最近会话对应会话的lasttime
            DbConnectionManager.closeStatement(pstmt);
            // This gives every conversation the user had a recent entry for the same current
            // lasttime.
            pstmt = con.prepareStatement("update social_IMConversation set lasttime = ? where targetId in (select targetId from social_IMRecentConver where userid = ?)");
            for(String userId:userList) {
                pstmt.setString(1,longTime);
                pstmt.setString(2,userId);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.clearBatch();

        }catch (Exception e){
            // Errors are logged and swallowed, so deleteHistoryMsg carries on with the next batch
            // and still writes its progress count.
            Log.error("deleteHistory,error :{} ,userList:{}",e.getMessage(),userList);
        }finally{
            // The statement and connection are released on both the success and failure paths.
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    private void deleteHistoryMsgFromDB(List<String> userList,boolean deleteAllUser) {
        Log.info("deleteFromHistoryMsgFromDB,userList:{},deleteAllUser:{}",userList,deleteAllUser);

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String updateTime = SDF_ALL_TIME_FORMAT.format(new Date());
        //最近会话lastTime 毫秒
        String longTime = String.valueOf(System.currentTimeMillis());
        try {
            con = DbConnectionManager.getConnection();
            //这里判断了一下是删所有人还是批量删
            //删除所有用户消息时直接执行整表语句，不超过10人时批量执行，超过10人时分批删除
            if (deleteAllUser) {
                //删除所有历史消息权限关系
                pstmt = con.prepareStatement(" delete from Social_historyMsgRight where 1 = 1");
                // The rights table is emptied first. The historyMsg update that follows has no
                // filter and does not depend on those rows.
                pstmt.execute();
                //更新历史消息
                //因为要配合微搜，所以要更新updateTime
                WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
                if (w.isWeiSouEnable()) {
                    //如果开启分表就操作相应的索引表，如果没有开启就正常更新历史消息表
                    if (JiveGlobals.getBooleanProperty("subtable.historyMsg", false)) {
                        MsgIndexUpdateUtil msg = new MsgIndexUpdateUtil();
                        // With the subtable setting on, the whole index is updated in one call
                        // using "8" and "deleteAllMsg" instead of per-user calls.
                        msg.updateMsgIndex("8", null, "deleteAllMsg");
                    } else {
                        DbConnectionManager.closeStatement(pstmt);
                        pstmt = con.prepareStatement(" update historyMsg set updatetime = ? ");
                        pstmt.setString(1, updateTime);
                        pstmt.execute();
                    }
                }
                //删除最近会话（仅设置isdel为1）
                DbConnectionManager.closeStatement(pstmt);
                // All recent conversations are flagged, not only those of the listed users.
                pstmt = con.prepareStatement(" update social_IMRecentConver set isdel = 1");
                pstmt.execute();
                //更新所有会话的lasttime
                DbConnectionManager.closeStatement(pstmt);
                pstmt = con.prepareStatement(" update social_IMConversation set lasttime = ? ");
                pstmt.setString(1, longTime);
                pstmt.execute();
                //更新任务中已删除的用户数
                RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
                if (redisPoolMgr != null) {
                    // The count stored is the size of the resolved list, although the statements
                    // above cover every row.
                    redisPoolMgr.set(DELETEHISTORYMSGTASKKEY + taskId + "DBTask", String.valueOf(userList.size()), DELETEHISTORYMSGTASKKEYEXPIRE);
                }
            } else if(userList.size() <= 10){
                //更新历史消息
                //因为要配合微搜，所以要更新updateTime
                WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
                // These are the same four steps as deleteHistory, run on one connection with
                // progress written once at the end. For example, 7 users leave DBTask at "7".
                if (w.isWeiSouEnable()) {
                    //如果开启分表就操作相应的索引表，如果没有开启就正常更新历史消息表
                    if (JiveGlobals.getBooleanProperty("subtable.historyMsg", false)) {
                        MsgIndexUpdateUtil msg = new MsgIndexUpdateUtil();
                        for (String userId : userList) {
                            msg.updateMsgIndex("7", null, userId);
                        }
                    } else {
                        DbConnectionManager.closeStatement(pstmt);
                        // As in deleteHistory, this has to run while the Social_historyMsgRight
                        // rows still exist.
                        pstmt = con.prepareStatement(" update historyMsg set updatetime = ? where msgId in (select msgId from Social_historyMsgRight where userId = ? ) ");
                        for (String userId : userList) {
                            pstmt.setString(1, updateTime);
                            pstmt.setString(2, userId);
                            pstmt.addBatch();
                        }
                        pstmt.executeBatch();
                        pstmt.clearBatch();
                    }
                }
                //删除用户的历史消息权限关系
                DbConnectionManager.closeStatement(pstmt);
                pstmt = con.prepareStatement(" delete from Social_historyMsgRight where userid = ? ");
                for(String userId:userList) {
                    pstmt.setString(1,userId);
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
                pstmt.clearBatch();
                //删除最近会话（设置isdel为1）
                DbConnectionManager.closeStatement(pstmt);
                pstmt = con.prepareStatement("  update social_IMRecentConver set isdel = 1 where userid = ? ");
                for(String userId:userList) {
                    pstmt.setString(1,userId);
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
                pstmt.clearBatch();
                //更新这些用户最近会话对应会话的lasttime
                DbConnectionManager.closeStatement(pstmt);
                pstmt = con.prepareStatement("update social_IMConversation set lasttime = ? where targetId in (select targetId from social_IMRecentConver where userid = ?)");
                for(String userId:userList) {
                    pstmt.setString(1,longTime);
                    pstmt.setString(2,userId);
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
                pstmt.clearBatch();

                //更新任务中已删除的用户数
                RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
                if (redisPoolMgr != null) {
                    redisPoolMgr.set(DELETEHISTORYMSGTASKKEY + taskId + "DBTask", String.valueOf(userList.size()), DELETEHISTORYMSGTASKKEYEXPIRE);
                }
            } else {
                //批量删除，批量传入的user数超过10条
                deleteHistoryMsg(userList);
            }
        }catch (Exception e){
            // Even after a failure, DBTask is set to the list size, so the database counter
            // reaches the total either way.
            Log.error("deleteHistoryMsgFromDB,error :{} ,userList:{},deleteAllUser:{}",e.getMessage(),userList,deleteAllUser);
            RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
            if (redisPoolMgr != null) {
                    redisPoolMgr.set(DELETEHISTORYMSGTASKKEY + taskId + "DBTask", String.valueOf(userList.size()), DELETEHISTORYMSGTASKKEYEXPIRE);
            }
        }finally{
            // Statements closed earlier by closeStatement are not closed again here. Only the last
            // one and the connection are released.
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    private List<String> getUserList(){
        List<String> list = new ArrayList<String>();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = DbConnectionManager.getConnection();
            // DISTINCT gives one entry per user. Rows already flagged isdel = 1 are included,
            // because the query has no filter.
            pstmt = con.prepareStatement("select DISTINCT userid from social_IMRecentConver ");
            rs = pstmt.executeQuery();
            while (rs.next()){
                String userId = rs.getString("userid");
                // Null or empty ids are skipped, so they never build Redis keys or SQL parameters.
                if (userId != null && !userId.isEmpty()) {
                    list.add(userId);
                }
            }
        }catch (Exception e){
            // On error, the users read so far are returned, possibly none. run then proceeds with
            // that shorter list.
            Log.error("getUserList error : {} ",e.getMessage());
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return list;
    }

}
