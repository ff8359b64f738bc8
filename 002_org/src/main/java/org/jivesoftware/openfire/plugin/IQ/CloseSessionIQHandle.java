/*
 * Handles set IQs in the session-close namespace by sending a close message to the sender's own
 * "pc" resource and then closing that session. If no such session is found on this node and
 * clustering is on, the message is stored in Redis for the node holding that resource. Set
 * requests get a result reply; other types, and packets without a sender, get none.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import java.util.Collection;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.bean.CloseMessage;
import org.jivesoftware.openfire.session.ClientSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.component.Component;
import org.xmpp.component.ComponentManager;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class CloseSessionIQHandle extends IQHandler {
	private static final Logger Log = LoggerFactory.getLogger(CloseSessionIQHandle.class);
	private IQHandlerInfo info;
	private String SESSIONCLOSE_XMLNS = "http://zalmevel.com.cn/sessionClose";
	private ComponentManager componentManager;
	private Component component;
	
	public CloseSessionIQHandle(ComponentManager componentManager, Component component) {
		super("CloseSessionIQHandle");
		info = new IQHandlerInfo("query", this.SESSIONCLOSE_XMLNS);
		this.component = component;
		this.componentManager = componentManager;
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		
		// Without a sender there is no user to address, so the request is dropped without a reply.
		if(packet.getFrom()==null){
			Log.debug("invalid iq request, from is null, id:{}",packet.getID());
			return null;
		}
		
		IQ reply = IQ.createResultIQ(packet);
		
		if(packet.getType().equals(IQ.Type.set)) {
			// The target is the sender's "pc" resource on the server domain. The message appears
			// to come from the same node on the "confirm." subdomain with resource "mobile", and
			// it reuses the IQ's id.
			JID tJID = new JID(packet.getFrom().getNode(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"pc",true);
			JID fJID = new JID(packet.getFrom().getNode(),"confirm."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"mobile",true);
			//路由消息
			Message msg = new Message();
			msg.setFrom(fJID);
			msg.setTo(tJID);
			msg.setID(packet.getID());
			msg.setType(Message.Type.chat);
			CloseMessage cm = new CloseMessage("");
			msg.setBody(cm.toString());
			boolean hasRoute = false; 
			Log.info("msg :{}",msg.toString());
			// The raw message is delivered before close, so the "pc" session receives it before
			// being shut.
			Collection<ClientSession> sessions = this.sessionManager.getSessions(tJID.getNode());
			for (ClientSession clientSession : sessions) {
				if(tJID.getResource().equals(clientSession.getAddress().getResource())) {
					clientSession.deliverRawText(msg.toString());
					clientSession.close();
					hasRoute = true;
				}
			}
			
			//集群消息路由
			ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
			// The cluster is only tried when no local session matched. If no node is recorded for
			// the resource, nothing is sent, but the reply is still a result.
			if (!hasRoute && clusterPropBeanUtil.isUseCluster()) {
				//集群推送消息
				ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
				String clusterNode = clusterRedisUtil.getUserResourceNode(tJID);
				if(clusterNode!=null&&!clusterNode.isEmpty()) {
					clusterRedisUtil.saveToRedis(clusterNode, msg);
				}
			}
			
			return reply;
		}else {
			Log.error("packet iq type is not set ,packet : {}",packet.toString());
			return null;
		}
		
		
	}

	@Override
	public IQHandlerInfo getInfo() {
		return this.info;
	}

}
