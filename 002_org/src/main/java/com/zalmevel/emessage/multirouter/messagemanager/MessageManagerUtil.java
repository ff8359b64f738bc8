/*
 * Lists a user's recent group chats or single chats, one page at a time, from the
 * social_IMRecentConver table. Each public method builds a WHERE clause from the optional keyword
 * and search type, makes a count query and a paged detail query from it, and binds the same
 * placeholder sequence to both on one pooled connection. The SQL for each query depends on the
 * configured database type. The result map holds totalCount, the page's conversation rows,
 * pageSize, pageNumber and the user id. Errors are logged rather than thrown, so the conversation
 * list can come back empty or partial.
 */
package com.zalmevel.emessage.multirouter.messagemanager;

import com.zalmevel.util.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageManagerUtil {
	private static final Logger Log = LoggerFactory.getLogger(MessageManagerUtil.class);

	/**
	 * 查询群消息记录
	 * @param pageSize         页面尺寸
	 * @param pageNumber       页码
	 * @param userId         登陆人id
	 * @param searchGroupName  关键字
	 * @param serachType 搜索类别  3.查询我加入的群消息   4.查询我创建并加入的群消息  5.查询其他人创建我加入的群消息 6.查询我没加入的群消息  7.查询已删除的群消息   其他值不按成员过滤
	 * @return Map<String,Object>
	 */
	public static Map<String, Object> searchMessage4GroupChat(int pageSize, int pageNumber, String userId,
                                                              String searchGroupName, String serachType) {
		Map<String, Object> result = new HashMap<String, Object>();
		// groupMemberSize is a correlated subquery that counts the group's ofgroupuser rows not
		// flagged isdel = '1'.
		String sqlBack = " a.targetType,a.lasttime,b.groupIconUrl,b.description,b.groupname,b.secretGroupType as secretGroupType,(select count(1) from ofgroupuser where ofgroupuser.groupName = b.groupName and (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') ) as groupMemberSize ";
		// With the left join, a conversation whose targetId matches no ofgroup row gets null b
		// columns. Those nulls pass the secret-group test, and the later type filter decides
		// whether the row is kept.
		String sqlFrom = " social_IMRecentConver a left join ofgroup b on a.targetId = b.groupname ";
		// targetType 1 marks group conversations here, and the user id is the first placeholder.
		String sqlWhere = " a.userid = ? and a.targetType = 1 and ( b.secretGroupType is null or b.secretGroupType <> '1' )"; //只查找非密级群信息

		// The keyword placeholder comes second, so its binding must stay right after userId in
		// both binding blocks below.
		if(searchGroupName != null && !searchGroupName.isEmpty()){
			sqlWhere += " and b.description like ? ";
		}
		// Types 3 and 6 add one placeholder, types 4 and 5 add two (createUser, then membership
		// username), and type 7 or any other value adds none.
		if("3".equals(serachType)){//我加入的群组
			sqlWhere += " and (b.deleteGroup is null or b.deleteGroup <> 'true') and EXISTS (select 1 from ofGroupUser where groupName = b.groupName and username = ? and (isdel is null or isdel <> 1) ) ";
		}else if("4".equals(serachType)){//我创建的群组
			// b.createUser is compared with the same lowercase userId|SYSTEM_UDID string that is
			// bound for ofGroupUser.username.
			sqlWhere += " and (b.deleteGroup is null or b.deleteGroup <> 'true') and b.createUser = ? and EXISTS (select 1 from ofGroupUser where groupName = b.groupName and username = ? and (isdel is null or isdel <> 1) ) ";
		}else if("5".equals(serachType)){   //我加入的其他人创建的群组
			// A group with a null createUser counts as created by someone else.
			sqlWhere += " and (b.deleteGroup is null or b.deleteGroup <> 'true') and (b.createUser is null or b.createUser <> ?) and EXISTS (select 1 from ofGroupUser where groupName = b.groupName and username = ? and (isdel is null or isdel <> 1)) ";
		}else if("6".equals(serachType)){   //我没加入的群组
			sqlWhere += " and (b.deleteGroup is null or b.deleteGroup <> 'true') and NOT EXISTS (select 1 from ofGroupUser where groupName = b.groupName and username = ? and (isdel is null or isdel <> 1) ) ";
		}else if("7".equals(serachType)){   //已删除的群组
			// Deleted groups are returned whether or not the user is a member.
			sqlWhere += " and b.deleteGroup = 'true' ";
		}
		List<Map<String, String>> conversations = new ArrayList<Map<String, String>>();
		String sqlOrderBy = " order by a.lasttime desc ";
		String sql = "";
		// The count query reuses the WHERE clause without ORDER BY, so its placeholders match the
		// detail query one for one.
		String sqlCount = "select count(1) as totalCount from" + sqlFrom + " where" + sqlWhere;
		if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
			// On SQL Server the ordering lives inside ROW_NUMBER, and the outer paging query
			// filters on rn.
			sql = "select ROW_NUMBER() OVER(" + sqlOrderBy + ") AS rn," + sqlBack + " from" + sqlFrom + " where" + sqlWhere;
		} else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType())
				|| DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)
				|| DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
			// MySQL and PostgreSQL append LIMIT to this ordered query. The rownum-style types wrap
			// it, so rownum is assigned after the ordering.
			sql = "select " + sqlBack + " from" + sqlFrom + " where" + sqlWhere + sqlOrderBy;
		}
		String sqlByPage = "";
		//拼上分页查询
		if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
			// Page bounds are 1-based and inclusive: pageNumber 2 with pageSize 10 gives rn
			// BETWEEN 11 AND 20. pageNumber 0 gives -9 to 0, which returns no rows.
			sqlByPage = "SELECT * FROM (" + sql + ") AS pageTable WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize
					+ 1) + " AND " + pageNumber * pageSize;
		} else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) ||
				DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
			// rownum is assigned in the middle select over the already ordered inner query, so the
			// numbering follows lasttime desc.
			sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN "
					+ ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
		} else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
			// MySQL takes LIMIT offset,count, so pageNumber 2 with pageSize 10 becomes LIMIT
			// 10,10.
			sqlByPage = sql + " LIMIT " + ((pageNumber - 1) * pageSize) + "," + pageSize;
		} else if (DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
			// The same page here is LIMIT 10 offset 10.
			sqlByPage = sql + " LIMIT " + pageSize + " offset " + ((pageNumber - 1) * pageSize);
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// One connection serves both queries and is released only in the finally block.
			con = DbConnectionManager.getConnection();
			//查询总记录数
			pstmt = con.prepareStatement(sqlCount);
			int i = 0;
			// The binding order must mirror the order placeholders were appended to sqlWhere:
			// userId, then the keyword pattern, then the type-specific values.
			pstmt.setString(++i, userId);
			if(searchGroupName != null && !searchGroupName.isEmpty()){
				// The keyword is wrapped in % for a substring match on description, and any % or _
				// inside it still acts as a wildcard.
				pstmt.setString(++i, "%" + searchGroupName + "%");
			}
			if("3".equals(serachType)){
				// Membership is checked against userId joined to SYSTEM_UDID with '|' and
				// lowercased, not against the bare user id.
				pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
			}else if("4".equals(serachType)){
				pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
				pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
			}else if("5".equals(serachType)){
				pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
				pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
			}else if("6".equals(serachType)){
				pstmt.setString(++i, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// count(1) yields one row, so totalCount is set once. If an exception occurs
				// before this point, the key is missing from the result.
				result.put("totalCount", rs.getInt("totalCount"));
			}
			// Closes the count statement and result set before pstmt and rs are reused; the
			// connection stays open.
			DbConnectionManager.closeStatement(rs, pstmt);


			//查询明细结果集
			pstmt = con.prepareStatement(sqlByPage);
			// The detail query repeats the same binding sequence because sqlByPage contains the
			// same WHERE text.
			int j = 0;
			pstmt.setString(++j, userId);
			if(searchGroupName != null && !searchGroupName.isEmpty()){
				pstmt.setString(++j, "%" + searchGroupName + "%");
			}
			if("3".equals(serachType)){
				pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
			}else if("4".equals(serachType)){
				pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
				pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
			}else if("5".equals(serachType)){
				pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
				pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
			}else if("6".equals(serachType)){
				pstmt.setString(++j, (userId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Map<String, String> conversation = new HashMap<String, String>();
				conversation.put("targetType", rs.getString("targetType"));
				conversation.put("groupIconUrl", rs.getString("groupIconUrl"));
				// The description column, which the keyword searches, is returned as groupName.
				// The ofgroup groupname column is returned as groupId.
				String groupName = rs.getString("description");
				conversation.put("groupName",  groupName);
				conversation.put("groupId", rs.getString("groupName"));
				// The member count is read as a string, so it reaches the map as text.
				conversation.put("groupMemberSize", rs.getString("groupMemberSize"));
				String secretGroupType = rs.getString("secretGroupType");
				// A null or empty secretGroupType is reported as "0"; the WHERE clause has already
				// excluded '1'.
				if(secretGroupType == null || secretGroupType.isEmpty()){
					secretGroupType = "0";
				}
				conversation.put("secretGroupType", secretGroupType);
				conversations.add(conversation);
			}
		}catch(Exception e) {
			// The exception is logged with both SQL texts and swallowed, and the rows collected so
			// far are still returned.
			Log.error("searchMessage4GroupChat ,error :{} ,{},sql:{},sqlByPage:{} ", e.getMessage(),e,sqlCount,sqlByPage);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		// These keys are set even after a caught exception.
		result.put("conversations", conversations);
		result.put("pageSize", pageSize);
		result.put("pageNumber", pageNumber);
		result.put("id", userId);
		return result;
	}


	/**
	 * 查询单聊消息记录
	 * @param pageSize         页面尺寸
	 * @param pageNumber       页码
	 * @param userId         登陆人id
	 * @param searchUserName  关键字
	 * @param searchType 1.只查询对方在ofuser中存在的单聊  2.只查询对方在ofuser中存在且isTurnover为1的单聊
	 * @return Map<String,Object>
	 */
	public static Map<String, Object> searchMessage4SingleChat(int pageSize, int pageNumber, String userId,
                                                               String searchUserName, String searchType) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Only the raw targetid is selected; the partner's id is derived in Java further down.
		String sqlBack = " a.targetType,a.targetid ";
		String sqlFrom = " social_IMRecentConver a  ";
		// targettype '0' marks single chats, and userId is again the first placeholder.
		String sqlWhere = " a.userid = ?  and  a.targettype = '0' ";

		//targetid去掉当前用户id后即为对方id, 对方须在ofuser中存在
		if("1".equals(searchType)){
			if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())){
				// SQL Server concatenates strings with +.
				sqlWhere += " and EXISTS (  SELECT 1 FROM ofuser WHERE  (username = (replace(','+targetid, ','+?+',','') + '|' + '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "')  OR username = (replace(targetid+',', ','+?+',', '')+'|' + '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "') ) ";
			}else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())){
				// MySQL uses concat() here, since || is not string concatenation there by default.
				sqlWhere += "AND exists ( SELECT 1 FROM ofuser WHERE  (username = concat(replace(concat(',' ,targetid), concat(',', ?, ','),'') ,"
						+ " concat('|', '" + ServerInfo.SYSTEM_UDID.toLowerCase() + "'))  "
						+ " OR username = concat(replace(concat(targetid,','), concat(',', ?, ','), ''), concat('|', '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "')) )";
			}else{
				// Every other database type uses the || concatenation operator.
				sqlWhere += "AND exists ( SELECT 1 FROM ofuser WHERE  (username = (replace(',' || targetid, ',' || ? || ',','') || '|' || '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "')  OR username = (replace(targetid || ',', ',' || ? || ',', '') || '|' || '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "') ) ";
			}
			//加入姓名过滤
			if(searchUserName != null && !searchUserName.isEmpty()){
				// The name filter sits inside the EXISTS subquery, so it matches the partner's
				// ofuser name. Its placeholder comes after the two userId ones.
				sqlWhere += " AND name like ? ";
			}
			// Closes the EXISTS opened above, which is why the name filter has to be appended
			// first.
			sqlWhere += " ) ";

		}else if("2".equals(searchType)){ //在1的基础上要求isTurnover为1
			// Same check as type 1, but the matched ofuser row must also have isTurnover = '1'.
			if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())){
				sqlWhere += " and EXISTS (  SELECT 1 FROM ofuser WHERE  (username = (replace(','+targetid, ','+?+',','') + '|' + '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "')  OR username = (replace(targetid+',', ','+?+',', '')+'|' + '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "') ) " + " AND isTurnover = '1' ";
			}else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())){
				sqlWhere += "AND exists ( SELECT 1 FROM ofuser WHERE  (username = concat(replace(concat(',' ,targetid), concat(',', ?, ','),'') ,"
						+ " concat('|', '" + ServerInfo.SYSTEM_UDID.toLowerCase() + "'))  "
						+ " OR username = concat(replace(concat(targetid,','), concat(',', ?, ','), ''), concat('|', '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "')) )" + " AND isTurnover = '1' ";
			}else{
				sqlWhere += "AND exists ( SELECT 1 FROM ofuser WHERE  (username = (replace(',' || targetid, ',' || ? || ',','') || '|' || '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "')  OR username = (replace(targetid || ',', ',' || ? || ',', '') || '|' || '"
						+ ServerInfo.SYSTEM_UDID.toLowerCase() + "') ) " + " AND isTurnover = '1' ";
			}
			//加入姓名过滤
			if(searchUserName != null && !searchUserName.isEmpty()){
				sqlWhere += " AND name like ? ";
			}
			sqlWhere += " ) ";
		}
		List<Map<String, String>> conversations = new ArrayList<Map<String, String>>();
		String sqlOrderBy = " order by  a.lasttime desc ";
		String sql = "";
		// As in the group search, the count query shares the WHERE clause and its placeholder
		// order with the paged query.
		String sqlCount = "select count(1) as totalCount from" + sqlFrom + " where" + sqlWhere;

		if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
			sql = "select ROW_NUMBER() OVER(" + sqlOrderBy + ") AS rn," + sqlBack + " from" + sqlFrom + " where" + sqlWhere;
		} else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType()) 
				|| DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)
				|| DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
			sql = "select " + sqlBack + " from" + sqlFrom + " where" + sqlWhere + sqlOrderBy;
		}
		String sqlByPage = "";
		//拼上分页查询
		if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
			sqlByPage = "SELECT * FROM (" + sql + ") AS pageTable WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize
					+ 1) + " AND " + pageNumber * pageSize;
		} else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) 
				|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
			sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN "
					+ ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
		} else if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
			sqlByPage = sql + " LIMIT " + ((pageNumber - 1) * pageSize) + "," + pageSize;
		} else if (DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
			sqlByPage = sql + " LIMIT " + pageSize + " offset " + ((pageNumber - 1) * pageSize);
		}

		// Both SQL texts are logged at info level on every call.
		Log.info("sqlCount === :{} ," + "sqlByPage === :{} ",sqlCount,sqlByPage);

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			//查询总记录数
			pstmt = con.prepareStatement(sqlCount);
			int i = 0;
			// Binds userId, then the two replace placeholders for types 1 and 2, then the name
			// pattern, matching the order they were appended to sqlWhere.
			pstmt.setString(++i, userId);
			if("1".equals(searchType) || "2".equals(searchType)){
				pstmt.setString(++i, userId);
				pstmt.setString(++i, userId);
			}
			if(searchUserName != null && !searchUserName.isEmpty()){
				pstmt.setString(++i, "%" + searchUserName + "%");
			}
			rs = pstmt.executeQuery();

			while (rs.next()) {
				result.put("totalCount", rs.getInt("totalCount"));
			}
			// Closes the count statement before pstmt is reused on the same connection.
			DbConnectionManager.closeStatement(rs, pstmt);


			//查询明细结果集
			pstmt = con.prepareStatement(sqlByPage);
			int j = 0;
			pstmt.setString(++j, userId);
			if("1".equals(searchType) || "2".equals(searchType)){
				pstmt.setString(++j, userId);
				pstmt.setString(++j, userId);
			}
			if(searchUserName != null && !searchUserName.isEmpty()){
				pstmt.setString(++j, "%" + searchUserName + "%");
			}

			rs = pstmt.executeQuery();
			while (rs.next()) {
				Map<String, String> conversation = new HashMap<String, String>();
				conversation.put("targetType", rs.getString("targetType"));
				//从targetid中去掉当前用户id, 得到对方id
				String targetId = rs.getString("targetid");
				// Mirrors the SQL derivation: with userId 'alice' and targetid 'alice,bob',
				// ',alice,bob' contains ',alice,' and becomes 'bob'. If the user is found in
				// neither position, the row is added without a targetId key.
				if(("," + targetId).contains("," + userId + ",")){
					conversation.put("targetId", ("," + targetId).replace("," + userId + ",",""));
				}else if((targetId + ",").contains("," + userId + ",")){
					conversation.put("targetId",(targetId + ",").replace("," + userId + ",",""));
				}

				conversations.add(conversation);
			}
		}catch(Exception e) {
			// Errors are logged with the SQL and swallowed, so the caller gets whatever rows were
			// collected before the failure.
			Log.error("searchMessage4SingleChat ,sqlCount :{} ,sql :{}  ,error :{} ,{} ", sqlCount,sqlByPage,e.getMessage(),e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		result.put("conversations", conversations);
		result.put("pageSize", pageSize);
		result.put("pageNumber", pageNumber);
		result.put("id", userId);
		return result;
	}
}
