/*
 * Copies collected messages into the ofcollectmsg table, taking each message's details from a
 * Redis hash or from the historymsg table. saveMsgCollectMsg handles one message id. It reads the
 * hash "history:msg:<id>" and falls back to historymsg when the hash has no content. It then hands
 * the result to updateCollectMsgDb, which deletes any existing row for that id and inserts a new
 * one. transHistoryCollectToCollectMsg is a bulk pass: it counts rows in the collect table, reads
 * their message ids either all at once or in pages of 500, and repeats the historymsg lookup and
 * delete-then-insert for each id. Each database helper logs and swallows its own errors, so a
 * failed read gives an empty list, 0 or null, and the matching write is skipped.
 */
package org.jivesoftware.openfre.plugin.msgcollect;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectMsgUtil {
    private static final Logger Log = LoggerFactory.getLogger(CollectMsgUtil.class);


    /**
     * Writes one message into ofcollectmsg and prefers the cached hash to the database. The bean
     * is filled from the hash only when both content and sendTime are non-empty. Otherwise it
     * stays unfilled and the historymsg lookup below is used instead.
     */
    public static void saveMsgCollectMsg(String msgid) {
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        Map<String, String> map = redisPoolMgr.hgetall("history:msg:" + msgid);
        HistoryMsgBean historyMsgBean = new HistoryMsgBean();
        if (map != null) {
            String GroupId = map.get("GroupId");
            String targetType = map.get("targetType");
            String fromUserId = map.get("fromUserId");
            String targetId = map.get("targetid");
            // msgid is overwritten with the hash's own msgid field, so whenever the hash exists
            // the fallback lookup and the stored row use that value rather than the argument.
            msgid = map.get("msgid");
            String extra = map.get("extra");
            String imageUri = map.get("imgUrl");
            //金额
            String fullAmount = map.get("fullAmount");
            String classname = map.get("objectName");
            String msgContent = map.get("content");
            String sendTime = map.get("sendTime");
            if (msgContent != null && msgContent.length() > 0 && sendTime != null && sendTime.length() > 0) {
                // sendTime is expected as epoch milliseconds and is turned into the same text form
                // that historymsg rows carry in dateTime.
                String DateTime = getStrTime(sendTime);
                historyMsgBean.setClassname(classname);
                historyMsgBean.setDateTime(DateTime);
                historyMsgBean.setMsgContent(msgContent);
                historyMsgBean.setMsgid(msgid);
                historyMsgBean.setExtra(extra);
                historyMsgBean.setGroupId(GroupId);
                historyMsgBean.setTargetId(targetId);
                historyMsgBean.setFullAmount(fullAmount);
                historyMsgBean.setTargetType(targetType);
                historyMsgBean.setImageUri(imageUri);
                historyMsgBean.setFromUserId(fromUserId);
            }
        }

        // fall back to the database when the cache has no usable content
        if (historyMsgBean == null || historyMsgBean.getMsgContent() == null || historyMsgBean.getMsgContent().length() == 0) {
            // This returns null when no historymsg row matches, and updateCollectMsgDb then writes
            // nothing for this message.
            historyMsgBean = getHistoryMsgBean(msgid);
        }
        updateCollectMsgDb(historyMsgBean);
    }

    /**
     * Parses sendTime as epoch milliseconds and formats it to millisecond precision in the JVM's
     * default time zone. A value that is not a number is replaced by the current time rather than
     * failing. A new SimpleDateFormat is built per call, so no formatter instance is shared
     * between threads.
     */
    private static String getStrTime(String sendTime) {
        long timestemp = 0;
        try {
            timestemp = Long.parseLong(sendTime);
        } catch (Exception e) {
            timestemp = System.currentTimeMillis();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String DateTime = format.format(timestemp);
        return DateTime;
    }

    public void transHistoryCollectToCollectMsg() {
        try {
            int collectMsgCount = getCollectMsgCount();

            List<CollectMsgBean> collectMsgBeanList;
            // Tables of up to 1000 rows are read in one query. Larger ones are read in pages of
            // 500, which bounds how many beans are held at once.
            if (collectMsgCount <= 1000) {
                collectMsgBeanList = getCollectMsgBeanList();
                updateCollectMsg(collectMsgBeanList);
            } else {
                int pageSize = 500;
                // Ceiling division: 1201 rows gives (1201 + 499) / 500 = 3 pages, with page
                // indexes 0 to 2, so the last partial page is still read.
                int num = (collectMsgCount + pageSize - 1) / pageSize;
                for (int pageNum = 0; pageNum < num; pageNum++) {
                    collectMsgBeanList = getCollectMsgBeanList(pageSize, pageNum);
                    updateCollectMsg(collectMsgBeanList);
                }
            }
        } catch (Exception e) {
            Log.error("CollectMsgUtil,transHistoryCollectToCollectMsg,error:{},e:{}", e.getMessage(), e);
        }
    }

    /**
     * Builds a dialect-specific paged query over ofmsgcollect ordered by id, then maps each row to
     * a CollectMsgBean. pageNumber arrives 0-based and is made 1-based first, so every bound below
     * is computed from (pageNumber - 1).
     */
    private List<CollectMsgBean> getCollectMsgBeanList(int pageSize, int pageNumber){
        pageNumber++;
        String sql = " select username,msgid,msgContent,className ,createTime ,collectSource from ofmsgcollect order by id ";
        String sqlserver = " select ROW_NUMBER() OVER(ORDER BY id) AS rn,username,msgid,msgContent,className ,createTime ,collectSource from ofmsgcollect ";
        // Stays empty for a database type that matches none of the branches below.
        String sqlByPage = "";
        if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
            // ROW_NUMBER starts at 1, hence the +1 on the lower bound. For page index 2 with size
            // 500, pageNumber becomes 3 and the filter is rn BETWEEN 1001 AND 1500.
            sqlByPage = "SELECT * FROM (" + sqlserver + ") AS pageTable WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
        } else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
                || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
            // rownum is assigned in the outer select over the already ordered inner query, so the
            // numbers follow id order. Filtering on rn in a further outer layer lets the lower
            // bound work past the first page.
            sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
        } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
            // MySQL form LIMIT offset,count: page index 2 gives LIMIT 1000,500.
            sqlByPage = sql + " LIMIT " + (pageNumber - 1) * pageSize + "," + pageSize;
        } else if (DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
            // Same window as the MySQL branch, written as LIMIT count OFFSET offset.
            sqlByPage = sql + " LIMIT " + pageSize + " offset " + (pageNumber - 1) * pageSize;
        }
        List<CollectMsgBean> result = new ArrayList<>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            stmt = con.prepareStatement(sqlByPage);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CollectMsgBean collectMsgBean = new CollectMsgBean();
                String username = rs.getString("username");
                collectMsgBean.setUsername(username);
                String msgid = rs.getString("msgid");
                collectMsgBean.setMsgid(msgid);
                String msgContent = rs.getString("msgContent");
                collectMsgBean.setMsgContent(msgContent);
                String className = rs.getString("className");
                collectMsgBean.setClassName(className);
                String createTime = rs.getString("createTime");
                collectMsgBean.setCreateTime(createTime);
                String collectSource = rs.getString("collectSource");
                collectMsgBean.setCollectSource(collectSource);
                result.add(collectMsgBean);
            }
        } catch (Exception e) {
            // Any rows already read before the error are still returned to the caller.
            Log.error("CollectMsgUtil,getCollectMsgCount,error:{},e:{}", e.getMessage(), e);
            return result;
        } finally {
            DbConnectionManager.closeConnection(rs, stmt, con);
        }
        return result;
    }

    /**
     * Reads every row in a single query with no ordering. The caller uses it only when the count
     * is 1000 or fewer.
     */
    private List<CollectMsgBean> getCollectMsgBeanList() {
        List<CollectMsgBean> result = new ArrayList<>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            stmt = con.prepareStatement(" select username,msgid,msgContent,className ,createTime ,collectSource from ofmsgcollect");
            rs = stmt.executeQuery();
            while (rs.next()) {
                CollectMsgBean collectMsgBean = new CollectMsgBean();
                String username = rs.getString("username");
                collectMsgBean.setUsername(username);
                String msgid = rs.getString("msgid");
                collectMsgBean.setMsgid(msgid);
                String msgContent = rs.getString("msgContent");
                collectMsgBean.setMsgContent(msgContent);
                String className = rs.getString("className");
                collectMsgBean.setClassName(className);
                String createTime = rs.getString("createTime");
                collectMsgBean.setCreateTime(createTime);
                String collectSource = rs.getString("collectSource");
                collectMsgBean.setCollectSource(collectSource);
                result.add(collectMsgBean);
            }
        } catch (Exception e) {
            Log.error("CollectMsgUtil,getCollectMsgCount,error:{},e:{}", e.getMessage(), e);
            return result;
        } finally {
            DbConnectionManager.closeConnection(rs, stmt, con);
        }
        return result;
    }

    /**
     * Only the msgid of each collected entry is used. Every other field is reloaded from
     * historymsg, and entries without a matching history row are dropped by updateCollectMsgDb's
     * null check.
     */
    private void updateCollectMsg(List<CollectMsgBean> collectMsgBeanList) {
        if (collectMsgBeanList == null || collectMsgBeanList.size() == 0) {
            return;
        }
        for (CollectMsgBean collectMsgBean : collectMsgBeanList) {
            String msgid = collectMsgBean.getMsgid();
            HistoryMsgBean historyMsgBean = getHistoryMsgBean(msgid);
            updateCollectMsgDb(historyMsgBean);
        }
    }

    /**
     * Delete-then-insert keyed on msgid, so running it again for the same message replaces the row
     * instead of adding a second one. Both statements run on one connection.
     */
    private static void updateCollectMsgDb(HistoryMsgBean historyMsgBean) {
        if (historyMsgBean == null || historyMsgBean.isEmpty()) {
            return;
        }
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DbConnectionManager.getConnection();
            stmt = con.prepareStatement(" delete from ofcollectmsg where msgid =  ? ");
            stmt.setString(1, historyMsgBean.getMsgid());
            stmt.executeUpdate();

            // The delete statement is closed here because the variable is reassigned, and the
            // finally block closes only the statement it holds last.
            DbConnectionManager.closeStatement(stmt);
            stmt = con.prepareStatement("insert into ofcollectmsg (fromUserId,targetId,targetType,groupId,classname,extra,imageUri,dateTime,msgid,msgContent,fullAmount) values(?,?,?,?,?,?,?,?,?,?,?)");
            stmt.setString(1, historyMsgBean.getFromUserId());
            stmt.setString(2, historyMsgBean.getTargetId());
            stmt.setString(3, historyMsgBean.getTargetType());
            stmt.setString(4, historyMsgBean.getGroupId());
            stmt.setString(5, historyMsgBean.getClassname());
            stmt.setString(6, historyMsgBean.getExtra());
            stmt.setString(7, historyMsgBean.getImageUri());
            stmt.setString(8, historyMsgBean.getDateTime());
            stmt.setString(9, historyMsgBean.getMsgid());
            stmt.setString(10, historyMsgBean.getMsgContent());
            stmt.setString(11, historyMsgBean.getFullAmount());
            stmt.executeUpdate();
        } catch (Exception e) {
            Log.error("CollectMsgUtil,updateCollectMsgDb,error:{},e:{}", e.getMessage(), e);
        } finally {
            DbConnectionManager.closeConnection(stmt, con);
        }

    }


    /**
     * Loads the historymsg row for a message id. If several rows share the id, each one overwrites
     * the last, so the final row read wins. Returns null when nothing matches or the query fails
     * before any row is read.
     */
    private static HistoryMsgBean getHistoryMsgBean(String msgid) {
        HistoryMsgBean result = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            stmt = con.prepareStatement(" select fromUserId,targetId,targetType,groupId,classname,extra,imageUri,dateTime,msgid,msgContent,fullAmount from historymsg  where msgid = ? ");
            stmt.setString(1, msgid);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result = new HistoryMsgBean();
                String fromUserId = rs.getString("fromUserId");
                result.setFromUserId(fromUserId);
                // msgid is set from the argument, not from the selected column.
                result.setMsgid(msgid);
                String targetId = rs.getString("targetId");
                result.setTargetId(targetId);
                String targetType = rs.getString("targetType");
                result.setTargetType(targetType);
                String groupId = rs.getString("groupId");
                result.setGroupId(groupId);
                String classname = rs.getString("classname");
                result.setClassname(classname);
                String extra = rs.getString("extra");
                result.setExtra(extra);
                String imageUri = rs.getString("imageUri");
                result.setImageUri(imageUri);
                String dateTime = rs.getString("dateTime");
                result.setDateTime(dateTime);
                String msgContent = rs.getString("msgContent");
                result.setMsgContent(msgContent);
                String fullAmount = rs.getString("fullAmount");
                result.setFullAmount(fullAmount);
            }
        } catch (Exception e) {
            Log.error("CollectMsgUtil,getHistoryMsgBean,error:{},e:{}", e.getMessage(), e);
            return result;
        } finally {
            DbConnectionManager.closeConnection(rs, stmt, con);
        }
        return result;
    }

    /**
     * Counts the rows in the collect table. It returns 0 on failure, which sends the caller down
     * the unpaged branch.
     */
    private int getCollectMsgCount() {
        int result = 0;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            stmt = con.prepareStatement(" select count(1) as totalCount from ofmsgCollect ");
            rs = stmt.executeQuery();
            while (rs.next()) {
                result = rs.getInt("totalCount");
            }
        } catch (Exception e) {
            Log.error("CollectMsgUtil,getCollectMsgCount,error:{},e:{}", e.getMessage(), e);
            return result;
        } finally {
            DbConnectionManager.closeConnection(rs, stmt, con);
        }
        return result;
    }

}
