/*
 * Copies per-user message rights, once, from Social_historyMsgRight into
 * Social_historyMsgRecentlyRight for historyMsgRecently rows whose targetType is 1 or 2. run pages
 * through those rows by ascending id, and for each message it reads the users holding a right not
 * marked deleted and batch-inserts one row per user. The static id is the paging cursor: getList
 * uses it as the lower bound and moves it to each row it returns, and run saves it in a Jive
 * property after each page. A second property marks the copy as done and makes later runs do
 * nothing.
 */
package org.jivesoftware.openfire.plugin.TimerTaskUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransHistoryMsgRecentlyTimerTask extends TimerTask {

	private static final Logger Log = LoggerFactory.getLogger(TransHistoryMsgRecentlyTimerTask.class);
	
	/**
	 * Shared by run and getList; run reloads it from the saved property before paging, so a stale
	 * value left by an earlier run is not used.
	 */
	private static int id = 0;

	@Override
	public void run() {
		if(!JiveGlobals.getBooleanProperty("xmpp.social_hisotymsgrecentlyright.save", false)){
			id = JiveGlobals.getIntProperty("xmpp.social_hisotymsgrecentlyright.saveId", 0);
			List<Map<String,String>> msgs = new ArrayList<>();
			// Runs until a page comes back empty; a SQL error returns no page and also ends the
			// loop.
			while((msgs = this.getList()) != null && msgs.size()>0){
				for(Map<String,String> msg : msgs){
					String groupId = msg.get("groupId");
					String dateTime = msg.get("datetime");
					String msgId = msg.get("msgId");
					
					//1.获取用户的消息权限
					List<String> userIds = this.getUserMsgIdRight(msgId);
					//2.记录消息权限
					if(userIds !=null && userIds.size()>0){
						this.recordMsgRight(groupId,dateTime, msgId, userIds);
					}
				}
				// Saved only after the whole page is handled, so a run stopped mid-page starts
				// that page over next time.
				JiveGlobals.setProperty("xmpp.social_hisotymsgrecentlyright.saveId", String.valueOf(id));
			}
			// Set only when the loop ended on an empty page, so a run stopped by a SQL error
			// resumes from the saved id next time.
			if(msgs != null){
				JiveGlobals.setProperty("xmpp.social_hisotymsgrecentlyright.save", String.valueOf(true));
			}
		}
	}
	
	/**
	 * 记录消息的权限
	 * @param groupId 组Id
	 * @param dateTime 时间
	 * @param msgId 消息ID
	 * @param userIds 用有权限用户列表
	 */
	private void recordMsgRight(String groupId,String dateTime,String msgId,List<String> userIds){
		Connection con = null;
        PreparedStatement pstmt = null;

        try {
            con = DbConnectionManager.getConnection();
            // One statement is reused for every user: its parameters are overwritten and queued
            // with addBatch, then all rows go in a single executeBatch, with isdel always written
            // as "0".
            pstmt = con.prepareStatement("INSERT INTO Social_historyMsgRecentlyRight (userId, msgId,isdel,datetime,groupId) VALUES (?,?,?,?,?)");
            for(String userId : userIds){
            	pstmt.setString(1, userId);
            	pstmt.setString(2, msgId);
            	pstmt.setString(3, "0");
            	pstmt.setString(4, dateTime);
            	pstmt.setString(5, groupId);
            	pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.clearBatch();
        } catch (SQLException e) {
            // A failed batch is only logged, so run goes on and the saved cursor still moves past
            // this message.
            Log.error("recordMsgRight ,error :{} .groupId:{},dateTime:{},msgId:{},userIds:{},e :{} ",e.getMessage(),groupId,dateTime,msgId,userIds,e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
	}
	
	
	
	/**
	 * 获取消息的用户权限
	 * @param msgId 消息ID
	 * @return 用有权限的用户列表
	 */
	private List<String> getUserMsgIdRight(String msgId){
		
		Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> userRight = new ArrayList<>();
        // The set drops duplicate userIds, e.g. rows u1,u2,u1 give two inserts; the list it is
        // copied into has no fixed order.
        Set<String> set = new HashSet<>();
        
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("select userId from Social_historyMsgRight where msgId = ? and (isdel is null or isdel <> '1') ");
            pstmt.setString(1, msgId);
            rs = pstmt.executeQuery();
            while(rs.next()){
            	set.add(rs.getString("userId"));
            }
        } catch (SQLException e) {
			Log.error("getUserMsgIdRight,msgId:{},error:{}",msgId ,e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        
        userRight.addAll(set);
        
		return userRight;
	}
	
	
	private List<Map<String,String>> getList(){
		
		String sql = "";
		List<Map<String,String>> result = new ArrayList<>();
		
		// Picks the paging syntax per database: TOP for SQL Server, LIMIT for MySQL, and a rownum
		// wrapper otherwise, where rownum < 1000 caps a page at 999 rows.
		if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())){
            sql = " select top(1000) id,fromUserId,targetId,targetType,GroupId,msgId,datetime from historyMsgRecently where id > ? AND targetType in(1,2) order by id ";
        } else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())){
            sql = " select id,fromUserId,targetId,targetType,GroupId,msgId,datetime from historyMsgRecently where id > ? AND targetType in(1,2) order by id limit 1000  ";
        } else {
            sql = "SELECT * FROM (SELECT id,fromUserId,targetId,targetType,GroupId,msgId,datetime FROM historyMsgRecently WHERE id > ? AND targetType in(1,2) ORDER BY id)a WHERE rownum < 1000 " ;
        }
		
		Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
        	 con = DbConnectionManager.getConnection();
             pstmt = con.prepareStatement(sql);
             pstmt.setInt(1, id);
             rs = pstmt.executeQuery();
             while (rs.next()) {
            	 Map<String,String> msgs = new HashMap<>();
                 // Moved to every row read, so it ends on the page's last id and, with order by
                 // id, the next call starts just past it.
                 id = rs.getInt("id");
                 msgs.put("groupId",rs.getString("GroupId"));
                 msgs.put("msgId", rs.getString("msgId"));
                 msgs.put("datetime",rs.getString("datetime"));
                 result.add(msgs);
             }
        } catch (SQLException e) {
            Log.error("getList :{} ,id :{} ,e :{} ",e.getMessage(),id,e);
            // null, not an empty list, tells run that the page failed rather than that the table
            // is exhausted.
            return null;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
		
		return result;
	}

	

}
