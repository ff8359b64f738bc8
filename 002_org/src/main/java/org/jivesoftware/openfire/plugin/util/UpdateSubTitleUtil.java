/*
 * Pushes a subtitle-update control message about a target user to every device of a receiving
 * user. makeMessage builds one template chat message whose body is JSON. sendConopMsg copies that
 * template to each session on this server under the name built from userid and the server's system
 * id, noting which of the pc, mobile and pad resources it reached. When clustering is on, each of
 * those resources not reached locally is looked up in Redis, and if another node holds it, a copy
 * addressed to it is saved there for that node. Pad is tried only when the padlogin property is
 * true.
 */
package org.jivesoftware.openfire.plugin.util;

import com.gexin.fastjson.JSON;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 
 * ClassName: UpdateSubTitleUtil 
 * @Description: 移动端子标题更新工具类  
 */
public class UpdateSubTitleUtil {

    private static final Logger Log = LoggerFactory.getLogger(UpdateSubTitleUtil.class);
    /**
     * 
     * @Title: sendConopMsg 
     * @Description: 发送移动端子标题更新消息 
     * @param userid  接收消息用户id
     * @param targetid 操作目标用户id
     * @param content 更新的内容
     * @param lasttime 最后更新时间
     * @return void
     */
    public static void sendConopMsg(String userid, String targetid, String content, String lasttime)
    {
        // The template is built once and every recipient gets its own copy, so the id and body are
        // identical across devices.
        Message msg = makeMessage(targetid, content, lasttime);
        // Example: userid "42" yields the node "42|" followed by ServerInfo.SYSTEM_UDID. The same
        // node is used for local sessions, the sender address and the cluster lookups.
        String username = userid + "|" + ServerInfo.SYSTEM_UDID;
        Collection<ClientSession> sessions = SessionManager.getInstance().getSessions(username);
        // These flags only record local delivery, so the cluster step below skips resources this
        // server already served.
        boolean pcOnline = false;// pc端是否在线
        boolean padOnline = false;// pad端是否在线
        boolean mobileOnline = false;// 移动端是否在线
        // The sender is set on the template before copying, so every copy carries the receiving
        // user's own bare address as sender.
        msg.setFrom(new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
        for (ClientSession clientSession : sessions) {
        	//本机发送
            Message sendMessage = msg.createCopy(); //msg 必须是没有to属性的
            // Each copy is addressed to the full JID of that session, resource included.
            sendMessage.setTo(clientSession.getAddress());
            clientSession.process(sendMessage);
            Log.info("UpdateSubTitleUtil,sendConopMsg,sendMsg,to:{},sendMessage:{}",new Object[]{clientSession.getAddress(),msg,sendMessage.toString()});
            // Sessions with a resource other than pc, mobile or pad still receive the message but
            // set no flag.
            if ("pc".equals(clientSession.getAddress().getResource())) {
            	pcOnline = true;
            } 
            if ("mobile".equals(clientSession.getAddress().getResource())) {
            	mobileOnline = true;
            } 
            if ("pad".equals(clientSession.getAddress().getResource())) {
            	padOnline = true;
            }
        }
        
        // 如果集群 负责把消息发送给集群中的其他服务器
        ClusterPropBeanUtil cluster = ClusterPropBeanUtil.getInstance();
        // Without clustering, delivery ends with the local sessions and devices not connected here
        // get nothing.
        if(cluster.isUseCluster()){
        	ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
			if(!pcOnline){//如果pc不在线
                JID pcJId = new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
                // A null or empty node means no remote session is recorded for that resource, so
                // nothing is stored.
                String clusterNode =  clusterRedisUtil.getUserResourceNode(pcJId);
				if(clusterNode != null && !clusterNode.isEmpty()){//兼容老版本系统 如果没查远程设备 则不发送
					Message sendMessage = msg.createCopy();
					sendMessage.setTo(pcJId);
					Log.info("UpdateSubTitleUtil,sendConopMsg,sendMsg,cluster,to:{},sendMessage:{}",new Object[]{pcJId,msg,sendMessage.toString()});
                    // The copy is not sent directly but handed to the named node through Redis.
                    clusterRedisUtil.saveToRedis(clusterNode,sendMessage);
				}
			}
			if(!mobileOnline){//如果移动端不在线
                JID mobileJId = new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
                String clusterNode =  clusterRedisUtil.getUserResourceNode(mobileJId);
				if(clusterNode != null && !clusterNode.isEmpty()){//兼容老版本系统 如果没查远程设备 则不发送
					Message sendMessage = msg.createCopy();
					sendMessage.setTo(mobileJId);
					Log.info("UpdateSubTitleUtil,sendConopMsg,sendMsg,cluster,to:{},sendMessage:{}",new Object[]{mobileJId,msg,sendMessage.toString()});
                    clusterRedisUtil.saveToRedis(clusterNode,sendMessage);
				}
			}
			// The property is read on each call and defaults to false, so pad copies are routed
			// across the cluster only when it is enabled.
			boolean padlogin = JiveGlobals.getBooleanProperty("padlogin", false);
			if(!padOnline && padlogin){//如果pad端不在线 并且是双终端登录
                JID padJID = new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pad", true);
                String clusterNode =  clusterRedisUtil.getUserResourceNode(padJID);
				if(clusterNode != null && !clusterNode.isEmpty()){//兼容老版本系统 如果没查远程设备 则不发送
					Message sendMessage = msg.createCopy();
					sendMessage.setTo(padJID);
					Log.info("UpdateSubTitleUtil,sendConopMsg,sendMsg,cluster,to:{},sendMessage:{}",new Object[]{padJID,msg,sendMessage.toString()});
                    clusterRedisUtil.saveToRedis(clusterNode,sendMessage);
				}
			}
        }
        
    }

    private static Message makeMessage(String targetid, String content, String lasttime)
    {
        Message message = new Message();
        Map<String, Object> body = new HashMap<String, Object>();
        message.setType(Message.Type.chat);
        message.setID(UUID.randomUUID().toString());
        // The outer content is always empty. The new subtitle travels as extra.opvalue, with
        // optype fixed to "uptsubtle".
        body.put("objectName", "FW:Conop");
        body.put("content", "");
        Map<String,String> extra = new HashMap<String,String>();
        extra.put("targetid",targetid);
        extra.put("optype", "uptsubtle");
        extra.put("opvalue", content);
        extra.put("lasttime", lasttime);
        body.put("extra", extra);
        // fastjson writes the nested extra map as a JSON object inside the body string.
        message.setBody(JSON.toJSONString(body));
        return message;
    }
}
