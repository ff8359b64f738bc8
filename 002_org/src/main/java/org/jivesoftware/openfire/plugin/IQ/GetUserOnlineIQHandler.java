/*
 * Reports whether another user is online, but only to a requester who has that user in their
 * roster. The requester's roster is scanned for an item whose JID node equals the username in the
 * JSON body. Presence is then checked through the server's PresenceManager. A get from a roster
 * contact receives {"isOnline":"true"} or {"isOnline":"false"}. Every other case gets a result IQ
 * with an empty query element.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.PresenceManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.roster.Roster;
import org.jivesoftware.openfire.roster.RosterItem;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;

public class GetUserOnlineIQHandler extends IQHandler {
	private static final Logger Log = LoggerFactory.getLogger(GetUserOnlineIQHandler.class);
	private IQHandlerInfo info;
	private final static String ELEMENT = "query";
	private final static String NAMESPACE = "http://zalmevel.com.cn/ClientOnline";
	private PresenceManager presenceManager = null;
	private UserManager userManager = null;

	public GetUserOnlineIQHandler() {
		super("GetUserOnlineIQHandler");
		this.info = new IQHandlerInfo(ELEMENT,NAMESPACE);
		presenceManager = XMPPServer.getInstance().getPresenceManager();
		userManager = XMPPServer.getInstance().getUserManager();
		Log.debug("GetUserOnlineIQHandler init");
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {

		// A request with no sender gets no reply at all.
		if(packet.getFrom()==null){
			Log.debug("invalid iq request, from is null, id:{}", packet.getID());
			return null;
		}
		
		
		Map<String,String> result = new HashMap<String, String>();
		new DatabaseUtil();
		IQ reply = IQ.createResultIQ(packet);
		String username = packet.getFrom().getNode();
		Element eleReply = reply.getElement();
		Element eleResult = eleReply.addElement("query");
		String data = packet.getElement().elementText("query");
		String followUsername = null;
		JSONObject json = JSON.parseObject(data);
		// The target is named by its bare node, such as the local part of a JID, because it is
		// compared against roster item nodes below.
		followUsername = (String)json.get("username");
		boolean isFriend = false;
		Roster cachedRoster;
		try {
			cachedRoster = userManager.getUser(username).getRoster();
			Collection<RosterItem> rosterItems = cachedRoster.getRosterItems();
			// The loop does not stop at the first match; isFriend only ever changes from false to
			// true.
			for (RosterItem roster : rosterItems) {
				if(roster.getJid().getNode().equals(followUsername)){
					isFriend = true;
				}
			}
		} catch (UserNotFoundException e) {
			// If the requester has no user record, isFriend stays false and the reply is empty.
			Log.error("GetUserOnlineIQHandler,username={}, user not found",username);
		}
		// Presence is looked up before the roster check is applied, even when the answer will not
		// be sent.
		boolean isOnline = isOnline(followUsername);
		result.put("isOnline", String.valueOf(isOnline));
		// only roster contacts get the online state in the reply
		if(isFriend){
			// Only a get includes the state; a set from a contact returns the same empty query as
			// a request from a non-contact.
			if(packet.getType().equals(IQ.Type.get)){

				eleResult.addText(JSONObject.toJSONString(result).toString());
				return reply;
			}if(packet.getType().equals(IQ.Type.set)){
				return reply;
			}
		}else{
			return reply;
		}
		return reply;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return this.info;
	}
	/**
	 * An unknown username counts as offline rather than raising an error.
	 */
	private boolean isOnline(String username){
		try {
			return presenceManager.isAvailable(userManager.getUser(username));
		} catch (UserNotFoundException e) {
			Log.error("isOnline:error", e.getMessage());
		}
		return false;
	}
}
