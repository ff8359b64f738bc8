/*
 * Keeps per-user collected message entries in the ofMsgCollect table: saveMsgCollect replaces a
 * user's row for a message, the deleteMsgCollect overloads remove rows, and two read paths return
 * one page of a user's entries. Each read path builds a count query and a page query that share
 * one WHERE clause, whose placeholders are bound in the fixed order username, className,
 * msgContent, startTime, endTime. It runs the count and, only when that is above zero, runs the
 * page query on the same connection. getMsgCollectFromDb joins historyMsg and builds each message
 * body from the joined columns, while getMsgCollect loads each message through
 * DatabaseUtil.getMsgById and drops entries whose message is gone.
 */
package org.jivesoftware.openfre.plugin.msgcollect;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.DingUtil;
import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgCollectUtil {
	
	private static final Logger Log = LoggerFactory.getLogger(MsgCollectUtil.class);
	/**
	 * Filled once by the static initializer below; the lists are public and can be changed by any
	 * caller.
	 */
	public static final List<String> GRAY_BAR_TYPE = new ArrayList<String>();
	public static final List<String> FULL_AMOUNT_TYPE;
    static {
        GRAY_BAR_TYPE.add("RC:DizNtf");
        GRAY_BAR_TYPE.add("RC:InfoNtf");
        GRAY_BAR_TYPE.add("FW:InfoNtf");
        GRAY_BAR_TYPE.add("RC:InfoNtfVote");
        FULL_AMOUNT_TYPE = new ArrayList<String>();
        FULL_AMOUNT_TYPE.add("RC:VcMsg");
        FULL_AMOUNT_TYPE.add("RC:LBSMsg");
    }
	
    /*
     * 连表historyMsg，fullAmount等字段直接在sql中取
     * 
     * */
	public static String[] getMsgCollectSqlByDb(String username, String className, String msgContent, int pageSize,
			int pageNumber,Long startTime,Long endTime,int orderBy){
		
		// Returns a two-element array, index 0 the count query and index 1 the page query; callers
		// must bind parameters in the same order in which the optional filters are appended below.
		String[] sqls=null;
		String sqlBack=" a.username,a.createtime,a.collectSource,b.msgId,b.fromUserId,b.classname,b.msgContent,b.targetType," +
				"b.targetId,b.imageUri,b.extra,b.fullAmount,b.dateTime ";
		
		String sqlFrom=" ofMsgCollect a inner join historyMsg b on a.msgId = b.msgId ";
		String sqlWhere=" a.username = ? and (b.isdel is null or b.isdel = '0') ";
		
		String sqlOrderBy="";
		
		// Any value other than 0 gives ascending order by collect time.
		if (orderBy==0){
			sqlOrderBy=" order by a.createtime desc ";
			
		}else {
			sqlOrderBy=" order by a.createTime ";
		}
		
		if (className!=null&&!className.isEmpty()){
			sqlWhere=sqlWhere+" and a.className = ? ";
			
		}
		
		
		// The LIKE pattern is bound by the caller as %text%, and a content search also limits
		// results to the three listed class names.
		if (msgContent!=null&&!msgContent.isEmpty()){
			sqlWhere=sqlWhere+" and a.msgContent like ? ";
			
			sqlWhere = sqlWhere + "  AND a.className IN ('RC:TxtMsg','FW:attachmentMsg','FW:CustomShareMsg') ";
		}
		
		
		// Both bounds are strict and compare against createTime, which saveMsgCollect stores as
		// epoch milliseconds.
		if (startTime!=null&&startTime>0){
			sqlWhere=sqlWhere+" and a.createTime > ? ";
		}
		
		if (endTime!=null&&endTime>0){
			sqlWhere=sqlWhere+" and a.createTime < ? ";
		}
		
		// The count query omits ORDER BY, so it has the same placeholders as the page query.
		String sqlCount="select Count(1) as totalCount from "+sqlFrom+" where "+sqlWhere;
		String sql="SELECT "+sqlBack+" FROM "+sqlFrom+" WHERE "+sqlWhere+sqlOrderBy;
		String sqlByPage="";
		// SQL Server numbers the rows with ROW_NUMBER over the chosen ordering, e.g. pageNumber 3
		// and pageSize 20 keep rn 41 to 60.
		if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager
				.getDatabaseType())) {

			sqlByPage = "SELECT  * FROM (SELECT ROW_NUMBER() OVER("
					+ sqlOrderBy + ")AS rn," + sqlBack + " FROM " + sqlFrom
					+ " WHERE " + sqlWhere + ")AS pageTable WHERE rn BETWEEN "
					+ ((pageNumber - 1) * pageSize + 1) + " AND "
					+ (pageNumber * pageSize);

		} else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager
				.getDatabaseType()) || 
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.dm) ||
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.st) ||
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.jc) ||
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.ob) ||
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.gs)) {

			// rownum is applied outside the already ordered query, so the numbering follows the
			// sort; the 1-based range is the same as for SQL Server.
			sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM ("
					+ sql
					+ ")pageTable) WHERE rn BETWEEN "
					+ ((pageNumber - 1) * pageSize + 1) + " AND "
					+ (pageNumber * pageSize);
			
		} else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {

			// MySQL takes offset then count, e.g. pageNumber 3 and pageSize 20 give LIMIT 40,20.
			sqlByPage = sql + " LIMIT " + ((pageNumber - 1) * pageSize) + ","
					+ pageSize;

		} else if (DbConnectionManager.DatabaseType.postgresql
				.equals(DbConnectionManager.getDatabaseType())) {

			// PostgreSQL takes count then offset, e.g. pageNumber 3 and pageSize 20 give LIMIT 20
			// offset 40.
			sqlByPage = sql + " LIMIT " + pageSize + " offset "
					+ ((pageNumber - 1) * pageSize);
		}
		
		// When the database type matches none of the branches above, the page query is an empty
		// string.
		sqls=new String[]{sqlCount,sqlByPage};
		
		return sqls;
		
	}
	
	
	
	
	
	/**
	 * Builds the same filters, ordering and pagination as getMsgCollectSqlByDb but over
	 * ofMsgCollect alone, returning only the collect columns; the placeholder order is the same,
	 * so getMsgCollect binds it the same way.
	 */
	private static String[] getMsgCollectSql(String username, String className, String msgContent, int pageSize,
			int pageNumber,Long startTime,Long endTime,int orderBy){
		
		String[] sqls=null;
		String sqlBack=" username,msgId,createtime,collectSource ";
		
		String sqlFrom=" ofMsgCollect ";
		String sqlWhere=" username = ? ";
		
		String sqlOrderBy="";
		
		if (orderBy==0){
			sqlOrderBy=" order by createtime desc ";
			
		}else {
			sqlOrderBy=" order by createTime ";
		}
		
		if (className!=null&&!className.isEmpty()){
			sqlWhere=sqlWhere+" and className = ? ";
			
		}
		
		
		if (msgContent!=null&&!msgContent.isEmpty()){
			sqlWhere=sqlWhere+" and msgContent like ? ";
			
			sqlWhere = sqlWhere + "  AND className IN ('RC:TxtMsg','FW:attachmentMsg','FW:CustomShareMsg') ";
		}
		
		
		if (startTime!=null&&startTime>0){
			sqlWhere=sqlWhere+" and createTime > ? ";
		}
		
		if (endTime!=null&&endTime>0){
			sqlWhere=sqlWhere+" and createTime < ? ";
		}
		
		String sqlCount="select Count(1) as totalCount from "+sqlFrom+" where "+sqlWhere;
		String sql="SELECT "+sqlBack+" FROM "+sqlFrom+" WHERE "+sqlWhere+sqlOrderBy;
		String sqlByPage="";
		if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager
				.getDatabaseType())) {

			sqlByPage = "SELECT  * FROM (SELECT ROW_NUMBER() OVER("
					+ sqlOrderBy + ")AS rn," + sqlBack + " FROM " + sqlFrom
					+ " WHERE " + sqlWhere + ")AS pageTable WHERE rn BETWEEN "
					+ ((pageNumber - 1) * pageSize + 1) + " AND "
					+ (pageNumber * pageSize);

		} else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager
				.getDatabaseType()) || 
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.dm) ||
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.st) ||
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.jc) ||
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.ob) ||
				DbConnectionManager.getDatabaseType().equals(
						DbConnectionManager.DatabaseType.gs)) {

			sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM ("
					+ sql
					+ ")pageTable) WHERE rn BETWEEN "
					+ ((pageNumber - 1) * pageSize + 1) + " AND "
					+ (pageNumber * pageSize);
			
		} else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {

			sqlByPage = sql + " LIMIT " + ((pageNumber - 1) * pageSize) + ","
					+ pageSize;

		} else if (DbConnectionManager.DatabaseType.postgresql
				.equals(DbConnectionManager.getDatabaseType())) {

			sqlByPage = sql + " LIMIT " + pageSize + " offset "
					+ ((pageNumber - 1) * pageSize);
		}
		
		sqls=new String[]{sqlCount,sqlByPage};
		
		return sqls;
		
	}
	
	/**
	 * Returns a map with totalCount, pageSize and pageNumber from the count, msgList when the
	 * count is above zero, and the className and msgContent filters echoed back; each msgList
	 * entry holds msgId, collectTime, collectSource and a msgInfo map.
	 */
	public static Map<String,Object> getMsgCollectFromDb(String username, String className, String msgContent, int pageSize,
			int pageNumber,Long startTime,Long endTime,int orderBy) {
		
		Map<String,Object> result=new HashMap<>();
		String[] sqls=getMsgCollectSqlByDb(username,className,msgContent,pageSize,pageNumber,startTime,endTime,orderBy);
		String sqlCount=sqls[0];
		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		int totalCount=0;
		
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlCount);
			int i = 0;
			// Binding order must match the order in which getMsgCollectSqlByDb appended the
			// filters, otherwise values land in the wrong placeholders.
			pstmt.setString(++i, username);

			if (className!=null&&!className.isEmpty()){
				pstmt.setString(++i, className);
			}

			if (msgContent!=null&&!msgContent.isEmpty()){
				pstmt.setString(++i, "%" + msgContent + "%");
			}
			if (startTime!=null&&startTime>0){
				pstmt.setLong(++i, startTime);
			}
			if (endTime!=null&&endTime>0){
				pstmt.setLong(++i, endTime);
			}

			long startCount = System.currentTimeMillis();
			rs = pstmt.executeQuery();
			Log.info("getMsgCollect sql Count cost :{} ms", System.currentTimeMillis() - startCount);

			// The count query returns one row, so the paging keys are added only when that row is
			// read.
			if (rs.next()) {
				totalCount = rs.getInt("totalCount");
				result.put("totalCount",totalCount);
				result.put("pageSize", pageSize);
				result.put("pageNumber", pageNumber);
			}
			
			// SimpleDateFormat is not thread-safe, so both formatters are created per call.
			if (totalCount>0){
				SimpleDateFormat SDF_SIMPLE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat SDF_ALL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				
				// The count statement and result set are closed before the same variables are
				// reused for the page query on the still-open connection.
				DbConnectionManager.closeStatement(rs,pstmt);
				
				String sqlByPage =sqls[1];
				Log.info("getMsgCollect sqlByPage : {}",sqlByPage);
				
				pstmt = con.prepareStatement(sqlByPage);
				i=0;
				pstmt.setString(++i, username);
				
				if (className!=null&&!className.isEmpty()){
					pstmt.setString(++i, className);
				}
				
				if (msgContent!=null&&!msgContent.isEmpty()){
					pstmt.setString(++i, "%" + msgContent + "%");
				}
				if (startTime!=null&&startTime>0){
					pstmt.setLong(++i, startTime);
				}
				if (endTime!=null&&endTime>0){
					pstmt.setLong(++i, endTime);
				}
				
				DatabaseUtil db=new DatabaseUtil();
				// The converted user id is passed to the ding check below for each FW:CMDMsg row.
				String userId = JIDUtil.conNodeToID(username);
				List<Map<String,Object>> msgList=new ArrayList<>();
				long startPage = System.currentTimeMillis();
				rs = pstmt.executeQuery();
				Log.info("getMsgCollect sql page cost :{} ms", System.currentTimeMillis() - startPage);
				
				while(rs.next()){
					String msgId = rs.getString("msgId");
					String collectTime=rs.getString("createtime");
					String collectSource=rs.getString("collectSource");
					
					Map<String, String> msgInfo =new HashMap<>();
					msgInfo.put("fromUserId",rs.getString("fromUserId"));
					msgInfo.put("targetId",rs.getString("targetId"));
					
					// objectName may be replaced later for ding messages, but msgType is computed
					// from the stored class name.
					String objectName = rs.getString("classname");

					JSONObject opBody = new JSONObject();
					opBody.put("objectName", objectName);
					opBody.put("msgType", getMsgTypeByObjectname(rs.getString("classname")));
					opBody.put("targetid", rs.getString("targetId"));
					// Stored targetType is shifted down by one, e.g. a stored 2 is sent as "1".
					opBody.put("targetType", Integer.toString(rs.getInt("targetType") - 1));
					opBody.put("toUserid", rs.getString("fromUserId"));
					opBody.put("chatdivid", rs.getString("targetId"));
					// The message id is sent as the timestamp field.
					opBody.put("timestamp", rs.getString("msgId"));

					String msgContentBd =rs.getString("msgContent");

					opBody.put("content", rs.getString("msgContent"));

					// For a FW:CMDMsg where chechUserDing returns false for this user, the body is
					// replaced with getDingContent's text and sent as a plain RC:TxtMsg.
					if ("FW:CMDMsg".equals(objectName)) {
						DingUtil dingUtil = new DingUtil();
						int ding_id = dingUtil.getDingIdByMessageContent(msgContentBd);
						if (!dingUtil.chechUserDing(userId, ding_id)) {
							String newContent = dingUtil.getDingContent(msgContentBd);
							opBody.put("content", newContent);
							opBody.put("objectName", "RC:TxtMsg");
						}

					}

					opBody.put("imgUrl", rs.getString("imageUri"));

					opBody.put("extra", rs.getString("extra"));
					
					// Membership is checked against DatabaseUtil's lists, not this class's own
					// lists of the same names.
					if (DatabaseUtil.GRAY_BAR_TYPE.contains(objectName) || DatabaseUtil.FULL_AMOUNT_TYPE.contains(objectName)) {
						String fullAmount =rs.getString("fullAmount");
						// fullAmount is parsed as JSON and only keys not already in opBody are
						// added, each as a string, so the fields set above are never overwritten.
						if (fullAmount != null && !fullAmount.isEmpty()) {// 如果有fullAmount，也放到opBody中
							JSONObject fullAmountObj = JSONObject.parseObject(fullAmount);
							for (String key : fullAmountObj.keySet()) {
								if (!opBody.containsKey(key)) {
									opBody.put(key, fullAmountObj.getString(key));
								}
							}
						}
					}
					
					// opBody is serialized here, so keys put into it after this line are not in
					// msgInfo's opBody string.
					msgInfo.put("opBody", opBody.toString());
					String dateTime = rs.getString("dateTime");
					// A numeric dateTime is taken as epoch milliseconds; a 19-character one such
					// as 2020-01-02 03:04:05 uses the seconds pattern, and any other length uses
					// the pattern with milliseconds.
					Long tempTime = StringUtils.isNumeric(dateTime) ? Long.parseLong(dateTime) : dateTime.length() == 19 ? SDF_SIMPLE.parse(dateTime).getTime() : SDF_ALL.parse(dateTime).getTime();
					msgInfo.put("sendTime", String.valueOf(tempTime));
					opBody.put("sendTime", String.valueOf(tempTime));
					
					
					if (msgInfo!=null&&!msgInfo.isEmpty()){
						Map<String,Object> msgData=new HashMap<>();
						msgData.put("msgId", msgId);
						msgData.put("collectTime", collectTime);
						msgData.put("collectSource", collectSource);
						if(msgInfo!=null&&msgInfo.containsKey("targetId")){
							String targetId=msgInfo.get("targetId");
							// secretGroupType is looked up per row from the group named by
							// targetId, and "0" is used when the group has none.
							msgInfo.put("secretGroupType", getSecretGroupType(targetId));
						}
						msgData.put("msgInfo", msgInfo);
						msgList.add(msgData);
						
					}
				}
				
				result.put("msgList", msgList);
			}
			
			result.put("className",className);
			result.put("msgContent",msgContent);
			
		} catch (Exception e) {
			// Any failure, including a date parse error, is only logged, and the partly filled map
			// is returned, which may hold totalCount without msgList.
			Log.error("getMsgCollectByDb,error,username:{},msgContent:{},className:{},ERROR:{}",username,msgContent,className,e.getMessage());
		}finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		
		
		
		return result;
	}

	/**
	 * Maps a class name to a numeric message type: text 1, image 2, voice 3, location 8, anything
	 * else 6.
	 */
	private static int getMsgTypeByObjectname(String objectName) {
		int result = 6;
		if("RC:TxtMsg".equals(objectName)){
			result = 1;
		}else if("RC:ImgMsg".equals(objectName)){
			result = 2;
		}else if("RC:VcMsg".equals(objectName)){
			result = 3;
		}else if("RC:LBSMsg".equals(objectName)){
			result = 8;
		}
		return result;
	}

	/**
	 * Returns the same map shape as getMsgCollectFromDb, but each msgInfo comes from
	 * DatabaseUtil.getMsgById, and entries whose message lookup is empty are removed from the
	 * table as they are found.
	 */
	public static Map<String,Object> getMsgCollect(String username, String className, String msgContent, int pageSize,
			int pageNumber,Long startTime,Long endTime,int orderBy) {
		
		Map<String,Object> result=new HashMap<>();
		String[] sqls=getMsgCollectSql(username,className,msgContent,pageSize,pageNumber,startTime,endTime,orderBy);
		String sqlCount=sqls[0];
		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		int totalCount=0;
		
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlCount);
			int i = 0;
			pstmt.setString(++i, username);

			if (className!=null&&!className.isEmpty()){
				pstmt.setString(++i, className);
			}

			if (msgContent!=null&&!msgContent.isEmpty()){
				pstmt.setString(++i, "%" + msgContent + "%");
			}
			if (startTime!=null&&startTime>0){
				pstmt.setLong(++i, startTime);
			}
			if (endTime!=null&&endTime>0){
				pstmt.setLong(++i, endTime);
			}

			long startCount = System.currentTimeMillis();
			rs = pstmt.executeQuery();
			Log.info("getMsgCollect sql Count cost :{} ms", System.currentTimeMillis() - startCount);

			// The count query yields a single row, so this loop reads it once.
			while (rs.next()) {
				totalCount = rs.getInt("totalCount");
				result.put("totalCount",totalCount);
				result.put("pageSize", pageSize);
				result.put("pageNumber", pageNumber);
			}
			
			if (totalCount>0){
				
				DbConnectionManager.closeStatement(rs,pstmt);
				String sqlByPage =sqls[1];
				Log.info("getMsgCollect sqlByPage : {}",sqlByPage);
				
				pstmt = con.prepareStatement(sqlByPage);
				i=0;
				pstmt.setString(++i, username);
				
				if (className!=null&&!className.isEmpty()){
					pstmt.setString(++i, className);
				}
				
				if (msgContent!=null&&!msgContent.isEmpty()){
					pstmt.setString(++i, "%" + msgContent + "%");
				}
				if (startTime!=null&&startTime>0){
					pstmt.setLong(++i, startTime);
				}
				if (endTime!=null&&endTime>0){
					pstmt.setLong(++i, endTime);
				}
				
				DatabaseUtil db=new DatabaseUtil();
				String userId=JIDUtil.conNodeToID(username);
				List<Map<String,Object>> msgList=new ArrayList<>();
				long startPage = System.currentTimeMillis();
				rs = pstmt.executeQuery();
				Log.info("getMsgCollect sql page cost :{} ms", System.currentTimeMillis() - startPage);
				
				while(rs.next()){
					String msgId = rs.getString("msgId");
					String collectTime=rs.getString("createtime");
					String collectSource=rs.getString("collectSource");
					
					// One lookup per collected row, so a page of N entries costs N extra message
					// queries.
					Map<String, String> msgInfo = db.getMsgById(msgId,userId,true);
					
					if (msgInfo!=null&&!msgInfo.isEmpty()){
						Map<String,Object> msgData=new HashMap<>();
						msgData.put("msgId", msgId);
						msgData.put("collectTime", collectTime);
						msgData.put("collectSource", collectSource);
						if(msgInfo!=null&&msgInfo.containsKey("targetId")){
							String targetId=msgInfo.get("targetId");
							msgInfo.put("secretGroupType", getSecretGroupType(targetId));
						}
						msgData.put("msgInfo", msgInfo);
						msgList.add(msgData);
						
					}else{
						// totalCount is lowered for each missing message, so the reported total
						// reflects only the entries seen on this page, not other pages.
						totalCount=totalCount-1;
						result.put("totalCount",totalCount);
						
						// Deletes the orphan collect row through a separate connection while this
						// result set is still open.
						deleteMsgCollect(username, msgId);
						
					}
				}
				
				result.put("msgList", msgList);
			}
			
			result.put("className",className);
			result.put("msgContent",msgContent);
			
		} catch (Exception e) {
			Log.error("getMsgCollect,error,username:{},msgContent:{},className:{},ERROR:{}",username,msgContent,className,e.getMessage());
		}finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		
		
		
		return result;
	}

	/**
	 * Returns the group's secretGroupType property, or "0" when the property is absent or the
	 * lookup throws for any reason, such as an unknown group id.
	 */
	private static String getSecretGroupType(String targetId) {
		String secretGroupType="0";
		try {
			GroupManager groupManager=GroupManager.getInstance();
			Group group=groupManager.getGroup(targetId);
			PersistableMap<String,String> groupPropMap=group.getProperties();
			if (groupPropMap!=null&&groupPropMap.containsKey("secretGroupType")){
				secretGroupType=groupPropMap.get("secretGroupType");
			}
		} catch (Exception e) {
			
		}
		return secretGroupType;
	}


	/**
	 * msgIds may be a comma-separated list, e.g. "a,b" becomes two batched deletes for this user,
	 * while a value without commas is deleted as one id.
	 */
	public static void deleteMsgCollect(String username, String msgIds) {
		Log.info("deleteMsgCollection,username:{},msgIds:{}",username,msgIds);
		String[] msgIdArr=null;
		if (msgIds!=null&&msgIds.contains(",")){
			msgIdArr=msgIds.split(",");
		}else{
			msgIdArr=new String[]{msgIds};
		}
		
		Connection con=null;
		PreparedStatement pstmt=null;
		try {
			con=DbConnectionManager.getConnection();
			pstmt=con.prepareStatement("delete from ofMsgCollect where username = ? and msgId = ? ");
			
			for (String msgId : msgIdArr) {
				pstmt.setString(1, username);
				pstmt.setString(2, msgId);
				pstmt.addBatch();
			}
			
			// All deletes run in one batch on a single prepared statement; an SQLException is only
			// logged.
			pstmt.executeBatch();
			pstmt.clearBatch();
			
		} catch (SQLException e) {
			Log.error("deleteMsgCollection,username:{},msgIds:{},error:{}",username,msgIds,e.getMessage());
		}finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}


	/**
	 * Removes the message from every user's collection, since only msgId is matched.
	 */
	public static void deleteMsgCollect(String msgId) {
		Log.info("deleteMsgCollection,msgId:{}",msgId);
		

		Connection con=null;
		PreparedStatement pstmt=null;
		try {
			con=DbConnectionManager.getConnection();
			pstmt=con.prepareStatement("delete from ofMsgCollect where  msgId = ? ");
			
			pstmt.setString(1, msgId);
			pstmt.executeUpdate();
			
		} catch (SQLException e) {
			Log.error("deleteMsgCollection,msgIds:{},error:{}",msgId,e.getMessage());
		}finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
		
		
		
		
	}


	/**
	 * Deleting before inserting keeps at most one row per user and message, so collecting again
	 * replaces the entry and refreshes its createTime.
	 */
	public static void saveMsgCollect(String username, String msgId, String msgContent, String className, String collectSource) {
		Log.info("saveMsgCollect,username:{},msgId:{},msgContent:{},className:{}",username,msgId,msgContent,className);
		
		Connection con=null;
		PreparedStatement pstmt=null;
		try {
			con=DbConnectionManager.getConnection();
			pstmt=con.prepareStatement("delete from ofMsgCollect where  msgId = ?  and username = ? ");
			
			pstmt.setString(1, msgId);
			pstmt.setString(2, username);
			pstmt.executeUpdate();
			
			// The delete statement is closed before the variable is reused for the insert on the
			// same connection.
			DbConnectionManager.closeStatement(pstmt);
			
			pstmt=con.prepareStatement("insert into ofMsgCollect (username,msgId,msgContent,className,createTime,collectSource) values(?,?,?,?,?,?)");
			
			pstmt.setString(1, username);
			pstmt.setString(2, msgId);
			pstmt.setString(3, msgContent);
			pstmt.setString(4, className);
			// createTime is epoch milliseconds, the unit that the startTime and endTime filters
			// compare against.
			pstmt.setLong(5, System.currentTimeMillis());
			pstmt.setString(6, collectSource);
			
			pstmt.executeUpdate();
			
		} catch (SQLException e) {
			Log.error("saveMsgCollect error,username:{},msgId:{},msgContent:{},className:{},error:{}",username,msgId,msgContent,className,e.getMessage());
		}finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
}
