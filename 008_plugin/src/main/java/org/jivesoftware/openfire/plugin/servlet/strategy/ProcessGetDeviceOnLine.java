/*
 * Reports which devices each requested user has online. For every id, "pc" and "mobile" start at
 * "-1" for offline, and each local session adds an entry keyed by its resource, valued by the
 * cached device name or else the resource itself. When clustering is on, a pc or mobile resource
 * missing locally is checked in the cluster's Redis resource-to-node record, and a found node
 * fills in the device name. Each user's map is stored under the user id, and the full result is
 * logged with the request IP.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.cache.DeviceResourcesCacheUtil;
import org.jivesoftware.openfire.plugin.util.WeaverStringUtil;
import org.jivesoftware.openfire.session.ClientSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * 检测用户手机端和pc端是否在线
 */
public class ProcessGetDeviceOnLine implements ServletStrategy {

	private final static Logger Log = LoggerFactory.getLogger(ProcessGetDeviceOnLine.class);

	@Override
	public Map process(Map result, HttpServletRequest request, String requestIp,
					   ExecutorService fixedThreadPool) {

		String userIds = request.getParameter("userIds");

		SessionManager sessionManager = XMPPServer.getInstance().getSessionManager();
		List<String> userIdsList = WeaverStringUtil.getList(userIds);
		Map<String, String> tempResult;
		for (String userId : userIdsList) {
			// Sessions are looked up by the plain user id, which covers every resource the user
			// holds on this node.
			Collection<ClientSession> sessions = sessionManager.getSessions(userId);
			tempResult = new HashMap<String, String>();
			tempResult.put("pc", "-1"); //-1标识离线
			tempResult.put("mobile", "-1");
			boolean pcOnline = false;
			boolean mobileOnline = false;
			for (ClientSession clientSession : sessions) {
				// Only the exact resources "pc" and "mobile" set the flags. Other resources still
				// get their own entries but never trigger the cluster lookups below.
				if ("pc".equals(clientSession.getAddress().getResource())) {
					pcOnline = true;
				} else if ("mobile".equals(clientSession.getAddress().getResource())) {
					mobileOnline = true;
				}
				String device = DeviceResourcesCacheUtil.getInstance().get(clientSession.getAddress().toString());
				if(device==null || device.isEmpty()){
					device = clientSession.getAddress().getResource();
				}
				// A local "pc" or "mobile" session overwrites the "-1" default with its device
				// name.
				tempResult.put(clientSession.getAddress().getResource(), device);
			}
			ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
			ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
			//检查集群模式下pc端是否在线
			if(!pcOnline &&clusterPropBeanUtil.isUseCluster()){
				JID pcJID = new JID(userId,XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"pc",true);
				String pcClusterNode  =  clusterRedisUtil.getUserResourceNode(pcJID);
				if(pcClusterNode!=null && !pcClusterNode.isEmpty()){
					String device = DeviceResourcesCacheUtil.getInstance().get(pcJID.toString());
					if(device==null || device.isEmpty()){
						// A pc resource found on another node with no cached device name is
						// reported simply as "pc".
						device = "pc";
					}
					tempResult.put("pc", device);
				}
			}
			//检查集群模式下移动端是否在线
			if(!mobileOnline && clusterPropBeanUtil.isUseCluster()){
				JID mobileJID = new JID(userId,XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"mobile",true);
				String mobileClusterNode  =  clusterRedisUtil.getUserResourceNode(mobileJID);
				if(mobileClusterNode!=null && !mobileClusterNode.isEmpty()){
					tempResult.put("mobile", DeviceResourcesCacheUtil.getInstance().get(mobileJID.toString()));
				}
			}
			// A fresh map is built for each user, so a repeated id overwrites its earlier entry in
			// result.
			result.put(userId, tempResult);
		}
		Log.info("getDeviceOnLine result:{},requestIp:{}",result.toString(),requestIp);
		return result;
	}



}
