/*
 * Looks up the conversations the requesting user has pinned to the top. It can look them all up,
 * or one particular target, and returns the lookup as JSON in a result IQ. It accepts only get IQs
 * from a full JID that has a resource. Anything else is logged and dropped, and no reply is sent.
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
import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class GetTopConversationsIQHandler extends IQHandler {
	private static final Logger Log = LoggerFactory.getLogger(GetTopConversationsIQHandler.class);
	private String GETTOPCONVERSATION_XMLNS = "http://zalmevel.com.cn/getTopConversation";
	private IQHandlerInfo info;

	public GetTopConversationsIQHandler() {
		super("GetTopConversationsIQHandler");
		this.info = new IQHandlerInfo("query", GETTOPCONVERSATION_XMLNS);
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		long startTime = System.currentTimeMillis();
		JID fromJID = packet.getFrom();
		String data = null;
		JSONObject json = null;
		String targetId = null;
		// A bare JID, one without a resource, is rejected the same way as a missing sender: the
		// handler returns null, so no reply is produced.
		if (fromJID == null || fromJID.getResource() == null) {
			Log.warn("GetTopConversationsIQHandler .packet from is invalid . packet : {} ",packet.toString());
			return null;
		}
		if (!IQ.Type.get.equals(packet.getType())){
			Log.warn("GetTopConversationsIQHandler . packet type is not get .packet : {} ",packet.toString());
			return null;
		}
		data = packet.getElement().elementText("query");
		json = JSON.parseObject(data);
		// When the body has no targetId, the lookup covers all of the user's pinned conversations.
		if(json != null && json.containsKey("targetId")){
			targetId = json.getString("targetId");
		}
		Map<String ,Object> result = new HashMap<String ,Object> ();
		String userid = JIDUtil.conNodeToID(fromJID.getNode());
		DatabaseUtil db = new DatabaseUtil();
		// The boolean tells getTopConversation whether to look at one target; targetId is passed
		// through in both calls.
		if(targetId != null){
			result = db.getTopConversation(userid, targetId, true);
		}else{
			result = db.getTopConversation(userid, targetId, false);
		}
		IQ reply = IQ.createResultIQ(packet);
		Element elereply = reply.getElement();
		Element ele = elereply.addElement("query");
		// The map is serialized as JSON text inside the reply's query element.
		ele.addText(JSON.toJSONString(result).toString());
		long endTime = System.currentTimeMillis();
		Log.info("GetTopConversationsIQHandler success.cost : {} ms .result :{} ",endTime-startTime,JSON.toJSONString(result).toString());
		return reply;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return this.info;
	}
}
