/*
 * The stand-in host's Tinder ComponentManager: components are reached on <subdomain>.<xmpp.domain>,
 * and what they send is routed like any other packet.
 */
package org.jivesoftware.openfire.starter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.component.Component;
import org.xmpp.component.ComponentException;
import org.xmpp.component.ComponentManager;
import org.xmpp.component.IQResultListener;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Packet;

public class HostComponentManager implements ComponentManager {

    private final Map<String, Component> components = new ConcurrentHashMap<>();

    /** The component serving this domain, or null. */
    public Component getComponent(String domain) {
        return components.get(domain);
    }

    @Override
    public void addComponent(String subdomain, Component component) throws ComponentException {
        String domain = subdomain + "." + getServerName();
        component.initialize(new JID(domain), this);
        components.put(domain, component);
        component.start();
    }

    @Override
    public void removeComponent(String subdomain) {
        Component component = components.remove(subdomain + "." + getServerName());
        if (component != null) {
            component.shutdown();
        }
    }

    @Override
    public void sendPacket(Component component, Packet packet) {
        XMPPServer.getInstance().getPacketRouter().route(packet);
    }

    /**
     * Openfire's internal component manager sends the IQ and waits up to the timeout for the
     * reply; this host always throws instead.
     */
    @Override
    public IQ query(Component component, IQ packet, long timeout) throws ComponentException {
        throw new ComponentException("synchronous queries are not supported by this host");
    }

    /**
     * Here too it throws rather than sending the IQ and later handing the reply to the listener.
     */
    @Override
    public void query(Component component, IQ packet, IQResultListener listener) throws ComponentException {
        throw new ComponentException("queries are not supported by this host");
    }

    @Override
    public String getProperty(String name) {
        return JiveGlobals.getProperty(name);
    }

    @Override
    public void setProperty(String name, String value) {
        JiveGlobals.setProperty(name, value);
    }

    @Override
    public String getServerName() {
        return XMPPServer.getInstance().getServerInfo().getXMPPDomain();
    }

    @Override
    public boolean isExternalMode() {
        return false;
    }
}
