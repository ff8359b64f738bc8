/*
 * Stand-in for Openfire's XMPPServer: the singleton that hands the plugins the server's parts. It
 * installs the Tinder component manager as soon as it is loaded, since plugin constructors ask for it.
 */
package org.jivesoftware.openfire;

import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.roster.RosterManager;
import org.jivesoftware.openfire.starter.HostComponentManager;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Version;
import org.xmpp.component.ComponentManagerFactory;

public class XMPPServer {

    private static final XMPPServer instance = new XMPPServer();

    private final XMPPServerInfo serverInfo = new XMPPServerInfo() {
        @Override
        public String getXMPPDomain() {
            return JiveGlobals.getProperty("xmpp.domain", "localhost");
        }

        @Override
        public Version getVersion() {
            // Always reports 4.7.5, whereas Openfire reports the version of the server that is
            // running.
            return new Version(4, 7, 5);
        }
    };
    private final IQRouter iqRouter = new IQRouter();
    private final PacketRouter packetRouter = new PacketRouter();
    private final RoutingTable routingTable = new RoutingTable();
    private final PresenceManager presenceManager = new PresenceManager();
    private final RosterManager rosterManager = new RosterManager();
    private final PluginManager pluginManager = new PluginManager();
    private final HostComponentManager componentManager = new HostComponentManager();

    private XMPPServer() {
        ComponentManagerFactory.setComponentManager(componentManager);
    }

    public static XMPPServer getInstance() {
        return instance;
    }

    public XMPPServerInfo getServerInfo() {
        return serverInfo;
    }

    public IQRouter getIQRouter() {
        return iqRouter;
    }

    public PacketRouter getPacketRouter() {
        return packetRouter;
    }

    public SessionManager getSessionManager() {
        return SessionManager.getInstance();
    }

    public RoutingTable getRoutingTable() {
        return routingTable;
    }

    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    public UserManager getUserManager() {
        return UserManager.getInstance();
    }

    public RosterManager getRosterManager() {
        return rosterManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public HostComponentManager getComponentManager() {
        return componentManager;
    }
}
