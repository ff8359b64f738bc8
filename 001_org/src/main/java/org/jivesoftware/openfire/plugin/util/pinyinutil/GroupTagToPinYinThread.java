/*
 * Fills ofgroupTag.searchTagValue for every tag row with the tag value joined by "^" to a pinyin
 * form built by ChineseToPinyinUtil. run counts the rows, loads them whole or in pages of 1000,
 * and hands each page to updateListGroupTagPinYinBean, which writes JDBC batches of 100. Each
 * helper opens and closes its own pooled connection; nothing but the logger is shared. SQL errors
 * are logged and swallowed, so the run always ends by setting the GroupTagToPinyin property to
 * "false".
 */
package org.jivesoftware.openfire.plugin.util.pinyinutil;

import com.zalmevel.util.pinyin.ChineseToPinyinUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupTagToPinYinThread extends Thread {
	private static final Logger Log = LoggerFactory.getLogger(GroupTagToPinYinThread.class);
	
	@Override
	public void run() {
		int groupTagCount = getGroupTagCount();
		// A failed count returns 0 and lands here, in the single unpaged query.
		if(groupTagCount <= 1000) {
			List<GroupTagPinYinBean> list = getGroupTagPinYinBeanList();
			updateListGroupTagPinYinBean(list);
		}else {
			// With 3200 tags, num is 3 and i runs 0 to 3, four pages whose last holds rows
			// 3001-3200. When the count is an exact multiple of 1000, the final page is empty and
			// harmless.
			int num = groupTagCount / 1000;
			for (int i = 0; i <= num; i++) {
				List<GroupTagPinYinBean> list = getGroupTagPinYinBeanList(i);
				updateListGroupTagPinYinBean(list);
			}
		}
		// Cleared after the loop regardless of whether any page failed.
		JiveGlobals.setProperty("GroupTagToPinyin", "false");

	}

	/**
	 * Page i covers rows i*1000+1 to (i+1)*1000. The order is by groupname, username and tagvalue,
	 * so it stays the same between page queries.
	 */
	private List<GroupTagPinYinBean> getGroupTagPinYinBeanList(int i) {
		int pageSize = 1000;
		int pageNumber = i+1;

		String sql = "  select groupname,username,tagvalue from ofgrouptag  ";
		if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.sqlserver)) {
			// groupname descends while username and tagvalue ascend. The full three-column key
			// keeps the order fixed from one page query to the next.
			sql = "select * from  (select ROW_NUMBER() OVER(ORDER BY groupname DESC, username, tagvalue) AS rn,groupname,username,tagvalue from ofgrouptag) a"
					+ "  where a.rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
		} else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)) {
			// LIMIT offset,count: page 3 becomes "limit 2000,1000".
			sql = " select groupname,username,tagvalue from ofgrouptag order by groupname,username,tagvalue limit " + (pageNumber - 1) * pageSize + "," + pageSize;
		} else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.postgresql)) {
			sql = " select groupname,username,tagvalue from ofgrouptag order by groupname,username,tagvalue limit " + pageSize + " offset "
					+ (pageNumber - 1) * pageSize;
		} else {
			// For databases not named above, a rownum is taken over the sorted inner select, then
			// the outer query filters it with an inclusive BETWEEN.
			sql = "SELECT * FROM ( " + " SELECT rownum as rn,groupname,username,tagvalue from (select groupname,username,tagvalue from ofgrouptag order by groupname,username,tagvalue))pageTable "
					+ "WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
		}
		
		List<GroupTagPinYinBean> list = new ArrayList<GroupTagPinYinBean>();

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				GroupTagPinYinBean g = new GroupTagPinYinBean();
				g.setGroupname(rs.getString("groupname"));
				g.setUsername(rs.getString("username"));
				g.setTagvalue(rs.getString("tagvalue"));
				
				list.add(g);
			}
		} catch (SQLException e) {
			// The rows collected before the error are returned, so a page can come back short or
			// empty.
			Log.error("getGroupTagPinYinBeanList ,error :{},e :{},i:{}",e.getMessage(), e,i);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return list;
	}
	
	/**
	 * If the converter throws, the raw tag value is returned, so the update still writes a
	 * non-joined value.
	 */
	private String getSearchName(String tagValue) {
		try {
			String str = ChineseToPinyinUtil.toPinyinAndFirst(tagValue);
			Log.info("tagvalue = {},str= :{} ",tagValue,str);
			return tagValue + "^" + str;
		} catch (Exception e) {
			Log.error("---------- :{} ,e :{} ,e :{}",tagValue,e.getMessage(), e);
		}
		return tagValue;
	}
	
	/**
	 * All batches in a page share one connection and statement. An SQLException abandons the
	 * remaining rows of the page.
	 */
	private void updateListGroupTagPinYinBean(List<GroupTagPinYinBean> list) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			int i = 0;
			// The row is matched on groupname, username and tagValue together, so every copy of
			// that exact triple receives the same search text.
			pstmt = con.prepareStatement(" update ofgroupTag set searchTagValue = ? where groupname = ? and username = ? and tagValue = ? ");
			
			for (GroupTagPinYinBean g : list) {
				i++;
				String tagValue = g.getTagvalue();
				pstmt.setString(1, getSearchName(tagValue));
				pstmt.setString(2, g.getGroupname());
				pstmt.setString(3, g.getUsername());
				// The original tag value serves as the match key, while parameter 1 carries the
				// computed text.
				pstmt.setString(4, tagValue);
				
				pstmt.addBatch();
				// Flushes every 100 rows and resets the counter. 230 rows give flushes at 100 and
				// 200, then 30 below.
				if (i % 100 == 0) {
					pstmt.executeBatch();
					pstmt.clearBatch();
					i = 0;
				}
			}
			// Flushes the partial batch left after the loop; an empty list skips it.
			if (i > 0) {
				pstmt.executeBatch();
				pstmt.clearBatch();
			}
		} catch (SQLException e) {
			Log.error("updateListGroupTagPinYinBean ,error :{},e :{} ,list :{}", e.getMessage(), e, list);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	private List<GroupTagPinYinBean> getGroupTagPinYinBeanList() {
		List<GroupTagPinYinBean> list = new ArrayList<GroupTagPinYinBean>();

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(" select groupname,username,tagvalue from ofgrouptag ");
			rs = pstmt.executeQuery();
			while(rs.next()) {
				GroupTagPinYinBean g = new GroupTagPinYinBean();
				g.setGroupname(rs.getString("groupname"));
				g.setUsername(rs.getString("username"));
				g.setTagvalue(rs.getString("tagvalue"));
				
				list.add(g);
			}
		} catch (SQLException e) {
			Log.error("getGroupTagPinYinBeanList ,error :{},e :{}",e.getMessage(), e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return list;
	}

	
	/**
	 * Returns 0 both for an empty table and for a failed query.
	 */
	private int getGroupTagCount() {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("select count(1) as groupTagCount from ofgroupTag ");
			rs = pstmt.executeQuery();
			if(rs.next()) {
				return rs.getInt("groupTagCount");
			}
		} catch (SQLException e) {
			Log.error("getGroupTagCount ,error :{},e :{}",e.getMessage(), e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return 0;
	}

}
