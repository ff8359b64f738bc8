/*
 * Stand-in for Openfire's InterceptorManager: the registered packet interceptors. The router calls them
 * for each packet a client sends (incoming) and each packet it delivers to a session (outgoing), before
 * and after; an interceptor that fails is logged and the packet goes on.
 */
package org.jivesoftware.openfire.interceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.openfire.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.Packet;

public class InterceptorManager {

    private static final Logger Log = LoggerFactory.getLogger(InterceptorManager.class);

    private static final InterceptorManager instance = new InterceptorManager();

    private final List<PacketInterceptor> interceptors = new CopyOnWriteArrayList<>();

    public static InterceptorManager getInstance() {
        return instance;
    }

    public void addInterceptor(PacketInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public boolean removeInterceptor(PacketInterceptor interceptor) {
        return interceptors.remove(interceptor);
    }

    public void invokeInterceptors(Packet packet, Session session, boolean incoming, boolean processed) {
        for (PacketInterceptor interceptor : interceptors) {
            try {
                interceptor.interceptPacket(packet, session, incoming, processed);
            } catch (Exception e) {
                Log.error("Error in interceptor {} while intercepting {}", interceptor, packet.toXML(), e);
            }
        }
    }
}
