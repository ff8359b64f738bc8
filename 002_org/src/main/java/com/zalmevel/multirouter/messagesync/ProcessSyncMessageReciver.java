/*
 * Copies a message to the other device resources of the recipient (the node of the message's to
 * address) and sends a push notification to an unreached mobile or pad resource when the rules
 * allow. syncMessageReciver reads the padlogin property to pick one of two modes: three resources
 * (mobile, pad, pc) or two (mobile, pc). In both modes the resource of the given session decides
 * the targets. Each copy goes first to matching local sessions and then, in cluster mode, to the
 * node that Redis records for that resource. Only a target reached neither way is considered for a
 * push.
 */
package com.zalmevel.multirouter.messagesync;

import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import java.util.Collection;

import org.dom4j.Element;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.bean.PushDevice;
import org.jivesoftware.openfire.plugin.push.PushDbUtil;
import org.jivesoftware.openfire.plugin.util.PushUtil;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.session.Session;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessSyncMessageReciver {
    /**
     * Singletons fetched once when the class is initialized and shared by every static call; the
     * user and group managers are used only to build PushUtil.
     */
    private static SessionManager sessionManager = SessionManager.getInstance();
    private static UserManager userManager = UserManager.getInstance();
    private static GroupManager groupManager = GroupManager.getInstance();

    /**
     * The padlogin property is read on every call, so the mode follows the current property value;
     * neither branch returns a result, so the caller learns nothing about delivery.
     */
    public static void syncMessageReciver(Session session, Message message) {
        if (JiveGlobals.getBooleanProperty("padlogin", false)) {
            processMessage2SenderPad(session, message);
        } else {
            processMessage2ReciverMobile(session, message);
        }
    }

    /**
     * 同步消息
     *
     * @param session 用户当前Session
     * @param message 发送消息
     */
    private static void processMessage2SenderPad(Session session, Message message) {
        Message routeMessage = message.createCopy();
        JID toJID = message.getTo();

        JID syncJID1 = null;
        boolean syncResource1Online = false;

        JID syncJID2 = null;
        boolean syncResource2Online = false;
        // The session's resource fixes the two other targets; for example, pc gives syncJID1 = pad
        // and syncJID2 = mobile. Both use the recipient's node with this server's domain. Any
        // other resource returns with no copy and no push.
        if (session.getAddress().getResource().equals("mobile")) {
            syncJID1 = new JID(toJID.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
            syncJID2 = new JID(toJID.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pad", true);
        } else if (session.getAddress().getResource().equals("pad")) {
            syncJID1 = new JID(toJID.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
            syncJID2 = new JID(toJID.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
        } else if (session.getAddress().getResource().equals("pc")) {
            syncJID1 = new JID(toJID.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pad", true);
            syncJID2 = new JID(toJID.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
        } else {
            return;
        }

        // Every local session of the recipient's node is scanned, and each session whose resource
        // matches a target gets its own copy taken from routeMessage, so two sessions with the
        // same resource would each receive one.
        Collection<ClientSession> sessions = sessionManager.getSessions(toJID.getNode());
        for (ClientSession clientSession : sessions) {
            if (syncJID1.getResource().equals(clientSession.getAddress().getResource())) {
                syncResource1Online = true;
                Message msg = routeMessage.createCopy();
                msg.setTo(syncJID1);
                clientSession.process(msg);
            }
            if (syncJID2.getResource().equals(clientSession.getAddress().getResource())) {
                syncResource2Online = true;
                Message msg = routeMessage.createCopy();
                msg.setTo(syncJID2);
                clientSession.process(msg);
            }
        }
        ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
        ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
        // 查找Redis映射，路由目标Session
        if (!syncResource1Online && clusterPropBeanUtil.isUseCluster()) {
            String clusterNode = clusterRedisUtil.getUserResourceNode(syncJID1);
            if (clusterNode != null && !clusterNode.isEmpty()) {
                // Redis中已存在映射缓存
                syncResource1Online = true;// 由于找到通过节点消息，因此认为用户上线
                Message msg = routeMessage.createCopy();
                msg.setTo(syncJID1);
                clusterRedisUtil.saveToRedis(clusterNode, msg);
            }
        }
        if (!syncResource2Online && clusterPropBeanUtil.isUseCluster()) {
            String clusterNode = clusterRedisUtil.getUserResourceNode(syncJID2);
            if (clusterNode != null && !clusterNode.isEmpty()) {
                // Redis中已存在映射缓存
                syncResource2Online = true;// 由于找到通过节点消息，因此认为用户上线
                Message msg = routeMessage.createCopy();
                msg.setTo(syncJID2);
                clusterRedisUtil.saveToRedis(clusterNode, msg);
            }
        }

        // Only an unreached mobile or pad target can be pushed. The push is unconditional when the
        // session is not pc and the other target is not an online pc; otherwise the device
        // registration decides. Example: with session mobile the targets are pc and pad. If pad
        // and pc are both offline, pad is pushed without a lookup. If pc is online, the
        // registration must have status 1, or the sender's node must end with |notice|-2.
        if (!syncResource1Online && ("mobile".equals(syncJID1.getResource()) || "pad".equals(syncJID1.getResource()))) {
            boolean needPush = false;
            if (!"pc".equals(session.getAddress().getResource())
                    && (!syncResource2Online || !"pc".equals(syncJID2.getResource()))) {
                needPush = true;
            } else {
                // 根据推送设置判断是否推送
                PushDbUtil du = new PushDbUtil();
                // With no registered device this branch never pushes; a null or empty status falls
                // back to the pushStatus property, whose default of 0 does not push.
                PushDevice pd = du.getRegisterPush(syncJID1, syncJID1.getResource());
                if (pd != null) {
                    String pushStatus = pd.getPushStatus();
                    if (pushStatus == null || pushStatus.equals("")) {
                        pushStatus = JiveGlobals.getProperty("pushStatus", "0");
                    }
                    if ("1".equals(pushStatus) || message.getFrom().getNode().endsWith("|notice|-2")) {
                        needPush = true;
                    }
                }
            }
            if (needPush) {
                // A message carrying a delay element in urn:xmpp:delay is never pushed; the pushed
                // copy is made from the original message and addressed to the offline target.
                Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                if (delaytest == null) {
                    PushUtil pu = new PushUtil(userManager, groupManager);
                    Message msg = message.createCopy();
                    msg.setTo(syncJID1);
                    pu.pushMessage(msg);
                }
            }

        }

        // The rules are the same as for syncJID1 with the roles swapped. With session pad, for
        // example, the mobile target is pushed outright unless the pc target was reached, in which
        // case its registration decides.
        if (!syncResource2Online && ("mobile".equals(syncJID2.getResource()) || "pad".equals(syncJID2.getResource()))) {
            boolean needPush = false;
            if (!"pc".equals(session.getAddress().getResource())
                    && (!syncResource1Online || !"pc".equals(syncJID1.getResource()))) {
                needPush = true;
            } else {
                // 根据推送设置判断是否推送
                PushDbUtil du = new PushDbUtil();
                PushDevice pd = du.getRegisterPush(syncJID2, syncJID2.getResource());
                if (pd != null) {
                    String pushStatus = pd.getPushStatus();
                    if (pushStatus == null || pushStatus.equals("")) {
                        pushStatus = JiveGlobals.getProperty("pushStatus", "0");
                    }
                    if ("1".equals(pushStatus) || message.getFrom().getNode().endsWith("|notice|-2")) {
                        needPush = true;
                    }
                }
            }
            if (needPush) {
                Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                if (delaytest == null) {
                    PushUtil pu = new PushUtil(userManager, groupManager);
                    Message msg = message.createCopy();
                    msg.setTo(syncJID2);
                    pu.pushMessage(msg);
                }
            }
        }
    }

    /**
     * 路由消息
     *
     * @param session 用户当前Session
     * @param message 发送消息
     */
    private static void processMessage2ReciverMobile(Session session, Message message) {
        // Two-resource mode: mobile and pc mirror each other, so a message at the mobile session
        // is copied to the recipient's pc resource and the reverse, while any other resource is
        // ignored.
        Message routeMessage = message.createCopy();
        JID toJID = message.getTo();
        JID routerJID;
        if (session.getAddress().getResource().equals("mobile")) {// 如果在手机端发消息，则消息也发送到PC端
            routerJID = new JID(toJID.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
        } else if (session.getAddress().getResource().equals("pc")) {// 如果在PC端收到消息，则消息发送到手机端
            routerJID = new JID(toJID.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
        } else {
            // 剔除ResourceName不是pc和mobile的消息
            return;
        }
        // routeMessage is readdressed once here, and that same instance is handed to every
        // matching local session and to Redis.
        routeMessage.setTo(routerJID);

        boolean routeTargetIsInline = false;
        Collection<ClientSession> sessions = sessionManager.getSessions(toJID.getNode());
        for (ClientSession clientSession : sessions) {
            if (routerJID.getResource().equals(clientSession.getAddress().getResource())) {
                routeTargetIsInline = true;
                clientSession.process(routeMessage);
            }
        }

        ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();

        // 查找Redis映射，路由目标Session
        if (!routeTargetIsInline && clusterPropBeanUtil.isUseCluster()) {
            ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
            String clusterNode = clusterRedisUtil.getUserResourceNode(routeMessage.getTo());
            if (clusterNode != null && !clusterNode.isEmpty()) {
                // Redis中已存在映射缓存
                clusterRedisUtil.saveToRedis(clusterNode, routeMessage);
                routeTargetIsInline = true;// 由于找到通过节点消息，因此认为用户上线
            }
        }

        // ---------------------- 对于手机端在线情况的处理结束 ----------------------//
        // ---------------------- 对于手机端不在线情况的处理开始 ----------------------//

        if (!routeTargetIsInline && routeMessage.getTo().getResource().equals("mobile")) {
            // 目标JID状态是离线的
            //判断是否需要推送处理如果需要推送进行推送
            PushDbUtil du = new PushDbUtil();
            // Only an unreached mobile target with a registered device can be pushed; this lookup
            // passes only the JID, unlike the two-argument call in the three-resource mode.
            PushDevice pd = du.getRegisterPush(routeMessage.getTo());
            if (pd != null) {
                String pushStatus = pd.getPushStatus();
                if (pushStatus == null || pushStatus.equals("")) {
                    pushStatus = JiveGlobals.getProperty("pushStatus", "0");
                }
                // Status 1, or a sender node ending in |notice|-2, allows the push unless a delay
                // element is present; the message pushed is the original, still addressed to its
                // original recipient, not the readdressed copy.
                if ("1".equals(pushStatus) || routeMessage.getFrom().getNode().endsWith("|notice|-2")) {
                    Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                    if (delaytest == null) {
                        PushUtil pu = new PushUtil(userManager, groupManager);
                        pu.pushMessage(message);
                    }
                }
            }
        }
        // ---------------------- 对于手机端不在线情况的处理结束 ----------------------//
    }
}
