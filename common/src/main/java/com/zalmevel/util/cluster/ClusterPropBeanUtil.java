package com.zalmevel.util.cluster;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.util.JiveGlobals;

/**
 * Cluster settings: whether this server is one node of several (xmpp.cluster.enable, false) and the
 * name of this node (xmpp.cluster.name, the XMPP domain by default).
 */
public class ClusterPropBeanUtil {

	private static final ClusterPropBeanUtil instance = new ClusterPropBeanUtil();

	public static ClusterPropBeanUtil getInstance() {
		return instance;
	}

	/**
	 * Read on every call, not kept here.
	 */
	public boolean isUseCluster() {
		return JiveGlobals.getBooleanProperty("xmpp.cluster.enable", false);
	}

	public String getClusterName() {
		// The domain default is computed even when the property is set, since it is passed as an
		// argument.
		return JiveGlobals.getProperty("xmpp.cluster.name", XMPPServer.getInstance().getServerInfo().getXMPPDomain());
	}
}
