/*
 * Starts background jobs for user synchronisation and for moving history messages to MongoDB, and
 * reports their state as JSON. A "code" value tells the caller what happened: 100 means a job was
 * started, 200 means there were no users to sync, and 500 means an error. getTransferStatus reads
 * the static isTransferHistoryMsg flag, which is shared by all requests. POST is handled as GET.
 */
package org.jivesoftware.openfire.plugin.servlet;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.plugin.util.SyncUsersThread;
import org.jivesoftware.openfire.plugin.util.TransferHistoryMsgToMongoDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserServerServlet extends HttpServlet {
	private static final Logger Log = LoggerFactory.getLogger(UserServerServlet.class);
	/**
	 * Public and static, so the same value is seen by every request. Nothing in this class assigns
	 * it.
	 */
	public static boolean isTransferHistoryMsg = false;
	public static boolean isSyncUser = false;
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, Object> result = new HashMap<>();
		// Every request parameter is logged as JSON.
		Log.info("UserServerServlet,params={}", JSON.toJSONString(req.getParameterMap()).toString());
		try {
			String type = req.getParameter("type");
			if ("syncusers".equals(type)) {
				// A failed count query returns null, which also yields code 200, so a database
				// error looks the same as an empty table.
				Integer userCount = getUserCount();
				if (userCount != null && userCount > 0) {
					SyncUsersThread syncUserThread = new SyncUsersThread();
					syncUserThread.start();
					result.put("code", 100);
				} else {
					result.put("code", 200);
				}
			}else if("transferHistoryMsg".equals(type)) {
				TransferHistoryMsgToMongoDB transferHistoryMsgToMongoDB = new TransferHistoryMsgToMongoDB();
				transferHistoryMsgToMongoDB.start();
				result.put("code", 100);
			}else if("getTransferStatus".equals(type)) {
				// This is the string "true" or "false", not a number like the other codes.
				result.put("code", String.valueOf(isTransferHistoryMsg));
			}
		} catch (Exception e) {
			// This replaces any code already put, such as 100 when a thread's start() threw.
			result.put("code", 500);
			Log.error("UserServerServlet,error={}",e.getMessage());
		}
		String jsonStr = JSON.toJSONString(result).toString();
		if (jsonStr != null && !"".equals(jsonStr)) {
			resp.setContentType("application/json; charset=utf-8");
			resp.getOutputStream().write(jsonStr.getBytes("UTF-8"));
		}
	}

	private Integer getUserCount() {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Integer userCount = null;
		try {
			con = DbConnectionManager.getConnection();
			// count(*) gives one row, so the loop sets userCount at most once. The value is read
			// as a string and parsed.
			pstmt = con.prepareStatement("select count(*) as userCount from  HrmResource");
			rs = pstmt.executeQuery();
			while (rs.next()) {
				userCount = Integer.parseInt(rs.getString("userCount"));
			}
		} catch (SQLException e) {
			Log.error("getUserCount,error={}",e.getMessage());
			// userCount is still null here, because the exception occurs before the row is read.
			// The finally block closes the resources before the return.
			return userCount;
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return userCount;
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
}
