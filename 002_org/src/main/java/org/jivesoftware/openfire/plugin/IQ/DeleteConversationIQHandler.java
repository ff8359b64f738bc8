/*
 * Handles a set IQ that deletes one conversation for the sender. handleIQ derives the user id from
 * the sender's node and reads targetid from the query JSON. It calls
 * DatabaseUtil.deleteOFConversation with both values and replies with {"result":0} as the query
 * text.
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
 * 请求包含删除会话命令，需要更新数据库
 */
public class DeleteConversationIQHandler extends IQHandler {

	private static final Logger Log = LoggerFactory
			.getLogger(DeleteConversationIQHandler.class);
	private static final String DELETECONVERSATION_NAMESPACE = "http://zalmevel.com.cn/deleteConversation";
	private IQHandlerInfo info = new IQHandlerInfo("query",
			DELETECONVERSATION_NAMESPACE);

	public DeleteConversationIQHandler() {
		super("DeleteConversationIQHandler");
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		JID fromJID = packet.getFrom();
		// A missing sender and, below, any type other than set both end with null and no reply.
		if (fromJID == null) {
			Log.warn("DeleteConversationIQHandler from is null.packet:{}",
					packet.toString());
			return null;
		}
		if (!IQ.Type.set.equals(packet.getType())) {
			Log.warn("DeleteConversationIQHandler type is not set.packet:{}",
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
		// targetid stays null when the JSON is absent or lacks the key, and is passed on as null.
		String targetid = null;
		if (json != null && json.containsKey("targetid")) {
			targetid = json.getString("targetid");
		}
		DatabaseUtil db = new DatabaseUtil();
		db.deleteOFConversation(userid,targetid);
		Map<String, Object> result = new HashMap<String, Object>();
		// The result code 0 is set unconditionally once deleteOFConversation returns.
		result.put("result", 0);
		ele.addText(JSON.toJSONString(result).toString());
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
