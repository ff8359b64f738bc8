/*
 * Stores a must-deliver notice and its recipients, or reloads them by id. As a Runnable, it sends
 * each recipient a chat message whose JSON body has objectName FW:CMDMsg, with the notice nested
 * under content.para.ding. The fields are the notice's state: the full constructor or
 * getDingBeanByDingid fills them, and saveDing assigns dingId and operateDate. run sends only when
 * dingId is positive, so a task must be saved or loaded first. updateDingBeanHadSend changes only
 * the hadSend column and field, and run never reads hadSend.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.action.MessageService;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 必达消息：入库(mobile_ding、mobile_dingReciver)，并以FW:CMDMsg消息发给接收人
 */
public class SendPushDingMessageThread implements Runnable {
	private static final Logger Log = LoggerFactory.getLogger(SendPushDingMessageThread.class);

	/**
	 * Zero until saveDing or a successful load sets it; run returns without sending while it is
	 * zero or negative.
	 */
	private int dingId;
	/**
	 * Starts empty, so the no-argument form can collect recipients in getDingBeanByDingid; the
	 * full constructor replaces it with the caller's list.
	 */
	private List<String> toUserIds = new ArrayList<String>();
	private String content;
	private String sendId;
	private String messageId;
	private int module;
	private int hadSend;
	private String sendTime;
	private String operateDate;

	public SendPushDingMessageThread() {
	}

	public SendPushDingMessageThread(List<String> toUserIds, String content, String sendId, String messageId, int module,
			int hadSend, String sendTime) {
		this.toUserIds = toUserIds;
		this.content = content;
		this.sendId = sendId;
		this.messageId = messageId;
		this.module = module;
		this.hadSend = hadSend;
		this.sendTime = sendTime;
	}

	/**
	 * 保存必达及接收人，返回必达id
	 */
	public int saveDing() throws SQLException {
		// Local server time with second precision as yyyy-MM-dd HH:mm:ss. The same value is
		// written to the row and later sent by run.
		operateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// abort stays true unless every insert succeeds, so closeTransactionConnection rolls back
		// the notice and any recipient rows on failure.
		boolean abort = true;
		try {
			con = DbConnectionManager.getTransactionConnection();
			// isdel is always inserted as 0; this row's generated key becomes dingId and the
			// method's result.
			pstmt = con.prepareStatement("insert into mobile_ding (sendid,content,module,messageid,operate_date,hadSend,sendTime,isdel) values (?,?,?,?,?,?,?,0)",
					Statement.RETURN_GENERATED_KEYS);
			pstmt.setString(1, sendId);
			pstmt.setString(2, content);
			pstmt.setInt(3, module);
			pstmt.setString(4, messageId);
			pstmt.setString(5, operateDate);
			pstmt.setInt(6, hadSend);
			pstmt.setString(7, sendTime);
			pstmt.executeUpdate();
			rs = pstmt.getGeneratedKeys();
			rs.next();
			dingId = rs.getInt(1);
			// The first statement and its key set are closed before pstmt is reused, so the
			// finally block only closes the recipient statement.
			DbConnectionManager.closeStatement(rs, pstmt);
			// Each recipient gets one row with confirm 'false'. Ids are stored as passed, so "112"
			// stays "112" rather than becoming a full username.
			pstmt = con.prepareStatement("insert into mobile_dingReciver (dingid,userid,confirm,isdel) values (?,?,'false',0)");
			for (String userId : toUserIds) {
				pstmt.setInt(1, dingId);
				pstmt.setString(2, userId);
				// One insert per recipient inside the transaction; an empty list stores the notice
				// with no recipient rows.
				pstmt.executeUpdate();
			}
			abort = false;
		} finally {
			DbConnectionManager.closeStatement(pstmt);
			DbConnectionManager.closeTransactionConnection(con, abort);
		}
		return dingId;
	}

	/**
	 * 从库中读取待发的必达
	 */
	public void getDingBeanByDingid(int dingid) {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			// Rows with isdel 1 are not loaded. If no row matches, this call sets neither dingId
			// nor any other field.
			pstmt = con.prepareStatement("select sendid,content,module,messageid,operate_date,sendTime from mobile_ding where id = ? and isdel <> 1");
			pstmt.setInt(1, dingid);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				dingId = dingid;
				sendId = rs.getString("sendid");
				content = rs.getString("content");
				module = rs.getInt("module");
				messageId = rs.getString("messageid");
				operateDate = rs.getString("operate_date");
				sendTime = rs.getString("sendTime");
			}
			DbConnectionManager.closeStatement(rs, pstmt);
			// Recipients are read even when the notice row was absent, and are appended to the
			// list already held.
			pstmt = con.prepareStatement("select userid from mobile_dingReciver where dingid = ? and isdel <> 1");
			pstmt.setInt(1, dingid);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				toUserIds.add(rs.getString("userid"));
			}
		} catch (SQLException e) {
			Log.error("getDingBeanByDingid,dingid:{},error:{}", dingid, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
	}

	public void updateDingBeanHadSend(int dingid, int hadSend) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("update mobile_ding set hadSend = ? where id = ?");
			pstmt.setInt(1, hadSend);
			pstmt.setInt(2, dingid);
			pstmt.executeUpdate();
			// The field changes only after the database update succeeds.
			this.hadSend = hadSend;
		} catch (SQLException e) {
			Log.error("updateDingBeanHadSend,dingid:{},error:{}", dingid, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	@Override
	public void run() {
		if (dingId <= 0) {
			return;
		}
		String domain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
		JSONObject ding = new JSONObject();
		// The inner object is serialized to a string and stored as the outer content, giving
		// {"objectName":"FW:CMDMsg","content":"{\"para\":{\"ding\":{...}}}"}. Clients parse twice
		// to reach the notice.
		ding.put("id", dingId);
		ding.put("sendid", sendId);
		ding.put("content", content);
		ding.put("module", module);
		ding.put("messageid", messageId);
		ding.put("operate_date", operateDate);
		JSONObject para = new JSONObject();
		para.put("ding", ding);
		JSONObject dingContent = new JSONObject();
		dingContent.put("para", para);
		JSONObject body = new JSONObject();
		body.put("objectName", "FW:CMDMsg");
		body.put("content", dingContent.toJSONString());

		Message message = new Message();
		message.setType(Message.Type.chat);
		// The sender node is the system udid followed by "|ding".
		message.setFrom(new JID(ServerInfo.SYSTEM_UDID + "|ding", domain, null, true));
		message.setBody(body.toJSONString());
		message.setID(StringUtils.randomString(8));
		MessageService ms = new MessageService();
		for (String userId : toUserIds) {
			// A bare id such as 112 gets "|" and the local udid appended; an id already containing
			// a bar is used unchanged, and both forms are lowercased.
			String node = userId.contains("|") ? userId : userId + "|" + ServerInfo.SYSTEM_UDID;
			// A fresh copy per recipient leaves packets already routed unchanged.
			message = message.createCopy();
			message.setTo(new JID(node.toLowerCase(), domain, null, true));
			ms.sendMessage(message);
		}
		Log.info("SendPushDingMessageThread,dingId:{},toUserIds:{}", dingId, toUserIds);
	}
}
