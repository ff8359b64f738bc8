/*
 * Fills ofuser.searchname for every user from the name column, using ChineseToPinyinUtil helpers.
 * run counts users, reads them in one query or in pages of 1000, and feeds each page to
 * updateListUserNamePinYinBean, which writes JDBC batches of 100 keyed by username. Each helper
 * owns its own pooled connection and closes it in finally. SQL failures are logged and swallowed,
 * so the run always goes on to setting the UserNameToPinyin property to "false".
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

public class UserNameToPinYinThread extends Thread {
	private static final Logger Log = LoggerFactory.getLogger(GroupTagToPinYinThread.class);
	
	@Override
	public void run() {
		
		int userCount = getUserCount();

		// A failed count reports 0 and falls into this unpaged branch.
		if(userCount <= 1000) {
			List<UserNamePinYinBean> list = getUserNamePinYinBeanList();
			updateListUserNamePinYinBean(list);
		}else {
			// Covers the remainder with one extra page: 1500 users gives num 1 and pages of rows
			// 1-1000 and 1001-1500.
			int num = userCount / 1000;
			for (int i = 0; i <= num; i++) {
				List<UserNamePinYinBean> list = getUserNamePinYinBeanList(i);
				updateListUserNamePinYinBean(list);
			}
		}
		// Reached after the last page whether or not earlier pages failed.
		JiveGlobals.setProperty("UserNameToPinyin", "false");
	}

	private List<UserNamePinYinBean> getUserNamePinYinBeanList(int i) {
		int pageSize = 1000;
		int pageNumber = i+1;
		
		String sql = "  select username,name from ofuser  ";
		if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.sqlserver)) {
			// Numbers users by username in descending order; the inclusive BETWEEN makes page 1
			// cover rows 1 to 1000.
			sql = "select * from  (select ROW_NUMBER() OVER(ORDER BY username DESC) AS rn,username,name from ofuser) a"
					+ "  where a.rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
		} else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)) {
			// Page 2 becomes "limit 1000,1000" (offset, then count).
			sql = " select username,name from ofuser order by username limit " + (pageNumber - 1) * pageSize + "," + pageSize;
		} else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.postgresql)) {
			sql = " select username,name from ofuser order by username limit " + pageSize + " offset "
					+ (pageNumber - 1) * pageSize;
		} else {
			// Other databases number the sorted inner select with rownum and filter on it.
			sql = "SELECT * FROM ( " + " SELECT rownum as rn,username,name from (select username,name from ofuser order by username))pageTable "
					+ "WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
		}
		
		List<UserNamePinYinBean> list = new ArrayList<UserNamePinYinBean>();

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				UserNamePinYinBean g = new UserNamePinYinBean();
				g.setName(rs.getString("name"));
				g.setUsername(rs.getString("username"));
				list.add(g);
			}
		} catch (SQLException e) {
			// Returns any rows read before the error, possibly none.
			Log.error("getUserNamePinYinBeanList ,error :{},e :{},i:{}",e.getMessage(), e,i);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return list;
	}
	
	
	

	/**
	 * Splits the name into the getName and getChineseName parts. When the Chinese part is null or
	 * empty, only fullName is stored; otherwise the result is fullName, "^", then the pinyin of
	 * the Chinese part.
	 */
	private String getSearchName(String name) {
		try {
			
			String fullName = ChineseToPinyinUtil.getName(name);
			String chineseName = ChineseToPinyinUtil.getChineseName(name);
			// Runs before the empty check below, so an exception thrown here for a null or empty
			// part is caught and the raw name is returned.
			String pinyName = ChineseToPinyinUtil.toPinyinAndFirst(chineseName);
			
			Log.info("name :{},fullName:{},chineseName :{} ",name,fullName,chineseName);
			if(chineseName == null || chineseName.isEmpty()) {
				return fullName;
			}
			
			return fullName + "^" + pinyName;
		} catch (Exception e) {
			Log.error("++++ :name :{} ,e :{} ,e :{} ",name,e.getMessage(), e);
		}
		return name;
    }
	 
	 
   
	
	/**
	 * Uses one statement for the whole page. An SQLException drops the rest of the page, and users
	 * after the failing batch keep their old searchname.
	 */
	private void updateListUserNamePinYinBean(List<UserNamePinYinBean> list) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {

			con = DbConnectionManager.getConnection();
			int i = 0;
	
			pstmt = con.prepareStatement(" update ofuser set searchname = ? where username = ? ");
				
			for (UserNamePinYinBean g : list) {
				i++;
				String name = g.getName();
				pstmt.setString(1,  getSearchName(name));
				pstmt.setString(2, g.getUsername());
				
				pstmt.addBatch();
				// Resets the counter at each flush: 120 users flush at 100, and the last 20 go out
				// after the loop.
				if (i % 100 == 0) {
					pstmt.executeBatch();
					pstmt.clearBatch();
					i = 0;
				}
			}
			if (i > 0) {
				pstmt.executeBatch();
				pstmt.clearBatch();
			}
		} catch (SQLException e) {
			Log.error("updateListUserNamePinYinBean ,error :{},e :{} ,list :{}", e.getMessage(), e, list);

		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	private List<UserNamePinYinBean> getUserNamePinYinBeanList() {
		List<UserNamePinYinBean> list = new ArrayList<UserNamePinYinBean>();

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(" select username,name from ofuser ");
			rs = pstmt.executeQuery();
			while(rs.next()) {
				UserNamePinYinBean g = new UserNamePinYinBean();
				g.setName(rs.getString("name"));
				g.setUsername(rs.getString("username"));
				
				list.add(g);
			}
		} catch (SQLException e) {
			Log.error("getUserNamePinYinBeanList ,error :{},e :{}",e.getMessage(), e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return list;
	}

	
	/**
	 * Returns 0 when the query fails or yields no row.
	 */
	private int getUserCount() {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("select count(1) as userCount from ofuser ");
			rs = pstmt.executeQuery();
			if(rs.next()) {
				return rs.getInt("userCount");
			}
		} catch (SQLException e) {
			Log.error("getUserCount ,error :{},e :{}",e.getMessage(), e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return 0;
	}
}
