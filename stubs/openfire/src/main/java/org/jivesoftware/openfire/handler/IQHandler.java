/*
 * Stand-in for Openfire's IQHandler: a handler answers the IQs of one namespace; its reply goes back
 * through the server. A handler that refuses the sender answers not-authorized.
 */
package org.jivesoftware.openfire.handler;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.Packet;
import org.xmpp.packet.PacketError;

public abstract class IQHandler {

    private static final Logger Log = LoggerFactory.getLogger(IQHandler.class);

    private final String moduleName;

    protected SessionManager sessionManager;

    public IQHandler(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getName() {
        return moduleName;
    }

    public void initialize(XMPPServer server) {
        sessionManager = server.getSessionManager();
    }

    public void start() {
    }

    public void process(Packet packet) {
        IQ iq = (IQ) packet;
        IQ reply;
        try {
            reply = handleIQ(iq);
        } catch (UnauthorizedException e) {
            reply = error(iq, PacketError.Condition.not_authorized);
        } catch (Exception e) {
            Log.error("handler " + moduleName + " failed", e);
            reply = error(iq, PacketError.Condition.internal_server_error);
        }
        if (reply != null) {
            XMPPServer.getInstance().getPacketRouter().route(reply);
        }
    }

    private static IQ error(IQ iq, PacketError.Condition condition) {
        IQ reply = IQ.createResultIQ(iq);
        if (iq.getChildElement() != null) {
            reply.setChildElement(iq.getChildElement().createCopy());
        }
        reply.setError(condition);
        return reply;
    }

    public abstract IQ handleIQ(IQ packet) throws UnauthorizedException;

    public abstract IQHandlerInfo getInfo();
}
