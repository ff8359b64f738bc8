/*
 * Echoes a message a user has sent to that sender's other device resources. processMessage2Sender
 * reads the padlogin property to pick the three-resource mode (mobile, pc, pad) or the
 * two-resource mode (mobile, pc). Both modes hand a message from a sys resource to
 * MessageRouterUtil instead. The echo's from address is rewritten to a confirm. domain carrying
 * the recipient's node as its resource. Delivery goes to a local session first and, in cluster
 * mode, to the node that Redis records for that resource; no push is sent here.
 */
package com.zalmevel.multirouter.messagesync;

import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import java.util.Collection;

import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.util.MessageRouterUtil;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessSyncMessageSender {
    private static final Logger Log = LoggerFactory.getLogger(ProcessSyncMessageSender.class);
    private static SessionManager sessionManager = SessionManager.getInstance();

    /**
     * The padlogin property is read on every call, so the mode follows its current value.
     */
    public static void processMessage2Sender(Message message) {
        if (JiveGlobals.getBooleanProperty("padlogin", false)) {
            processMessage2SenderPad(message);
        } else {
            processMessage2SenderMobile(message);
        }
    }

    private static void processMessage2SenderPad(Message message) {
        ClusterPropBeanUtil clusterProp = ClusterPropBeanUtil.getInstance();
        ClusterRedisUtil clusterRedis = ClusterRedisUtil.getInstance();

        // muliteMessage is the echo template from which each per-target copy is made; syncMessage
        // is only read for its from and to addresses.
        Message muliteMessage = message.createCopy();
        Message syncMessage = message.createCopy();

        JID syncJID1 = null;
        boolean syncResource1Online = false;

        boolean syncResource2Online = false;
        JID syncJID2 = null;

        // A message from a sys resource is routed by MessageRouterUtil and gets no echo here.
        if (message.getFrom().getResource().equals("sys")) {
            MessageRouterUtil.RouterMessageToMobileAndPc(message);
        } else {
            // The sender's resource picks the two other resources of the sender's own node; for
            // example, pad gives syncJID1 = mobile and syncJID2 = pc.
            if ("mobile".equals(syncMessage.getFrom().getResource())) {
                syncJID1 = new JID(syncMessage.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
                syncJID2 = new JID(syncMessage.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pad", true);
            } else if ("pc".equals(syncMessage.getFrom().getResource())) {
                syncJID1 = new JID(syncMessage.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
                syncJID2 = new JID(syncMessage.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pad", true);
            } else if ("pad".equals(syncMessage.getFrom().getResource())) {
                syncJID1 = new JID(syncMessage.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
                syncJID2 = new JID(syncMessage.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
            }

            // The echo's from address becomes the sender node at confirm.<domain>, or at
            // confirm.group.<domain> when the recipient's domain starts with group., with the
            // recipient's node as the resource. For example, alice/mobile writing to bob gives
            // alice@confirm.<domain>/bob, so the conversation partner travels in the resource.
            if (!syncMessage.getTo().getDomain().startsWith("group.")) {
                muliteMessage.setFrom(new JID(syncMessage.getFrom().getNode(),
                        "confirm." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), syncMessage.getTo().getNode(), true));
            } else {
                muliteMessage.setFrom(new JID(syncMessage.getFrom().getNode(),
                        "confirm.group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), syncMessage.getTo().getNode(), true));
            }

            // A direct lookup of the exact JID is used here, and only a session that is neither
            // anonymous nor closed gets the copy. Otherwise, in cluster mode, a Redis node mapping
            // queues it, and a target found neither way gets no echo.
            if (!syncResource1Online) {
                ClientSession clientSession = sessionManager.getSession(syncJID1);
                if (clientSession != null && !clientSession.isAnonymousUser() && !clientSession.isClosed()) {
                    Message msg = muliteMessage.createCopy();
                    msg.setTo(syncJID1);
                    clientSession.process(msg);
                    syncResource1Online = true;
                }
                // 查找Redis映射，路由目标Session
                if (!syncResource1Online && clusterProp.isUseCluster()) {
                    String clusterNode = clusterRedis.getUserResourceNode(syncJID1);
                    if (clusterNode != null && !clusterNode.isEmpty()) {
                        Message msg = muliteMessage.createCopy();
                        msg.setTo(syncJID1);
                        clusterRedis.saveToRedis(clusterNode, msg);
                        syncResource1Online = true;
                    }
                }
            }

            // The second resource gets the same two-step delivery, independent of whether the
            // first was reached.
            if (!syncResource2Online) {
                ClientSession clientSession = sessionManager.getSession(syncJID2);
                if (clientSession != null && !clientSession.isAnonymousUser() && !clientSession.isClosed()) {
                    Message msg = muliteMessage.createCopy();
                    msg.setTo(syncJID2);
                    clientSession.process(msg);
                    syncResource2Online = true;
                }
                // 查找Redis映射，路由目标Session
                if (!syncResource2Online && clusterProp.isUseCluster()) {
                    String clusterNode = clusterRedis.getUserResourceNode(syncJID2);
                    if (clusterNode != null && !clusterNode.isEmpty()) {
                        Message msg = muliteMessage.createCopy();
                        msg.setTo(syncJID2);
                        clusterRedis.saveToRedis(clusterNode, msg);
                        syncResource2Online = true;
                    }
                }
            }
        }
    }

    /**
     * 多点登录时将发送的消息同步至发送者的另一端
     *
     * @param message 发送消息
     */
    private static void processMessage2SenderMobile(Message message) {
        Message muliteMessage = message.createCopy();
        JID fJID = null;

        if (message.getFrom().getResource().equals("sys")) {
            MessageRouterUtil.RouterMessageToMobileAndPc(message);
        } else {
            // A resource other than mobile or pc has no other end in this mode, so the message
            // is not echoed.
            if (message.getFrom().getResource().equals("mobile")) {
                fJID = new JID(message.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
            } else if (message.getFrom().getResource().equals("pc")) {
                fJID = new JID(message.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
            } else {
                return;
            }

            if (!message.getTo().getDomain().startsWith("group.")) {
                muliteMessage.setFrom(new JID(message.getFrom().getNode(),
                        "confirm." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), message.getTo().getNode(), true));
            } else {

                muliteMessage.setFrom(new JID(message.getFrom().getNode(),
                        "confirm.group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), message.getTo().getNode(), true));
            }
            // The echo is readdressed once, and that same instance goes to every matching local
            // session and to Redis.
            muliteMessage.setTo(fJID);

            boolean hasRoute = false;
            // All local sessions of the sender's node are scanned for the mirror resource;
            // hasRoute only decides whether the Redis lookup is tried.
            Collection<ClientSession> sessions = sessionManager.getSessions(fJID.getNode());
            for (ClientSession clientSession : sessions) {
                if (fJID.getResource().equals(clientSession.getAddress().getResource())) {
                    clientSession.process(muliteMessage);
                    hasRoute = true;
                }
            }
            ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();

            // 查找Redis映射，路由目标Session
            if (!hasRoute && clusterPropBeanUtil.isUseCluster()) {
                // When no local session matched, a non-empty Redis node mapping queues the echo
                // for that cluster node; with no mapping, the echo is dropped without any push.
                ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
                String clusterNode = clusterRedisUtil.getUserResourceNode(muliteMessage.getTo());
                if (clusterNode != null && !clusterNode.isEmpty()) {
                    // Redis中已存在映射缓存
                    clusterRedisUtil.saveToRedis(clusterNode, muliteMessage);
                }
            }
        }
    }
}
