/*
 * Copies a message that a user sent back to each of that user's own sessions, so the sender's
 * other devices see it. Each copy is re-addressed as coming from the sender on a confirm subdomain
 * of the server, with the original recipient's node as the resource. The copy is handed directly
 * to each local session. When clustering is on, the mobile and pc resources not found locally are
 * looked up in Redis for the cluster node holding them, and a copy is saved to Redis under that
 * node's name.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import java.util.Collection;

import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.ClientSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class MessageRouterUtil {
    private static final Logger Log = LoggerFactory.getLogger(MessageRouterUtil.class);
    /**
     * The message's from and to must be non-null, because their node and domain are read without
     * checks.
     */
    public static void RouterMessageToMobileAndPc(Message msg) {
        Log.info("RouterMessageToMobileAndPc:msgid:{},fromJID:{}",msg.getID(),msg.getFrom());
        // Works on a copy, so the caller's message is never modified.
        Message message = msg.createCopy();

        String username = message.getFrom().getNode();
        SessionManager sessionManager = SessionManager.getInstance();
        boolean mobileOnline = false;
        boolean pcOnline = false;
        // These are all sessions for the sender's username. A null or empty result skips local
        // delivery and leaves both flags false, so the cluster path checks both resources.
        Collection<ClientSession> sessions = sessionManager.getSessions(username);
        if (sessions != null && sessions.size() > 0) {
            for (ClientSession session : sessions) {
                JID jid = session.getAddress();
                // Records which of the two named resources are connected locally. Sessions with
                // other resources still get a copy but do not change the cluster fallback.
                if ("mobile".equals(jid.getResource())) {
                    mobileOnline = true;
                } else if ("pc".equals(jid.getResource())) {
                    pcOnline = true;
                }
                Message routeMessage = message.createCopy();

                if (message.getTo().getDomain().startsWith("group")) {
                    routeMessage.setFrom(new JID(username, "confirm.group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), msg.getTo().getNode(), true));
                } else {
                    routeMessage.setFrom(new JID(username, "confirm." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), msg.getTo().getNode(), true));
                }
                routeMessage.setTo(jid);
                Log.info("RouterMessageToMobileAndPc to PC :msgid:{},fromJID:{},toJID:{}",routeMessage.getID(),msg.getTo().getNode(),routeMessage.getTo());
                // Delivers this copy straight to the session's connection.
                session.process(routeMessage);
            }
        }
        // The cluster fallback runs only when clustering is on, and only for a resource not seen
        // among the local sessions.
        ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
        if(clusterPropBeanUtil.isUseCluster()){
            ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
            String mobileClusterName = null;
            if(!mobileOnline){
                JID mobileJID = new JID(msg.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"mobile",true);
                // Asks Redis which cluster node holds this user's mobile resource. Null or empty
                // means no node has it, so nothing is saved.
                mobileClusterName = clusterRedisUtil.getUserResourceNode(mobileJID);
                if(mobileClusterName != null && !mobileClusterName.isEmpty()){
                    Message routeMessage = message.createCopy();

                    if (message.getTo().getDomain().startsWith("group")) {
                        routeMessage.setFrom(new JID(username, "confirm.group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), msg.getTo().getNode(), true));
                    } else {
                        routeMessage.setFrom(new JID(username, "confirm." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), msg.getTo().getNode(), true));
                    }
                    routeMessage.setTo(mobileJID);
                    // The copy is stored in Redis under the owning node's name.
                    clusterRedisUtil.saveToRedis(mobileClusterName,routeMessage);
                }
            }
            // Same as the mobile branch, but for the pc resource.
            if(!pcOnline){
                JID pcJID = new JID(msg.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"pc",true);
                String clusterNode =clusterRedisUtil.getUserResourceNode(pcJID);
                if(clusterNode != null && !clusterNode.isEmpty()){
                    Message routeMessage = message.createCopy();

                    if (message.getTo().getDomain().startsWith("group")) {
                        routeMessage.setFrom(new JID(username, "confirm.group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), msg.getTo().getNode(), true));
                    } else {
                        routeMessage.setFrom(new JID(username, "confirm." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), msg.getTo().getNode(), true));
                    }
                    routeMessage.setTo(pcJID);
                    clusterRedisUtil.saveToRedis(clusterNode,routeMessage);
                }
            }
        }
    }
}
