/*
 * Stores, counts, deletes and pages records of shared content in the ofshareMessageNew table; one
 * record is identified by groupId, targetType, shareType and shareId. On a first share,
 * saveShareMessage inserts a record with shareTimes 1; later shares raise the count. The
 * single-argument deleteOfShareMessage lowers the count and deletes the record once it is one,
 * while the other two overloads delete rows outright. getOfShareMessage asks
 * getSqlBySelectShareMessage2 for a count query and a row query, then wraps the row query in
 * dialect-specific paging. Each method opens its own pooled connection and closes it in finally;
 * SQL errors are logged and not rethrown.
 */
package com.zalmevel.emessage.multirouter.sharemessage;

import com.zalmevel.util.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * 处理分享消息 ShareMessageUtil
 */
public class ShareMessageUtil {

	private static final Logger Log = LoggerFactory.getLogger(ShareMessageUtil.class);

	/**
	 * The column order matches the ten placeholders bound in saveShareMessage; shareTime and
	 * shareTimes are both bound as strings.
	 */
	private static final String INSERT_OFSHAREMESSAGE = " insert into ofshareMessageNew (userId,shareUserId,msgId,groupId,shareType,"
			+ "shareId,shareTime,targetId,targetType,shareTimes) values (?,?,?,?,?,?,?,?,?,?) ";
	private static final String DELETE_OFSHAREMESSAGE = " delete from ofshareMessageNew where msgId = ? ";
	private static final String DELETE_OFSHAREMESSAGE_USER = "  delete from ofshareMessageNew where msgId = ? and userId = ? ";
	

	/**
	 * 分页查询分享消息
	 * @param userId 用户Id
	 * @param shareType 分享类型
	 * @param shareId 分享Id
	 * @param targetType 来源类型
	 * @param pageSize 每页数量
	 * @param pageNum 页码
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Map<String,Object> getOfShareMessage(String userId,String shareType,String shareId,String targetType,int pageSize,int pageNum){
		// The returned map holds totalCount, pageSize, pageNum and conversations. If a
		// SQLException occurs partway, the keys already put are still returned.
		Map<String,Object> result = new HashMap<String,Object>();
		 
		java.sql.Connection con = null;
		java.sql.PreparedStatement pstmt = null;
		java.sql.ResultSet rs = null;
		
		// sqls[0] counts matching rows and sqls[1] selects them. Both use the same WHERE clause,
		// so the same bind sequence applies to each.
		String[] sqls = getSqlBySelectShareMessage2(userId,shareType,shareId,targetType);
		String sqlCount = sqls[0];
		String sql = sqls[1];
		
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlCount);
			
			int i = 1;
			// The first placeholder is the group member username, built as userId + "|" +
			// SYSTEM_UDID. Each optional filter takes the next index only when it is non-empty, in
			// the order the WHERE clause appends them.
			pstmt.setString(1, userId+"|"+ServerInfo.SYSTEM_UDID);
			
			if (shareType != null && !shareType.isEmpty()) {
				
				// Pre-increment means the first optional filter present binds at index 2, the next
				// at 3, and so on.
				pstmt.setString(++i, shareType);
			}
			if (shareId != null && !shareId.isEmpty()) {
				
				pstmt.setString(++i, shareId);
			}
			if (targetType != null && !targetType.isEmpty()) {
				pstmt.setString(++i, targetType);
			}
			Log.info("sqlCount ==== :{}" , sqlCount);
			
			rs = pstmt.executeQuery();
			// A plain count query returns one row, so this loop stores a single totalCount.
			while(rs.next()) {
				int totalCount = rs.getInt("totalCount");
				result.put("totalCount", totalCount);
			}
			
			result.put("pageSize", pageSize);
			result.put("pageNum", pageNum);
			// Only the result set and statement are closed here; the connection stays open for the
			// page query.
			DbConnectionManager.closeStatement(rs, pstmt);
			
			String sqlByPage = "";
			if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
				// The inner query already numbers rows as rn in shareTime order, so page 2 with
				// size 10 keeps rn 11 through 20.
				sqlByPage = "SELECT * FROM ("+sql+") AS pageTable WHERE rn BETWEEN " + ((pageNum - 1) * pageSize + 1) +" AND " + pageNum *pageSize ;
			}else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) 
					|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
					|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
					|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
					|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
					|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
				// These dialects number rows with rownum over the already ordered inner query;
				// page 2 with size 10 again gives rn 11 through 20.
				sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN "+ ((pageNum - 1) * pageSize + 1) +" AND "+ (pageNum *pageSize);
			}else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
				// LIMIT takes the offset first and then the count, so page 2 with size 10 gives
				// LIMIT 10,10; pageNum starts at 1, and page 1 gives offset 0.
				sqlByPage = sql + " LIMIT " + ((pageNum - 1) * pageSize) + "," + pageSize;
			}else if(DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
				// Here the count comes first and the offset second, so page 3 with size 20 gives
				// LIMIT 20 offset 40.
				sqlByPage = sql + " LIMIT " +pageSize + " offset " + ((pageNum - 1) * pageSize);
			}
			
			pstmt = con.prepareStatement(sqlByPage);
			Log.info("sqlByPage ==== :{}" , sqlByPage);
			
			// The new statement is bound again from index 1, in the same order as the count query,
			// because both share one WHERE clause.
			pstmt.setString(1, userId+"|"+ServerInfo.SYSTEM_UDID);
			int j = 1;
			if (shareType != null && !shareType.isEmpty()) {
				
				pstmt.setString(++j, shareType);
			}
			if (shareId != null && !shareId.isEmpty()) {
				
				pstmt.setString(++j, shareId);
			}
			if (targetType != null && !targetType.isEmpty()) {
				pstmt.setString(++j, targetType);
			}
			rs = pstmt.executeQuery();
			
			List<Map<String, String>> conversations = new ArrayList<>();
			while(rs.next()) {
				Map<String,String> conversationMap  = new HashMap<>();
		        String shareUserId = rs.getString("shareUserId");
		        String msgId = rs.getString("msgId");
		        String groupId = rs.getString("groupId");
		        String shareTime = rs.getString("shareTime");
		        rs.getString("targetId");
		        rs.getString("targetType");
		        // groupUserCount comes from the correlated subquery, which counts members of the
		        // target group whose isdel is null or not '1'.
		        conversationMap.put("groupUserCount", rs.getString("groupUserCount"));
		        // The ofgroup description column is returned under the key groupName.
		        conversationMap.put("groupName", rs.getString("description"));
		        conversationMap.put("groupIconUrl", rs.getString("groupIconUrl"));
				conversationMap.put("groupId", groupId);
				conversationMap.put("shareUserId", shareUserId);
				conversationMap.put("msgId", msgId);
				// shareType is taken from the request filter, not from the row, so it is null or
				// empty when no filter was given.
				conversationMap.put("shareType", shareType);
				conversationMap.put("shareTime", shareTime);
		        conversations.add(conversationMap);
			}
			result.put("conversations", conversations);
		} catch (SQLException e) {
			Log.error("ShareMessageUtil,getOfShareMessage, userId :{} ,shareType :{} ,shareId :{} ,targetType :{} error :{} ,e :{}" ,
					userId , shareType , shareId,targetType,e.getMessage(),e);
		}finally{
			// Closes the page query's result set and statement together with the connection; the
			// count query's resources were closed earlier.
			DbConnectionManager.closeConnection(rs, pstmt, con);
		} 
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, String> getGroupProp(String groupId) {
		Map<String , String> g = new HashMap<String, String>();
		try {
			// Builds the same group keys that page rows carry, but reads them from GroupManager
			// instead of SQL. Any failure is logged, and the map is returned as filled so far.
			Group group = GroupManager.getInstance().getGroup(groupId);
			Collection<JID> jids = group.getAll();
			g.put("groupUserCount",String.valueOf(jids.size()));
			g.put("groupName", group.getDescription());
			g.put("groupId", group.getName());
			PersistableMap<String, String> groupProp = group.getProperties();
			// groupIconUrl defaults to an empty string when the group has no properties or lacks
			// that key.
			String groupIconUrl = "";
			if(groupProp != null && groupProp.containsKey("groupIconUrl")) {
				groupIconUrl = groupProp.get("groupIconUrl");
			}
			g.put("groupIconUrl",groupIconUrl);
		} catch (Exception e) {
			Log.error("getGroupProp .error :{} ,groupId :{} ,e :{} " ,e.getMessage(), groupId ,e);
		}
		return g;
	}

	/**
	 * Returns the count SQL and the row SQL, in that order. Rows join ofshareMessageNew to ofgroup
	 * for the name and icon, and to ofgroupuser filtered on c.username, so only shares whose
	 * target group has the user as a member match. Optional filters are appended only when
	 * non-empty, in the order shareType, shareId, targetType, and callers must bind values in that
	 * same order.
	 */
	private String[] getSqlBySelectShareMessage2(String userId,String shareType,String shareId,String targetType) {
		String sqlBack = " a.shareUserId,a.msgId,a.groupId,a.shareType,a.shareId, "
				+ "a.shareTime,a.targetId,a.targetType,b.description,b.groupIconUrl, "
				+ "(select count(1) as userCount from ofGroupUser where ofGroupUser.groupName = a.targetid and (ofgroupUser.isdel is null or ofgroupuser.isdel <> '1')) as groupUserCount ";
		String sqlFrom = " ofshareMessageNew a left join ofgroup b on a.targetId = b.groupName "
				+ "left join ofgroupuser c on a.targetId = c.groupName ";
		String sqlWhere = " c.username = ? ";
		if (shareType != null && !shareType.isEmpty()) {
			sqlWhere = sqlWhere + " and a.shareType = ? ";
		}
		if (shareId != null && !shareId.isEmpty()) {
			sqlWhere = sqlWhere + " and a.shareId = ? ";
		}
		if (targetType != null && !targetType.isEmpty()) {
			sqlWhere = sqlWhere + " and a.targetType = ? ";
		}
		String sqlOrderBy = " order by shareTime desc ";
		// The count query reuses the same FROM and WHERE but no ORDER BY, so its total describes
		// the same set of rows that gets paged.
		String sqlCount = " select count(1) as totalCount from "+sqlFrom+" where" + sqlWhere;
		
		String sql = "";
		if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
			// Ordering lives inside the ROW_NUMBER window so the caller can page with BETWEEN on
			// rn; no trailing ORDER BY is added.
			sql = "select ROW_NUMBER() OVER(ORDER BY shareTime DESC) AS rn,"+sqlBack+" from" + sqlFrom + " where" + sqlWhere ;
		}else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) 
					||  DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType())
					||  DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
					||  DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())
					||  DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
				 	||	DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
					||  DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)
					||  DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
			// The remaining listed dialects get a plain query ordered by shareTime; paging clauses
			// are added by the caller.
			sql = "select "+sqlBack+" from" + sqlFrom + " where" + sqlWhere + sqlOrderBy;
		}
		return new String[] {sqlCount,sql} ;
	}

	/**
	 * Filters directly on ofshareMessageNew.userId without the group joins. It returns the same
	 * count-then-rows pair and appends filters in the same order.
	 */
	private String[] getSqlBySelectShareMessage(String userId,String shareType,String shareId,String targetType) {
		String sqlback = " shareUserId,msgId,groupId,shareType,shareId,shareTime,targetId,targetType ";
		String sqlFrom = " ofshareMessageNew ";
		String sqlWhere = " userId = ? ";
		if (shareType != null && !shareType.isEmpty()) {
			sqlWhere = sqlWhere + " and shareType = ? ";
		}
		if (shareId != null && !shareId.isEmpty()) {
			sqlWhere = sqlWhere + " and shareId = ? ";
		}
		if (targetType != null && !targetType.isEmpty()) {
			sqlWhere = sqlWhere + " and targetType = ? ";
		}
		String sqlOrderBy = " order by shareTime desc ";
		String sqlCount = " select count(1) as totalCount from ofshareMessageNew where " + sqlWhere;
		String sql = "";
		if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
			sql = "select ROW_NUMBER() OVER(ORDER BY shareTime DESC) AS rn,"+sqlback+" from" + sqlFrom + " where" + sqlWhere ;
		}else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) 
					||	DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType())
					||	DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
					||	DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())
					|| 	DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
					|| 	DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
					||  DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
			sql = "select "+sqlback+" from" + sqlFrom + " where" + sqlWhere + sqlOrderBy;
		}
		
		return new String[] {sqlCount,sql} ;
	}

	/**
	 * Removes every share row a user has for one conversation, matched by groupId and targetType.
	 */
	private static final String DELETE_OFSHAREMESSAGE_GROUPID = "  delete from ofshareMessageNew where userId = ? and groupId = ? and targetType = ? ";

	/**
	 * 删除整个会话-内容分享的-信息
	 */
	public void deleteOfShareMessage(String userId , String groupId , String targetType) {
		java.sql.Connection con = null;
		java.sql.PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(DELETE_OFSHAREMESSAGE_GROUPID);
			int pos = 1;
			pstmt.setString(pos++, userId);
			pstmt.setString(pos++, groupId);
			pstmt.setString(pos++, targetType);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Log.error("ShareMessageUtil,deleteOfShareMessage,error :{} , e:{} ,groupId :{} ,userId :{} ,targetType:{} " ,
					e.getMessage(),e,groupId,userId,targetType);
		}finally{
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
	
	public void deleteOfShareMessage(String userId, String msgId) {
		java.sql.Connection con = null;
		java.sql.PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(DELETE_OFSHAREMESSAGE_USER);
			int pos = 1;
			// msgId is bound before userId to match the WHERE clause order of
			// DELETE_OFSHAREMESSAGE_USER.
			pstmt.setString(pos++, msgId);
			pstmt.setString(pos++, userId);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Log.error("ShareMessageUtil,deleteOfShareMessage,error :{} , e:{} ,msgId :{} ,userId :{}  " , 
					e.getMessage(),e,msgId,userId);
		}finally{
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
	
	/**
	 * 分享次数减一，减到零时删除记录
	 */
	public void deleteOfShareMessage(String msgId) {
		DatabaseUtil db = new DatabaseUtil();
		// The stored message is looked up by id to recover the four fields that identify its share
		// record. An unknown message, or any missing field, ends the call without touching the
		// database.
		Map<String, String> map = db.getMsgMapById(msgId);
		if (map == null || map.isEmpty()) {
			return;
		}
		
		String groupId = map.get("groupId");
		String targetType = map.get("targetType");
		String shareType = map.get("shareType");
		String shareId = map.get("shareId");
		if(groupId == null || groupId.isEmpty() ||targetType == null || targetType.isEmpty() || 
				shareId == null || shareId .isEmpty() ||shareType == null || shareType.isEmpty() ) {
			return;
		}
		
		java.sql.Connection con = null;
		java.sql.PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(" select shareTimes from ofshareMessageNew where groupId = ? and targetType = ? "
					+ "and shareType = ? and shareId = ? " );
			pstmt.setString(1, groupId);
			pstmt.setString(2, targetType);
			pstmt.setString(3, shareType);
			pstmt.setString(4, shareId);
			rs = pstmt.executeQuery();
			int shareTimes = 0;
			// When several rows match, the last one read supplies shareTimes; with no row it stays
			// 0.
			while (rs.next()) {
				shareTimes = rs.getInt("shareTimes");
			}
			// Releases the query statement before the update or delete is prepared on the same
			// connection.
			DbConnectionManager.closeStatement(rs, pstmt);
			String sql = "";
			if (shareTimes > 1) {
				
				// The decremented count is written into the SQL as a literal, so a stored 3
				// becomes "set shareTimes = 2".
				-- shareTimes ;
				sql = " update ofshareMessageNew set shareTimes = " + shareTimes +  " where groupId = ? and targetType = ? "
						+ "and shareType = ? and shareId = ? ";
			}else if(shareTimes == 1) {
				// A count of exactly one means this is the last share, so the record is deleted
				// rather than set to zero.
				sql = " delete from ofshareMessageNew where groupId = ? and targetType = ? "
						+ "and shareType = ? and shareId = ? ";
			}
			pstmt = con.prepareStatement(sql);
			int pos = 1;
			pstmt.setString(pos++, groupId);
			pstmt.setString(pos++, targetType);
			pstmt.setString(pos++, shareType);
			pstmt.setString(pos++, shareId);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Log.error("ShareMessageUtil,deleteOfShareMessage,error :{} , e:{} ,msgId :{} " , e.getMessage(),e,msgId);
		}finally{
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	/**
	 * 保存分享
	 */
	public void saveShareMessage(Set<String> userIds, String shareUserId, String msgId,
			String groupId, String shareType, String shareId, String targetId, String targetType) {
		java.sql.Connection con = null;
		java.sql.PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Stays 0 when no record matches, which selects the insert branch below.
		int shareTimes = 0;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(" select shareTimes from ofshareMessageNew where groupId = ? and targetType = ? "
					+ "and shareType = ? and shareId = ? " );
			pstmt.setString(1, groupId);
			pstmt.setString(2, targetType);
			pstmt.setString(3, shareType);
			pstmt.setString(4, shareId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				shareTimes = rs.getInt("shareTimes");
			}
			if (shareTimes == 0) {
				// A first share is stored with shareTimes 1.
				++shareTimes;
				DbConnectionManager.closeStatement(rs, pstmt);
				pstmt = con.prepareStatement(INSERT_OFSHAREMESSAGE);
				// shareTime is the current epoch time in milliseconds, stored as text.
				String shareTime = String.valueOf(System.currentTimeMillis());
				int pos = 1;
				pstmt.setString(pos++, shareUserId);
				pstmt.setString(pos++, shareUserId);
				pstmt.setString(pos++, msgId);
				pstmt.setString(pos++, groupId);
				pstmt.setString(pos++, shareType);
				pstmt.setString(pos++, shareId);
				pstmt.setString(pos++, shareTime);
				pstmt.setString(pos++, targetId);
				pstmt.setString(pos++, targetType);
				pstmt.setString(pos++, String.valueOf(shareTimes));
				pstmt.executeUpdate();
			}else {
				// An existing record only has its count raised by one, so a stored 2 becomes 3.
				// Its msgId, shareUserId and shareTime keep their first-share values.
				++shareTimes;
				DbConnectionManager.closeStatement(rs, pstmt);
				pstmt = con.prepareStatement(" update ofshareMessageNew set shareTimes = ?  where groupId = ? and targetType = ? "
						+ "and shareType = ? and shareId = ? " );
				pstmt.setString(1, String.valueOf(shareTimes));
				pstmt.setString(2, groupId);
				pstmt.setString(3, targetType);
				pstmt.setString(4, shareType);
				pstmt.setString(5, shareId);
				pstmt.executeUpdate();
			}
			
		} catch (SQLException e) {
			Log.error("ShareMessageUtil ,saveShareMessage ,error :{} ,e :{} " ,e.getMessage() ,e);
		}finally{
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
}
