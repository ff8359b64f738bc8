/*
 * Decides how a message whose recipient is handled here (logged as "offline message") is
 * delivered: copies go to cluster nodes where a resource of the recipient is registered in Redis,
 * or out as mobile push notifications. processMessageStore picks one of two modes from the
 * "padlogin" property. Multi-terminal mode looks up the "mobile", "pad" and "pc" resources
 * separately and readdresses a copy to each. The default mode looks up only "mobile" and "pc" and
 * stores or pushes the message as it is. No branch pushes a message that carries a urn:xmpp:delay
 * element.
 */
package com.zalmevel.multirouter.messagesync;

import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import org.dom4j.Element;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.bean.PushDevice;
import org.jivesoftware.openfire.plugin.push.PushDbUtil;
import org.jivesoftware.openfire.plugin.util.PushUtil;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessMessageStore {

    /**
     * The manager singletons are fetched once when the class loads and handed to every PushUtil
     * created below.
     */
    private static final Logger Log = LoggerFactory.getLogger(ProcessMessageStore.class);
    private static final UserManager userManager = UserManager.getInstance();
    private static final GroupManager groupManager = GroupManager.getInstance();

    public static void processMessageStore(Message message) {
        // 未开启多终端登录，仍用默认模式
        if (JiveGlobals.getBooleanProperty("padlogin", false)) {
            // A true "padlogin" selects per-device delivery; an unset property reads as false and
            // falls through to the default mode.
            processMessageStore4Pad(message);
        } else {
            processMessageStore4Mobile(message);
        }
    }

    /**
     * 多终端模式处理逻辑
     *
     * @param message
     */
    private static void processMessageStore4Pad(Message message) {
        // Precondition: the message must have both from and to set, since their nodes are read
        // here without null checks.
        Log.debug("offline message, from:{}, to:{}, msgid:{}", message.getFrom().getNode(), message.getTo().getNode(), message.getID());
        // Stays true only when cluster mode is off, because the cluster branch clears it
        // unconditionally at its end.
        boolean needPush = true;

        // The three flags come only from the Redis lookups below; outside cluster mode they stay
        // false and are not read.
        boolean mobileOnline = false;
        boolean padOnline = false;
        boolean pcOnline = false;
        // 如果开启集群模式
        ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
        if (clusterPropBeanUtil.isUseCluster()) {
            ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
            //获取用户在集群中的服务器节点
            JID mobileJID = new JID(message.getTo().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
            // The result is the id of the node holding that resource's session; null and empty
            // both count as offline below.
            String mobileClusterNode = clusterRedisUtil.getUserResourceNode(mobileJID);//存在集群中节点ID为null的情况

            JID padJID = new JID(message.getTo().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pad", true);
            String padClusterNode = clusterRedisUtil.getUserResourceNode(padJID);

            JID pcJID = new JID(message.getTo().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
            String pcClusterNode = clusterRedisUtil.getUserResourceNode(pcJID);

            if (mobileClusterNode != null && !mobileClusterNode.isEmpty()) {
                mobileOnline = true;
            }
            if (padClusterNode != null && !padClusterNode.isEmpty()) {
                padOnline = true;
            }
            if (pcClusterNode != null && !pcClusterNode.isEmpty()) {
                pcOnline = true;
            }

            // Used only in the pc-online branch, to read the push registration of a specific
            // device type.
            PushDbUtil du = new PushDbUtil();
            // 优先给用户pc消息
            if (pcOnline) {
                // pc在线,保存消息到集群
                Message pcMsg = message.createCopy();
                // The copy is readdressed to the pc resource and saved under the pc's node, so
                // that node receives it.
                pcMsg.setTo(pcJID);
                clusterRedisUtil.saveToRedis(pcClusterNode, pcMsg);

                //如果手机未在线，先判断是否给手机推送
                if (!mobileOnline) {
                    // An offline mobile is pushed only if it has a registration and its push
                    // status is "1", or the sender node ends with "|notice|-2". For example, a
                    // status of "" with no global "pushStatus" resolves to "0", so only such
                    // notice senders get pushed.
                    PushDevice pd = du.getRegisterPush(message.getTo(), "mobile");
                    if (pd != null) {
                        String pushStatus = pd.getPushStatus();
                        if (pushStatus == null || pushStatus.equals("")) {
                            pushStatus = JiveGlobals.getProperty("pushStatus", "0");//用户未设置就用全局的
                        }
                        if ("1".equals(pushStatus) || message.getFrom().getNode().endsWith("|notice|-2")/*系统通知消息类型*/) {//推送离线消息
                            // 零时处理
                            Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                            // Messages with a delay element are never pushed, in this and every
                            // other branch.
                            if (delaytest == null) {
                                PushUtil pu = new PushUtil(userManager, groupManager);
                                Message mobileMsg = message.createCopy();
                                mobileMsg.setTo(mobileJID);
                                pu.pushMessage(mobileMsg);
                            }

                        }
                    }
                } else {
                    // When mobile is online alongside pc, it gets its own readdressed copy saved
                    // for its node, so both devices receive the message.
                    Message mobileMsg = message.createCopy();
                    mobileMsg.setTo(mobileJID);
                    clusterRedisUtil.saveToRedis(mobileClusterNode, mobileMsg);
                }
                //如果pad未在线，先判断是否给pad推送
                if (!padOnline) {
                    // Same gating as for mobile, but reading the registration stored for device
                    // type "pad".
                    PushDevice pd = du.getRegisterPush(message.getTo(), "pad");
                    if (pd != null) {
                        String pushStatus = pd.getPushStatus();
                        if (pushStatus == null || pushStatus.equals("")) {
                            pushStatus = JiveGlobals.getProperty("pushStatus", "0");//用户未设置就用全局的
                        }
                        if ("1".equals(pushStatus) || message.getFrom().getNode().endsWith("|notice|-2")/*系统通知消息类型*/) {//推送离线消息
                            // 零时处理
                            Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                            if (delaytest == null) {
                                PushUtil pu = new PushUtil(userManager, groupManager);
                                Message padMsg = message.createCopy();
                                padMsg.setTo(padJID);
                                pu.pushMessage(padMsg);
                            }

                        }
                    }
                } else {
                    Message padMsg = message.createCopy();
                    padMsg.setTo(padJID);
                    clusterRedisUtil.saveToRedis(padClusterNode, padMsg);
                }

            }
            // With pc offline, mobile and pad are handled independently, and pushes here check
            // only the delay element, not any registration or push status.
            if (!pcOnline) {
                //mobile 优先给手机设备发消息
                if (mobileOnline) {
                    // Mobile online: the copy is stored for the mobile's node instead of being
                    // pushed.
                    Message mobileMsg = message.createCopy();
                    mobileMsg.setTo(mobileJID);
                    clusterRedisUtil.saveToRedis(mobileClusterNode, mobileMsg);
                } else {
                    // mobile未在线，推送
                    // 零时处理
                    Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                    if (delaytest == null) {
                        PushUtil pu = new PushUtil(userManager, groupManager);
                        Message mobileMsg = message.createCopy();
                        mobileMsg.setTo(mobileJID);
                        pu.pushMessage(mobileMsg);
                    }
                }

                // pad再给pad设备发消息
                if (padOnline) {
                    // Pad online: the copy is stored for the pad's node, even when mobile received
                    // one on the same or another node.
                    Message padMsg = message.createCopy();
                    padMsg.setTo(padJID);
                    clusterRedisUtil.saveToRedis(padClusterNode, padMsg);
                } else {
                    // pad未在线，推送
                    // 零时处理
                    Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                    if (delaytest == null) {
                        PushUtil pu = new PushUtil(userManager, groupManager);
                        Message padMsg = message.createCopy();
                        padMsg.setTo(padJID);
                        pu.pushMessage(padMsg);
                    }
                }
            }
            // Cleared even if nothing was stored or pushed, so the fallback below never runs in
            // cluster mode.
            needPush = false;
        }
        if (needPush) {
            // The fallback serves only bare-JID recipients; a message addressed to a specific
            // resource gets neither storage nor push here.
            if (message.getTo() != null && message.getTo().getResource() == null) {
                //零时处理
                Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                if (delaytest == null) {
                    Log.info("user not online and push message.from:{},to:{},msgId:{}", message.getFrom(), message.getTo(), message.getID());
                    PushUtil pu = new PushUtil(userManager, groupManager);
                    // 给用户每个终端都推一条
                    JID mobileJID = new JID(message.getTo().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
                    Message mobileMsg = message.createCopy();
                    mobileMsg.setTo(mobileJID);
                    pu.pushMessage(mobileMsg);
                    JID padJID = new JID(message.getTo().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pad", true);
                    Message padMessage = message.createCopy();
                    padMessage.setTo(padJID);
                    pu.pushMessage(padMessage);
                }

            }
        }
    }

    /**
     * 默认模式的消息持久化逻辑
     *
     * @param message
     */
    private static void processMessageStore4Mobile(Message message) {
        // Default mode: the same from and to precondition applies, and the original message is
        // stored without being readdressed.
        Log.debug("offline message, from:{}, to:{}, msgid:{}", message.getFrom().getNode(), message.getTo().getNode(), message.getID());
        // The start time feeds the cost log after the cluster and push steps.
        long startTime = System.currentTimeMillis();
        boolean needPush = true;

        boolean mobileOnline = false;
        boolean pcOnline = false;
        //判断集群内的其他节点是否登录该用户
        ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
        if (clusterPropBeanUtil.isUseCluster()) {
            ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
            //获取用户在集群中的服务器节点
            JID mobileJID = new JID(message.getTo().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
            String mobileClusterNode = clusterRedisUtil.getUserResourceNode(mobileJID);//存在集群中节点ID为null的情况
            JID pcJID = new JID(message.getTo().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
            String pcClusterNode = clusterRedisUtil.getUserResourceNode(pcJID);
            // The log shows the recipient node and both node ids, which may be null.
            Log.debug("messageStored,mobileClusterNode node :{},:{},pcClusterNode:{}", message.getTo().getNode(), mobileClusterNode, pcClusterNode);
            // Mobile online: the unmodified message is saved for that node, and it counts as
            // delivered.
            if (mobileClusterNode != null && !mobileClusterNode.isEmpty()) {
                //用户在其他集群在线
                clusterRedisUtil.saveToRedis(mobileClusterNode, message);
                needPush = false;
                mobileOnline = true;
                // pc is saved separately only when it is on a different node, so one node never
                // gets the message twice. Example: mobile "n1" with pc "n1" gives one save and
                // pcOnline stays false; pc "n2" gives a second save and sets pcOnline.
                if (!mobileClusterNode.equals(pcClusterNode) && (pcClusterNode != null && !pcClusterNode.isEmpty())) {
                    clusterRedisUtil.saveToRedis(pcClusterNode, message);
                    needPush = false;
                    pcOnline = true;
                }
            } else if (pcClusterNode != null && !pcClusterNode.isEmpty()) {
                //用户在其他集群在线
                clusterRedisUtil.saveToRedis(pcClusterNode, message);
                // Only pc was found, so mobileOnline stays false and the push check below applies.
                needPush = false;
                pcOnline = true;
            }
        }

        // Pushes only when pc is online on another node and mobile is not. The registration is
        // looked up by JID alone, with no device type, and the same "pushStatus" fallback and
        // notice exception apply.
        if (pcOnline && !mobileOnline) {
            PushDbUtil du = new PushDbUtil();
            PushDevice pd = du.getRegisterPush(message.getTo());
            if (pd != null) {
                String pushStatus = pd.getPushStatus();
                if (pushStatus == null || pushStatus.equals("")) {
                    pushStatus = JiveGlobals.getProperty("pushStatus", "0");//用户未设置就用全局的
                }
                if ("1".equals(pushStatus) || message.getFrom().getNode().endsWith("|notice|-2")/*系统通知消息类型*/) {//推送离线消息
                    // 零时处理
                    Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                    if (delaytest == null) {
                        PushUtil pu = new PushUtil(userManager, groupManager);
                        // The pushed message keeps its original recipient; no copy is made.
                        pu.pushMessage(message);
                    }

                }
            }
        }
        // The elapsed time covers the Redis lookups, the saves and any push made above.
        Log.debug("messageStored,custer save cost:{} ms", System.currentTimeMillis() - startTime);
        // Unlike the multi-terminal mode, this stays true in cluster mode when neither resource
        // was found. The bare-JID message is then pushed once, unless it has a delay element.
        if (needPush) {
            if (message.getTo() != null && message.getTo().getResource() == null) {
                //零时处理
                Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
                if (delaytest == null) {
                    PushUtil pu = new PushUtil(userManager, groupManager);
                    pu.pushMessage(message);
                }

            }
        }
    }
}
