/*
 * Moves message-read records from a Redis-backed queue, reached through MsgReadUtil, into
 * social_IMMsgRead. run reads the queue size, copies entries in pages starting at index 0, and
 * removes each page only after writeMsgReadDataToDb has stored it. Each entry is JSON with msgid
 * and userid: an existing row for that pair is updated to status 0 with the current time,
 * otherwise a new row is inserted. An SQL failure surfaces as IllegalStateException, which ends
 * the run and leaves the failing page queued.
 */
package org.jivesoftware.openfire.plugin.TimerTaskUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.plugin.cache.MsgReadUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把已读redis数据迁移到数据库
 * 
 */
public class TransMsgReadFromRedisToDB extends TimerTask {

	private static final Logger Log = LoggerFactory.getLogger(TransMsgReadFromRedisToDB.class);

	private String SELECT_MSGREADSTATUS = "select id from social_IMMsgRead where msgid = ? and receiverid = ?";
	private String UPDATA_MSGREADSTATUS = "UPDATE social_IMMsgRead set status=0,sendtime= ?  where msgid = ? and receiverid = ?";
	private String INSERT_MSGREADSTATUS = "insert into social_IMMsgRead(msgid,receiverid,status,userid,sendtime) values(?,?,0,?,?)";

	@Override
	public void run() {
		Log.info("TransMsgReadFromRedisToDB timerTask.running...");
		MsgReadUtil msgReadUtil = MsgReadUtil.getInstance();
		if (msgReadUtil == null) {
			Log.warn("redis con not to connection.stop to trans msgread data.");
			return;
		}
		long msgReadCount = msgReadUtil.getMsgReadQueueCount();
		if (msgReadCount == 0) {
			Log.info("no data need to trans..");
			return;
		}
		Log.info("now start to trans msgread data.conut:{}", msgReadCount);
		try {
		if (msgReadCount <= 100) {
			Set<String> result = msgReadUtil.getMsgReadQueue(0, msgReadCount-1);
			writeMsgReadDataToDb(result);
			msgReadUtil.removeMsgReadQueue(0, msgReadCount-1);
		} else {
			// Integer division drops the remainder: 250 entries give 2 pages of 100, and the last
			// 50 wait for a later run. Each page reads from index 0 again because the previous
			// page has already been removed.
			long times = msgReadCount / 100;
			for (int i = 0; i < times; i++) {
				Set<String> result = msgReadUtil.getMsgReadQueue(0, 99);
				writeMsgReadDataToDb(result);
				msgReadUtil.removeMsgReadQueue(0, result.size() - 1); // index从0开始的，所以减一
			}
		}
		} catch (IllegalStateException e) {
			Log.warn("trans msgread data stopped, page kept in queue for next run.");
			return;
		}
		Log.info("trans msgread data end.msgreadCount:{}", msgReadCount);

	}
	
	private void writeMsgReadDataToDb(Set<String> result){
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// One timestamp is taken per call, so every row written from a page gets the same
		// sendtime.
		SimpleDateFormat SDF_SIMPLE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sendtime = SDF_SIMPLE.format(new Date());
		
		try {
			con = DbConnectionManager.getConnection();
			// msgread json
			Iterator<String> it = result.iterator();
			while (it.hasNext()) {
				//{"msgid":"11","userid":1}
				String jsonStr = it.next();
				JSONObject json = JSON.parseObject(jsonStr);
				// Entries lacking either key are skipped without a write, but are still removed
				// along with the page.
				if (json.containsKey("msgid") && json.containsKey("userid")) {

					String msgid = json.getString("msgid");
					int userid =  json.getIntValue("userid");

					//判断消息是否存在
					pstmt = con.prepareStatement(SELECT_MSGREADSTATUS);
					pstmt.setString(1, msgid);
					pstmt.setInt(2, userid);
					rs = pstmt.executeQuery();
					
					if(rs.next()){
						
						DbConnectionManager.closeStatement(pstmt);
						
						pstmt = con.prepareStatement(UPDATA_MSGREADSTATUS);
						pstmt.setString(1, sendtime);
						pstmt.setString(2, msgid);
						pstmt.setInt(3, userid);
						pstmt.execute();
					} else {

						DbConnectionManager.closeStatement(pstmt);
						
						pstmt = con.prepareStatement(INSERT_MSGREADSTATUS);
						pstmt.setString(1, msgid);
						pstmt.setInt(2, userid);
						// The reader's id fills both receiverid and userid.
						pstmt.setInt(3, userid);
						pstmt.setString(4, sendtime);
						pstmt.execute();
					}
				}
			}
			
		} catch (Exception e) {
			Log.error("TransMsgReadFromRedisToDB,writeMsgReadDataToDb,result={},err={}",result,e.getMessage());
			// Only SQL errors are rethrown; other failures such as unparsable JSON are just
			// logged, the rest of that page is not written, and run still removes the page.
			if (e instanceof SQLException) {
				throw new IllegalStateException(e);
			}
		} finally {
            DbConnectionManager.closeConnection(rs,pstmt,con);
		}
	}

}
