/*
 * Stores an app badge count for the sender's node from a set IQ whose query text is JSON with an
 * optional integer "badge". The count goes to DatabaseUtil.refreshBadge, and the reply carries
 * {"code":200,"errorMsg":"success"} in a query element. Other IQ types get no reply.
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
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class RefreshBadgeForApnsIQHandler extends IQHandler {
	private IQHandlerInfo info;
	private String PUSHSETTING_XMLNS = "http://zalmevel.com.cn/refreshbadge";
	public RefreshBadgeForApnsIQHandler() {
		super("RefreshBadgeForApnsIQHandler");
		info = new IQHandlerInfo("query", PUSHSETTING_XMLNS);
	}
	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		// This map is built before the type check but only filled and sent on the set path.
		Map<String,Object> result = new HashMap<String,Object>();
		if(IQ.Type.set.equals(packet.getType())){
			IQ reply = IQ.createResultIQ(packet);
			Element elereply = reply.getElement();
			Element ele = elereply.addElement("query");
			JID fromJID = packet.getFrom();
			String data = packet.getElement().elementText("query");
			JSONObject json=(JSONObject)JSON.parseObject(data);
			// A missing body or a missing badge key sends 0 to refreshBadge.
			int badge=0;
			if(json!=null && json.containsKey("badge")){
				badge=json.getIntValue("badge");
			}
			DatabaseUtil db=new DatabaseUtil();
			db.refreshBadge(fromJID.getNode(),badge);
			result.put("code",200);
			result.put("errorMsg","success");
			ele.addText(JSON.toJSONString(result).toString());
			return reply;
		} else {
			return null;
		}
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}

}
