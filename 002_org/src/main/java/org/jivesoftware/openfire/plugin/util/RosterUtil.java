/*
 * Makes two users mutual roster contacts with subscription "both" where either direction is
 * missing, and sends each new contact the other side's current presence. The constructor takes the
 * RosterManager from the running XMPPServer singleton; buildRoster then handles fromJid to toJid
 * first and toJid to fromJid second, creating an item only where getRosterItem reports none.
 */
package org.jivesoftware.openfire.plugin.util;

import java.util.Collection;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.roster.Roster;
import org.jivesoftware.openfire.roster.RosterManager;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Presence;

public class RosterUtil {
    private RosterManager rosterManager;
    private final static Logger Log = LoggerFactory.getLogger(RosterUtil.class);	

    
    /**
     * Reads the server singleton at construction, so an XMPPServer instance must already be set
     * up.
     */
    public RosterUtil() { 
    	rosterManager = XMPPServer.getInstance().getRosterManager();
    }  
    /**
     * 名称:buildRoster
     * 用途:构建好友
     * @param fromJid
     * @param toJid
     */
	public void buildRoster(JID fromJid,JID toJid) {
		try {
			// Only the node parts are compared, so two JIDs with the same user name count as the
			// same user whatever their domain or resource.
			if(fromJid.getNode().equals(toJid.getNode())) {
				return;
			}
			//fromJid ->toJid
			Roster roster = rosterManager.getRoster(fromJid.getNode());
			try {
				// A missing item is detected by getRosterItem throwing UserNotFoundException; an
				// existing item of any subscription state is left as is.
				roster.getRosterItem(toJid);
			}catch(UserNotFoundException e) {
				org.xmpp.packet.Roster rosterpacket = new org.xmpp.packet.Roster();
				org.xmpp.packet.Roster.Item item = rosterpacket.addItem(toJid, "", null, org.xmpp.packet.Roster.Subscription.both, null);
		        roster.createRosterItem(item);
				Collection<ClientSession> sessions = XMPPServer.getInstance()
		                .getSessionManager().getSessions(fromJid.getNode());
				// Each of the sender's open sessions sends a copy of its current presence to the
				// new contact's bare JID, so the contact sees it online without waiting for a
				// fresh presence.
				for (ClientSession clientSession : sessions) {
					Presence presence = clientSession.getPresence().createCopy();
					presence.setFrom(clientSession.getAddress());
					presence.setTo(toJid.asBareJID());
					XMPPServer.getInstance().getPacketRouter().route(presence);
				}
			}    
			
			//toJid ->fromJid
			 roster = rosterManager.getRoster(toJid.getNode());
			try {
				roster.getRosterItem(fromJid);
			}catch(UserNotFoundException e) {
				org.xmpp.packet.Roster rosterpacket = new org.xmpp.packet.Roster();
				org.xmpp.packet.Roster.Item item = rosterpacket.addItem(fromJid, "", null, org.xmpp.packet.Roster.Subscription.both, null);
		        roster.createRosterItem(item);
				Collection<ClientSession> sessions = XMPPServer.getInstance()
		                .getSessionManager().getSessions(toJid.getNode());
				for (ClientSession clientSession : sessions) {
					Presence presence = clientSession.getPresence().createCopy();
					presence.setFrom(clientSession.getAddress());
					presence.setTo(fromJid.asBareJID());
					XMPPServer.getInstance().getPacketRouter().route(presence);
				}
			}    				
		}catch(Exception e) {
			// Any failure ends the method after logging only the message; if it happens in the
			// first direction, the second is not attempted.
			Log.error("buildRoster,fromJid={},toJId={},error={}",fromJid.toString(),toJid.toString(),e.getMessage());
		}

	}
}
