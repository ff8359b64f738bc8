/*
 * Stand-in for Openfire's IQRouter: a get or set IQ to the server goes to the handler registered for
 * the namespace of its child element; one that no handler takes is answered service-unavailable. IQs
 * to a client, and results and errors, are delivered to the addressee.
 */
package org.jivesoftware.openfire;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.openfire.handler.IQHandler;
import org.xmpp.packet.IQ;
import org.xmpp.packet.PacketError;

public class IQRouter {

    private final Map<String, IQHandler> handlers = new ConcurrentHashMap<>();

    /**
     * The handler is initialized but not started here; Openfire's addHandler also starts it.
     */
    public void addHandler(IQHandler handler) {
        handler.initialize(XMPPServer.getInstance());
        handlers.put(handler.getInfo().getNamespace(), handler);
    }

    public void removeHandler(IQHandler handler) {
        handlers.values().remove(handler);
    }

    public void route(IQ packet) {
        PacketRouter router = XMPPServer.getInstance().getPacketRouter();
        if (packet.getType() == IQ.Type.result || packet.getType() == IQ.Type.error
                || (packet.getTo() != null && packet.getTo().getNode() != null)) {
            router.deliver(packet);
            return;
        }
        IQHandler handler = packet.getChildElement() == null ? null
                : handlers.get(packet.getChildElement().getNamespaceURI());
        if (handler != null) {
            handler.process(packet);
            return;
        }
        IQ reply = IQ.createResultIQ(packet);
        if (packet.getChildElement() != null) {
            reply.setChildElement(packet.getChildElement().createCopy());
        }
        reply.setError(PacketError.Condition.service_unavailable);
        router.deliver(reply);
    }
}
