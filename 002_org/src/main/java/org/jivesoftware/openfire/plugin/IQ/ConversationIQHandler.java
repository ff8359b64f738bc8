/*
 * Answers a get-style IQ query with the sending user's conversation list. handleIQ parses the
 * query element's text as JSON and takes pageSize (300 when absent) and an optional lasttime. It
 * passes these and the user id to DatabaseUtil.getIMConversation. The returned map is written as
 * JSON text into a new query element of the result IQ.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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

public class ConversationIQHandler extends IQHandler {

	private static final Logger Log = LoggerFactory
			.getLogger(ConversationIQHandler.class);
	/**
	 * Namespace under which getInfo registers this handler, with the element name "query".
	 */
	private static final String CONVERSATION_NAMESPACE = "http://zalmevel.com.cn/getConversation";
	private IQHandlerInfo info = new IQHandlerInfo("query",
			CONVERSATION_NAMESPACE);

	public ConversationIQHandler() {
		super("ConversationIQHandler");
	}

	/**
	 * 根据IQ包里面的lasttime跟每页数据条数来获取会话列表
	 */
	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		JID fromJID = packet.getFrom();
		long startTime = System.currentTimeMillis();
		// Without a sender there is no user to look up, so the handler returns null and builds no
		// reply.
		if (fromJID == null) {
			Log.warn("ConversationIQHandler.from is null.packet:{}",
					packet.toString());
			return null;
		}
		// A type other than get is only logged; processing carries on as for a get.
		if (!IQ.Type.get.equals(packet.getType())) {
			Log.warn("ConversationIQHandler.type is not get.packet:{}",
					packet.toString());
		}
		String userid = getUserIDByUsername(fromJID.getNode());
		String data = packet.getElement().elementText("query");
		// If parsing yields null, both defaults below stay in force: pageSize 300 and lasttime
		// null.
		JSONObject json = JSON.parseObject(data);
		int pageSize = 300;
		if (json != null && json.containsKey("pageSize")) {
			pageSize = json.getIntValue("pageSize");
		}
		Long lasttime = null;
		if (json != null && json.containsKey("lasttime")) {
			lasttime = json.getLong("lasttime");
		}
		DatabaseUtil db = new DatabaseUtil();
		Map<String, Object> result = null;
			// The fourth argument is always passed as null here.
			result = db.getIMConversation(userid, pageSize, lasttime, null);
		IQ reply = IQ.createResultIQ(packet);
		Element elereply = reply.getElement();
		Element ele = elereply.addElement("query");
		String str = JSON.toJSONString(result).toString();
		ele.addText(str);
		// The elapsed time is logged in milliseconds together with the full JSON result.
		long endTime = System.currentTimeMillis();
		Log.info(
				"ConversationIQHandler success.fromJID:{},pageSize:{},lasttime:{},result:{},cost:{} ms",
				fromJID, pageSize, lasttime, str, endTime - startTime);
		return reply;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}

	/**
	 * Keeps the text before the first "|", so the node "1001|web" gives "1001"; a node without "|"
	 * is returned whole.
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
