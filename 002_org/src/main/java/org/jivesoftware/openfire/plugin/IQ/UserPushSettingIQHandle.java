/*
 * Answers a custom "query" IQ that lets a user switch push notifications on or off. A set request
 * carries JSON text in its query child, and its isPush value is passed with the sender's JID to
 * DatabaseUtil.setPushStatus. Every request that has a sender gets an empty result reply, and only
 * set requests change stored state.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class UserPushSettingIQHandle extends IQHandler {
	
	private static final Logger Log = LoggerFactory.getLogger(UserPushSettingIQHandle.class);
	
	private IQHandlerInfo info;
	
	private String PUSHSETTING_XMLNS = "http://zalmevel.com.cn/userpushSetting";
	
	public UserPushSettingIQHandle() {
		super("UserPushSettingIQHandle");
		this.info =  new IQHandlerInfo("query", PUSHSETTING_XMLNS);
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		// With no sender there is no user to update, so the request is dropped and no reply is
		// sent.
		if (packet.getFrom() == null) {
            Log.debug("invalid iq request, from is null, id:{}", packet.getID());
            return null;
        }
		IQ reply = IQ.createResultIQ(packet);
		JID fromJID = packet.getFrom();
		String data = packet.getElement().elementText("query");
		if (packet.getType().equals(IQ.Type.set)) {
			 JSONObject json = JSON.parseObject(data);
			 String isPush = (String) json.get("isPush");
			 DatabaseUtil du = new DatabaseUtil();
			 du.setPushStatus(fromJID, isPush);
		}
		return reply;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}


}
