/*
 * Timer task that prunes old rows. It first deletes security audit entries (except user admin) and
 * push log entries older than auditlog.keep.days, default 7. It then stops the Redis history cache
 * and trims HistoryMsgRecently. Groups whose newest and oldest messages are more than 7 days apart
 * are copied into historyMsgRecentlytemp and read back in one pass or in pages of 100. For each
 * group, rows older than 7 days before its newest message are deleted from HistoryMsgRecently and
 * Social_historyMsgRecentlyRight. The temp table is then truncated, and the cache is restarted in
 * finally. Each helper opens and closes its own connection and logs its own errors instead of
 * throwing.
 */
package org.jivesoftware.openfire.plugin.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.plugin.bean.RecentlyLasttime;
import org.jivesoftware.openfire.plugin.cache.HistoryMessageRedisCacheUtil;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteOldRecentlyTimerTask extends TimerTask {

    private static final Logger Log = LoggerFactory.getLogger(DeleteOldRecentlyTimerTask.class);


    /**
     * Parameters are the group id and a "yyyy-MM-dd" cutoff string from deleteOldRecently.
     */
    private static final String  DELETE_HISTORYMSGRECENTLY = "DELETE FROM  HistoryMsgRecently where groupid = ? and datetime < ?";


    /**
     * deleteOldRecently picks this format or SDF_ALL by whether maxDatetime contains a "."; both
     * are static and shared. SimpleDateFormat holds mutable state, so parses must not run on two
     * threads at once.
     */
    private static SimpleDateFormat SDF_SIMPLE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static SimpleDateFormat SDF_ALL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public void run() {


        Log.info("start DeleteOldRecentlyTimerTask ...");

        // The cutoff is now minus days × 86,400,000 ms; the 24L keeps the product in long
        // arithmetic. For 7 days, the cutoff is 604,800,000 ms before now. The property is read
        // separately for each call.
        deleteOfSecurityAuditLog(new Date().getTime()-JiveGlobals.getIntProperty("auditlog.keep.days",7)*24L*60*60*1000);
        deleteOfPushLog(new Date().getTime()-JiveGlobals.getIntProperty("auditlog.keep.days",7)*24L*60*60*1000);

        // Timing starts after the log deletions, so the logged duration covers only the
        // recently-table cleanup.
        Long startTime = System.currentTimeMillis();



        // The cache is stopped while rows are deleted; the finally block restarts it even when the
        // cleanup throws. The getInstance null check skips both steps when no cache exists.
        if (HistoryMessageRedisCacheUtil.getInstance() != null) {
            HistoryMessageRedisCacheUtil.stop();
        }


        try {

            //1： 汇总数据写入临时表
            //2： 判断临时表数据数量
            //3： 如果大于100， 分页处理
            //4： 否则一次处理
            //5： 完成后清空临时表

            saveMessageToHistoryMsgRecentlyTemp();
            // A failed count query also yields 0, which is treated as nothing to delete.
            int deleteCount = getHistoryMsgRecentlyCount();
            if(deleteCount == 0){
                Log.info("DeleteOldRecentlyTimerTask ,no date need to delete. ");
            }else {
                // Up to 100 rows are read with one unpaged query.
                if(deleteCount <=100){
                    List<RecentlyLasttime>  list = getRecentlyLastTime();
                    deleteOldRecently(list);
                }else{

                    // num+1 pages are read. For example, 250 rows give num 2 and pages 1–3,
                    // covering rows 1–100, 101–200 and 201–300. For 300 rows, page 4 comes back
                    // empty and only runs empty batches.
                    int num = deleteCount/100;
                    for (int i=0;i<=num;i++){
                        List<RecentlyLasttime> list = getRecentlyLastTimeByPage(100,i+1);
                        deleteOldRecently(list);
                    }


                }
                // Emptied so the next run's insert does not add the same groups again; this runs
                // only when the count was above 0.
                turncateTableHistoryMsgRecently();
            }

        }catch (Exception e){
            // The helpers catch their own failures, so this handler sees only errors that escape
            // them.
            Log.error("DeleteOldRecentlyTimerTask error :{} ",e );
        }finally {

            //重新启动 redis 缓存处理
            if (HistoryMessageRedisCacheUtil.getInstance() != null) {
                // Runs from finally, so the cache restarts whether or not the cleanup succeeded.
                HistoryMessageRedisCacheUtil.reStart();
            }

        }

        Log.info("done DeleteOldRecentlyTimerTask ok, remove delete flag,cast time:{} ms",System.currentTimeMillis()-startTime);


    }

    /**
     * A failure is only logged, and the leftover rows are counted again on the next run.
     */
    private  void turncateTableHistoryMsgRecently(){

        Connection con = null;
        PreparedStatement pstmt = null;

        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(" truncate table historyMsgRecentlytemp ");
            pstmt.execute();

        }catch (Exception e){
            Log.error("turncateTableHistoryMsgRecently ,error :{} ,e :{} ",e.getMessage(),e );
        }finally {
            DbConnectionManager.closeConnection(pstmt,con);
        }

    }

    /**
     * Returns one page ordered by maxDatetime descending. Rows with a null or empty groupId or
     * maxDatetime are dropped, so a page can hold fewer than pageSize entries. On error, the rows
     * read so far are returned.
     */
    private List<RecentlyLasttime>  getRecentlyLastTimeByPage(int pageSize,int pageNumber){
        List<RecentlyLasttime> result = new ArrayList<>();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(getSQL(pageSize, pageNumber));
            rs = pstmt.executeQuery();
            while (rs.next()){
                RecentlyLasttime r = new RecentlyLasttime();
                String groupId = rs.getString("groupId");
                String maxDatetime = rs.getString("maxDatetime");
                // Only complete rows are kept.
                if(groupId != null && !groupId.isEmpty() && maxDatetime != null && !maxDatetime.isEmpty()){
                    r.setGroupid(groupId);
                    r.setLasttime(maxDatetime);
                    result.add(r);
                }
            }

        }catch (Exception e){
            Log.error("getRecentlyLastTimeByPage ,error :{} ,e :{} ",e.getMessage(),e );
        }finally {
            DbConnectionManager.closeConnection(rs,pstmt,con);
        }
        return result;
    }


    /**
     * Wraps the ordered temp-table query in each database's paging syntax. For pageSize 100 and
     * pageNumber 3, the row-number forms select rn 201 to 300, MySQL appends LIMIT 200,100 and
     * PostgreSQL appends LIMIT 100 offset 200. For any other database type, the returned string is
     * empty.
     */
    private String getSQL(int pageSize,int pageNumber){

        String sql = " select groupId,maxDatetime from historyMsgRecentlytemp order by maxDatetime desc ";

        if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())){

            // SQL Server gets a ROW_NUMBER column ordered by maxDatetime, because the outer query
            // below filters on rn.
            sql = "select ROW_NUMBER() OVER(ORDER BY maxDatetime DESC) AS rn,groupId,maxDatetime from historyMsgRecentlytemp  ";

        }else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
            sql = " select groupId,maxDatetime from historyMsgRecentlytemp order by maxDatetime desc ";
        }

        String sqlByPage = "";

        if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())){
            sqlByPage = "SELECT * FROM (" + sql + ") AS pageTable WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
        }
        else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
            // rownum is taken over the already sorted subquery, so numbering follows maxDatetime
            // order before the BETWEEN filter.
            sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
        }
        else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
            // MySQL takes the offset first, then the row count.
            sqlByPage = sql + " LIMIT " + (pageNumber - 1) * pageSize + "," + pageSize;
        } else if (DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
            // PostgreSQL takes the row count first, then the offset.
            sqlByPage = sql + " LIMIT " + pageSize + " offset " + (pageNumber - 1) * pageSize;
        }

        return sqlByPage;
    }


    /**
     * Returns the temp-table row count, or 0 when the query fails.
     */
    private int getHistoryMsgRecentlyCount(){
        int result = 0;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(" select count(1) as hmrtCount from historyMsgRecentlytemp ");
            rs = pstmt.executeQuery();
            while (rs.next()){
                result = rs.getInt("hmrtCount");

            }
        }catch (Exception e){
            Log.error("getHistoryMsgRecentlyCount error :{} ,e :{} ",e.getMessage(),e );
        }finally {
            DbConnectionManager.closeConnection(rs,pstmt,con);
        }
        return result;
    }

    /**
     * Copies groupid, newest datetime and oldest datetime of each qualifying group into the temp
     * table by column position. The temp table's columns must therefore be in that order. If the
     * insert fails, it is only logged, and the count step then sees whatever the table already
     * holds.
     */
    private void saveMessageToHistoryMsgRecentlyTemp(){

        String sql = " insert into historyMsgRecentlytemp select groupid,max(datetime) as maxDatetime,min(datetime) as minDatetime  from  HistoryMsgRecently group by groupid having  datediff ( day,min(datetime) ,max(datetime) ) > 7 ";

        // MySQL measures the span with datediff(max, min). Every other database type subtracts the
        // to_date values, and a difference above 7 days qualifies.
        if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
            sql = " insert into historyMsgRecentlytemp select groupid,max(datetime) as maxDatetime,min(datetime) as minDatetime  from  HistoryMsgRecently group by groupid having  datediff ( max(datetime) ,min(datetime) ) > 7 ";

        } else {
            sql = " insert into historyMsgRecentlytemp select groupid,max(datetime) as maxDatetime,min(datetime) as minDatetime  from  HistoryMsgRecently group by groupid having to_date(max(datetime),'yyyy-mm-dd hh24:mi:ss') - to_date(min(datetime),'yyyy-mm-dd hh24:mi:ss') > 7 ";

        }

        Connection con = null;
        PreparedStatement pstmt = null;

        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            pstmt.execute();

        }catch (Exception e){
            Log.error("saveMessageToHistoryMsgRecentlyTemp ,error :{} ,e :{} ",e.getMessage(),e );
        }finally {
            DbConnectionManager.closeConnection(pstmt,con);
        }

    }

    /**
     * Deletes audit entries whose entryStamp, in epoch milliseconds, is before time, except those
     * of user admin. It repeats the same delete until a pass removes no rows.
     */
    private void deleteOfSecurityAuditLog(long time){

        Log.info("deleteSecurityAuditLog time : {} ",time);

        Connection con = null;
        PreparedStatement pstmt = null;

        try{
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(" delete from ofSecurityAuditLog where entryStamp < ? and username != 'admin'");
            pstmt.setLong(1,time);
            int deleteNum = pstmt.executeUpdate();
            // Each extra pass is logged with its row count; the loop stops at the first pass that
            // deletes 0.
            while (deleteNum > 0){
                Log.info("deleteSecurityAuditLog,deleteNum : {} ",deleteNum);
                deleteNum = pstmt.executeUpdate();
            }
        }catch (Exception e){
            Log.error("deleteSecurityAuditLog error : {} ",e.getMessage());
        }finally {
            DbConnectionManager.closeConnection(pstmt,con);
        }
    }
    /**
     * Same repeat-until-zero delete for ofpushlog, with no user exclusion; its log lines carry the
     * deleteSecurityAuditLog label.
     */
    private void deleteOfPushLog(long time){

        Log.info("deleteOfPushLog time : {} ",time);

        Connection con = null;
        PreparedStatement pstmt = null;

        try{
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(" delete from ofpushlog where entryStamp < ? ");
            pstmt.setLong(1,time);
            int deleteNum = pstmt.executeUpdate();
            while (deleteNum > 0){
                Log.info("deleteSecurityAuditLog,deleteNum : {} ",deleteNum);
                deleteNum = pstmt.executeUpdate();
            }
        }catch (Exception e){
            Log.error("deleteSecurityAuditLog error : {} ",e.getMessage());
        }finally {
            DbConnectionManager.closeConnection(pstmt,con);
        }
    }

    /**
     * Reads every temp-table row in no set order, keeping only rows with a non-empty groupId and
     * maxDatetime. On error, the rows read so far are returned.
     */
    private List<RecentlyLasttime>  getRecentlyLastTime(){
        List<RecentlyLasttime> result = new ArrayList<>();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(" select groupId,maxDatetime from historyMsgRecentlytemp ");
            rs = pstmt.executeQuery();
            while (rs.next()){
                RecentlyLasttime r = new RecentlyLasttime();
                String groupId = rs.getString("groupId");
                String maxDatetime = rs.getString("maxDatetime");
                if(groupId != null && !groupId.isEmpty() && maxDatetime != null && !maxDatetime.isEmpty()){
                    r.setGroupid(groupId);
                    r.setLasttime(maxDatetime);
                    result.add(r);
                }
            }
        }catch (Exception e){
            Log.error("getRecentlyLastTime ,error :{} ,e :{} ",e.getMessage(),e );
            return result;
        }finally {
            DbConnectionManager.closeConnection(rs,pstmt,con);
        }
        return result;
    }

    /**
     * For each group, it sets the cutoff to the calendar date 7 days before its newest message. It
     * batches one delete per group of rows whose datetime is earlier than that cutoff, first in
     * HistoryMsgRecently and then in Social_historyMsgRecentlyRight. An empty list still opens
     * connections and runs empty batches.
     */
    private void deleteOldRecently(List<RecentlyLasttime>  list){
        if(list!=null){
            Connection   con   = null;
            PreparedStatement pstmt = null;
            try{
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement(DELETE_HISTORYMSGRECENTLY);
                for(RecentlyLasttime  lasttime :list){
                    String  maxLasttime = lasttime.getLasttime();
                    Date date = null;
                    // Values with a fractional-seconds part need the millisecond pattern. A value
                    // that matches neither pattern throws ParseException, so no delete in this
                    // list runs.
                    if(maxLasttime.indexOf(".") != -1){
                        date = SDF_ALL.parse(maxLasttime);
                    }else{
                        date = SDF_SIMPLE.parse(maxLasttime);
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    int day = c.get(Calendar.DATE);
                    // Calendar is lenient by default, so a day-of-month of 7 or less rolls back
                    // into the previous month. For example, day 3 becomes the date seven days
                    // earlier, not day -4.
                    c.set(Calendar.DATE, day-7);
                    // The time part is dropped, so rows from the cutoff day itself are kept.
                    String dayAfter = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                    pstmt.setString(1,lasttime.getGroupid());
                    pstmt.setString(2,dayAfter);
                    pstmt.addBatch();
                }
                // All group deletes for this table go in one batch call.
                pstmt.executeBatch();
                pstmt.clearBatch();

                //同样清理 Social_historyMsgRecentlyRight 表中的数据
                DbConnectionManager.closeConnection(pstmt,con);
                // A fresh connection is taken after the first one was closed; the second table
                // reuses the same 7-day cutoffs.
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement(" DELETE FROM  Social_historyMsgRecentlyRight where groupid = ? and datetime < ? ");
                for(RecentlyLasttime  lasttime :list){
                    String  maxLasttime = lasttime.getLasttime();
                    Date date = null;
                    if(maxLasttime.indexOf(".") != -1){
                        date = SDF_ALL.parse(maxLasttime);
                    }else{
                        date = SDF_SIMPLE.parse(maxLasttime);
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    int day = c.get(Calendar.DATE);
                    c.set(Calendar.DATE, day-7);
                    String dayAfter = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                    pstmt.setString(1,lasttime.getGroupid());
                    pstmt.setString(2,dayAfter);
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
                pstmt.clearBatch();



            }catch (SQLException e){
                // Both handlers only log the message, so a failure here leaves the caller's loop
                // running with the next page.
                Log.error("deleteOldRecently,error={}",e.getMessage());
            }catch (Exception e){
                Log.error("deleteOldRecently,error={}",e.getMessage());
            }finally {
                DbConnectionManager.closeConnection(pstmt,con);
            }
        }
    }




}
