/*
 * Handles a set IQ that deletes one history message for the sender. handleIQ derives the user id
 * from the sender's node and reads msgId from the query JSON. It calls
 * DatabaseUtil.deleteHistoryMsg and replies with {"result":0} as the query text.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

/**
 * 删除消息
 * 
 * 请求包含要删除的消息ID
 * 
 */
public class DeleteHistoryMsgIQHandler extends IQHandler {

	private static final Logger Log = LoggerFactory
			.getLogger(DeleteHistoryMsgIQHandler.class);
	private static final String DELETE_HISTORYMSG_NAMESPACE = "http://zalmevel.com.cn/deleteHistoryMsg";
	private IQHandlerInfo info = new IQHandlerInfo("query", DELETE_HISTORYMSG_NAMESPACE);

	public DeleteHistoryMsgIQHandler() {
		super("DeleteHistoryMsgIQHandler");
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		JID fromJID = packet.getFrom();
		// A missing sender and, below, any type other than set both end with null and no reply.
		if (fromJID == null) {
			Log.warn("DeleteHistoryMsgIQHandler.from is null.packet:{}",
					packet.toString());
			return null;
		}
		if (!IQ.Type.set.equals(packet.getType())) {
			Log.warn("DeleteHistoryMsgIQHandler.type is not set.packet:{}",
					packet.toString());
			return null;
		}
		String userid = getUserIDByUsername(fromJID.getNode());
		// The reply and its query element are built before the database call and filled in after
		// it returns.
		IQ reply = IQ.createResultIQ(packet);
		Element elereply = reply.getElement();
		Element ele = elereply.addElement("query");
		String data = packet.getElement().elementText("query");
		JSONObject json = JSON.parseObject(data);
		// msgId stays null when the JSON is absent or lacks the key, and is passed on as null.
		String msgId = null;
		if (json != null && json.containsKey("msgId")) {
			msgId = json.getString("msgId");
		}
		DatabaseUtil db = new DatabaseUtil();
		// The user id goes in as both the first and the third argument, with the sender's resource
		// fifth and nulls fourth and sixth.
		db.deleteHistoryMsg(userid, msgId, userid, null,fromJID.getResource(),null);
		Map<String, Object> s = new HashMap<String, Object>();
		// The result code 0 is set unconditionally once deleteHistoryMsg returns.
		s.put("result", 0);
		ele.addText(JSON.toJSONString(s).toString());
		return reply;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}

	/**
	 * Keeps the text before the first "|", so "1001|web" gives "1001"; otherwise the node is
	 * returned whole.
	 */
	private String getUserIDByUsername(String username) {
		if (username.contains("|")) {
			int index = username.indexOf("|");
			return username.substring(0, index);
		} else {
			return username;
		}
	}
}
