/*
 * Fills ofgroup.searchGroupName with each group's description joined by "^" to a pinyin form built
 * by ChineseToPinyinUtil. run reads the group count, loads the rows either in one query or in
 * pages of 1000, and sends each page through updateListGroupPinYinBean, which writes in JDBC
 * batches of 100. Each helper takes its own pooled connection and closes it in finally; the logger
 * is the only shared state. SQL errors are logged and swallowed, so a failed read or batch skips
 * those rows and the run carries on to clearing the GroupNameToPinyin property.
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

public class GroupNameToPinyinThread extends Thread {
	private static final Logger Log = LoggerFactory.getLogger(GroupNameToPinyinThread.class);
	
	@Override
	public void run() {	
		// getGroupCount returns 0 when its query fails, which sends the run down the single-query
		// branch.
		int groupCount = getGroupCount();
		Log.info("groupCount :{} ",groupCount);
		if(groupCount <= 1000) {
			List<GroupPinYinBean> list = getGroupPinYinBeanList();
			updateListGroupPinYinBean(list);
		}else {
			// The loop runs num+1 pages to cover the remainder: 2500 groups gives num 2 and pages
			// of rows 1-1000, 1001-2000 and 2001-2500. An exact multiple such as 2000 yields an
			// empty last page, which updates nothing.
			int num = groupCount / 1000;
			for (int i = 0; i <= num; i++) {
				List<GroupPinYinBean> list = getGroupPinYinBeanList(i);
				updateListGroupPinYinBean(list);
			}
		}

		// Set once all pages have been tried, even if some of them failed.
		JiveGlobals.setProperty("GroupNameToPinyin", "false");

	}

	/**
	 * Takes a zero-based page index and turns it into a one-based pageNumber. Only computed
	 * integers are spliced into the SQL text.
	 */
	private List<GroupPinYinBean> getGroupPinYinBeanList(int i) {
		int pageSize = 1000;
		int pageNumber = i+1;
		
		Log.info("getGroupPinYinBeanList ,pageSize :{} ,pageNumber :{}",pageSize,pageNumber);
		String sql = " select groupname,description from ofgroup ";
		// BETWEEN is inclusive, so page 2 selects row numbers 1001 to 2000. Rows are numbered by
		// groupName in descending order, which still gives each row one page.
		if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.sqlserver)) {
			sql = "select * from  (select ROW_NUMBER() OVER(ORDER BY groupName DESC) AS rn,groupName,description from ofgroup) a"
					+ "  where a.rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
		} else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)) {
			// MySQL's LIMIT takes offset then count, so page 2 becomes "limit 1000,1000".
			sql = " select groupName,description from ofgroup order by groupName limit " + (pageNumber - 1) * pageSize + "," + pageSize;
		} else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.postgresql)) {
			sql = " select groupName,description from ofgroup order by groupName limit " + pageSize + " offset "
					+ (pageNumber - 1) * pageSize;
		} else {
			// Any other database falls through to a nested rownum query. rownum is assigned over
			// the already sorted inner select, so the numbering follows groupname.
			sql = "SELECT * FROM ( " + " SELECT rownum as rn,groupName,description from (select groupName,description from ofgroup order by groupname))pageTable "
					+ "WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
		}
		
		List<GroupPinYinBean> list = new ArrayList<GroupPinYinBean>();

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			Log.info("sql :{} ",sql);
			pstmt = con.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				GroupPinYinBean g = new GroupPinYinBean();
				g.setGroupName(rs.getString("groupname"));
				g.setDescription(rs.getString("description"));
				
				list.add(g);
			}
		} catch (SQLException e) {
			// Rows read before the failure are still returned, so the caller may get a partial or
			// empty page.
			Log.error("getGroupPinYinBeanList ,error :{},e :{},i:{}",e.getMessage(), e,i);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return list;
	}
	
	
	/**
	 * Returns the input, "^", then the converter's output. If the converter throws, the input
	 * comes back unchanged, so the column still gets a value.
	 */
	private String getSearchGroupName(String groupName) {
    	try {
    		String str = ChineseToPinyinUtil.toPinyinAndFirst(groupName);
			Log.info("groupName :{} ,str :{} ",groupName,str);
			return groupName + "^" + str;
		} catch (Exception e) {
			Log.error("=== groupName :{} ,e :{} ,e:{}",groupName,e.getMessage(), e);
		}
		return groupName ;
    }

	/**
	 * Uses one connection and one statement for the whole page. An SQLException stops the page at
	 * that point, and rows after the failing batch stay unchanged.
	 */
	private void updateListGroupPinYinBean(List<GroupPinYinBean> list) {
		
		Connection con = null;
		PreparedStatement pstmt = null;
		try {

			con = DbConnectionManager.getConnection();
			int i = 0;
			
			pstmt = con.prepareStatement(" update ofgroup set searchGroupName = ? where groupName = ? ");
			
			for (GroupPinYinBean g : list) {
				i++;
				// The search text is built from the description column; groupName is used only to
				// match the row.
				String groupName = g.getDescription();
				pstmt.setString(1, getSearchGroupName(groupName));
				pstmt.setString(2, g.getGroupName());
				
				pstmt.addBatch();
				// The counter is reset at each flush, so 250 rows flush at 100 and 200, and the
				// last 50 go out below.
				if (i % 100 == 0) {
					pstmt.executeBatch();
					pstmt.clearBatch();
					i = 0;
				}
			}
			// Sends the leftover rows that did not fill a batch of 100.
			if (i > 0) {
				pstmt.executeBatch();
				pstmt.clearBatch();
			}
		} catch (SQLException e) {
			Log.error("updateListGroupPinYinBean ,error :{},e :{} ,list :{}", e.getMessage(), e, list);

		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	private List<GroupPinYinBean> getGroupPinYinBeanList() {
		List<GroupPinYinBean> list = new ArrayList<GroupPinYinBean>();

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(" select groupname,description from ofgroup ");
			rs = pstmt.executeQuery();
			while(rs.next()) {
				GroupPinYinBean g = new GroupPinYinBean();
				g.setGroupName(rs.getString("groupname"));
				g.setDescription(rs.getString("description"));
				
				list.add(g);
			}
		} catch (SQLException e) {
			Log.error("getGroupPinYinBeanList ,error :{},e :{}",e.getMessage(), e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return list;
	}

	
	/**
	 * Returns 0 when there are no rows, when the query fails, or when the result set is empty.
	 */
	private int getGroupCount() {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("select count(1) as groupCount from ofgroup ");
			rs = pstmt.executeQuery();
			if(rs.next()) {
				return rs.getInt("groupCount");
			}
		} catch (SQLException e) {
			Log.error("getGroupCount ,error :{},e :{}",e.getMessage(), e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return 0;
	}
}
