/*
 * The host's roster service (jabber:iq:roster): a client's set adds its items to its roster, a get
 * lists them. The host's start registers it.
 */
package org.jivesoftware.openfire.roster;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.handler.IQHandler;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class RosterIQHandler extends IQHandler {

    private final IQHandlerInfo info = new IQHandlerInfo("query", "jabber:iq:roster");

    public RosterIQHandler() {
        super("RosterIQHandler");
    }

    @Override
    public IQ handleIQ(IQ packet) {
        Roster roster = XMPPServer.getInstance().getRosterManager().getRoster(packet.getFrom().getNode());
        IQ reply = IQ.createResultIQ(packet);
        if (packet.getType() == IQ.Type.set) {
            // Each item is added with subscription both, whatever its attributes say, so
            // subscription="remove" adds rather than deletes, and no roster push is sent;
            // Openfire's handler removes such items and pushes changes to the user's sessions.
            for (Object item : packet.getChildElement().elements("item")) {
                roster.createRosterItem(new org.xmpp.packet.Roster(IQ.Type.set).addItem(new JID(((Element) item).attributeValue("jid")),
                        org.xmpp.packet.Roster.Subscription.both));
            }
        } else {
            Element query = reply.setChildElement("query", "jabber:iq:roster");
            for (RosterItem item : roster.getRosterItems()) {
                query.addElement("item").addAttribute("jid", item.getJid().toString());
            }
        }
        return reply;
    }

    @Override
    public IQHandlerInfo getInfo() {
        return info;
    }
}
