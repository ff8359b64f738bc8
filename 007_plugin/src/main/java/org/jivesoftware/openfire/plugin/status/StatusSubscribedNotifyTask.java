/*
 * Runs a loop that takes each batch of status changes from StatusNotifyQueueMgr, looks up the
 * users subscribed to each changed user, and sends them a presence whose namespaced status child
 * carries the change as JSON. Subscribers with sessions on this server get it through those
 * sessions. When a subscriber has none and clustering is on, it is stored in Redis for the cluster
 * node that holds its mobile or pc resource. Sending is throttled by CPU and network load. run
 * must start first because it sets sessionManager and routingTable, and the loop stops after
 * setShutDown(true).
 */
package org.jivesoftware.openfire.plugin.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zalmevel.util.WStringUtils;
import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.dom4j.Element;
import org.jivesoftware.openfire.RoutingTable;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.PerfmanCollector;
import org.jivesoftware.openfire.plugin.util.StatusConfig;
import org.jivesoftware.openfire.plugin.util.StatusEnum;
import org.jivesoftware.openfire.plugin.util.StatusSuscribeUtil;
import org.jivesoftware.openfire.plugin.util.StatusUtils;
import org.jivesoftware.openfire.session.ClientSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Presence;

public class StatusSubscribedNotifyTask implements Runnable {
	private static final Logger Log = LoggerFactory.getLogger(StatusSubscribedNotifyTask.class);
	private SessionManager sessionManager = null;
	/**
	 * Suffix that makeNodeFromUid appends after "|" to a subscriber uid to form its session node
	 * name.
	 */
	private String uuid = null;
	private RoutingTable routingTable = null;
	
	/**
	 * Scratch map reused by makeStatusElement; it is cleared before each put.
	 */
	private Map<String, Collection<String>> statusMap = new HashMap<String, Collection<String>>();;
	private List<String> onLineUsers = new ArrayList<String>();
	private List<String> offlineUsers = new ArrayList<String>();
	
	/**
	 * Limit on subscribers fetched per changed user; it is re-read from StatusUtils in the
	 * constructor and at the start of every batch.
	 */
	private static int maxNotifyUserNum = 500;
	/**
	 * Static count of subscribers served through local sessions, shared by all instances; it
	 * decides when the load check runs.
	 */
	private static int sendCnt = 0;
	private volatile boolean isShutDown = false;
	/**
	 * Refreshed on each loop pass, so NotifyBySession applies the current mobile and pc switches.
	 */
	private volatile boolean isMobileStatusNotifyOpen = false;
	private volatile boolean isPcStatusNotifyOpen = false;
	
	/**
	 * Keyed by uid, so a later presence from the same user replaces an earlier one.
	 */
	private Map<String, Presence> filteredPresenceList = new HashMap<String, Presence>();

	public StatusSubscribedNotifyTask() {
		this.uuid = StatusUtils.getUDID();
		maxNotifyUserNum = StatusUtils.getStatusSubscribeMaxNum();
		isShutDown = false;
		Log.info("init status subscribe notify task, max subscribe num is {}", maxNotifyUserNum);		
	}


	/**
	 * Serializes before clearing the caller's lists, because statusMap holds those same list
	 * objects. Empty or null lists add nothing, giving "[]", and "{}" is returned only if
	 * serializing throws.
	 */
	private String makeStatusElement(List<String> onLineUsers,
			List<String> offlineUsers) {
		JSONArray array = new JSONArray();  
		String content = "{}";
        if (null != onLineUsers && !onLineUsers.isEmpty()) {  
        	statusMap.clear();
            statusMap.put("onlineUsers", onLineUsers);  
            array.add(statusMap);  
        }
        if (null != offlineUsers && !offlineUsers.isEmpty()) {  
        	statusMap.clear();
            statusMap.put("offlineUsers", offlineUsers);  
            array.add(statusMap);  
        }
        
        try {
        	content = array.toString();
        	Log.debug("make status, show status content:{}", content);
        	
        	onLineUsers.clear();
            offlineUsers.clear();
		} catch (Exception e) {
			Log.warn("make status reply failed, make json str error, e:{}",
					e.getMessage());
		}
        
		
        return content;
	}
	
	/**
	 * The first pass keeps one presence per uid, the last one met in queue order, and drops
	 * presences whose uid is null or empty. The second pass rebuilds each presence's status child
	 * from the shared online and offline lists. It returns 0 in every case.
	 */
	private int filterAndFormatPresence(BlockingQueue<Presence> queue) {
		if (null == queue || queue.isEmpty()) {
			return 0;
		}
		
		for (Presence presenceItem : queue) {
			String fromNode = presenceItem.getFrom().getNode();
			String fromUid = StatusUtils.conNodeToID(fromNode);
			if (null == fromUid || fromUid.isEmpty()) {
				Log.warn("status change, from uid is empty! discard it, username:{}", fromNode);
				continue;
			}

			filteredPresenceList.put(fromUid, presenceItem);
		}
		
		for (Map.Entry<String, Presence> presenceItem : filteredPresenceList.entrySet()) {
			Presence presence = presenceItem.getValue();
			String uid = presenceItem.getKey();
			StatusEnum devStatus = StatusUtils.getStatusFromPresence(presence);
			String devSource = presenceItem.getValue().getFrom().getResource();

			StatusUtils.addDevList(uid, devStatus, devSource, onLineUsers, offlineUsers);
			String statusElementStr = makeStatusElement(onLineUsers, offlineUsers);
			// Drops a plain status child so that only the new namespaced one carries the JSON.
			presence.getElement().remove(presence.getChildElement("status", ""));
			Element statusElement = presence.addChildElement("status", "http://zalmevel.com.cn/status_notify");
			statusElement.addText(statusElementStr);
		}	
		return 0;
	}

	public boolean isShutDown() {
		return isShutDown;
	}

	public void setShutDown(boolean isShutDown) {
		this.isShutDown = isShutDown;
	}
	
	public void run() {
		// Counts empty polls. Since each poll waits the queue delay, a 1 second delay with an
		// interval of 6000 logs the liveness line roughly every 100 minutes.
		long printIndex = 0l;
		long printInterval = 6000;
		
		Log.info("StatusSubscribedNotifyTask start status notify task.");
		sessionManager = SessionManager.getInstance();
		routingTable = XMPPServer.getInstance().getRoutingTable();
		while (!isShutDown) {
			isMobileStatusNotifyOpen = StatusUtils.isMobileStatusNotifyOpen();
			isPcStatusNotifyOpen = StatusUtils.isPcStatusNotifyOpen();
			Log.debug("StatusSubscribedNotifyTask running.");
			try {
				Map<String, String> queue = StatusNotifyQueueMgr.Instance().GetStatusNotifications();
				if (queue == null  || queue.isEmpty()) {
					// Restarts the counter if it ever wraps negative.
					if (printIndex < 0) {
						printIndex = 0;
					}
					++printIndex;
					if (printIndex % printInterval == 0) {
						Log.debug("StatusSubscribedNotifyTask no status change, status notify thread is alive.");
					}
				} else {
				    filteredPresenceList.clear();
					SendTaskIntervalLocal(queue);
					// Empties the manager's shared send map, so the next GetStatusNotifications
					// finds no leftovers to warn about and drop.
					queue.clear();
					// After every non-empty batch the loop pauses 10 seconds while new changes
					// collect in the waiting map.
					Thread.sleep(10000);
				}
			} catch (Exception e) {				
				Log.error("StatusSubscribedNotifyTask notify thread exception:{}", e.getMessage());				
			}
		}
		Log.warn("StatusSubscribedNotifyTask end status send. exit...");
	}

	/**
	 * For each changed username, derives its uid, fetches up to maxNotifyUserNum subscriber uids,
	 * builds one presence and fans it out. Users without subscribers are skipped.
	 */
	private void SendTaskIntervalLocal(Map<String, String> queue) {
		maxNotifyUserNum = StatusUtils.getStatusSubscribeMaxNum();
		for (String username : queue.keySet()) {
			String status = queue.get(username);
			String uid = getUserIdByUsername(username);
			Set<String> notifyUidList = StatusSuscribeUtil.getSubscribeStatusList(uid, maxNotifyUserNum);
			
			if (notifyUidList == null || notifyUidList.isEmpty()) {
				Log.debug("no user subscribe this uid:{}, no notify status change.", uid);
				continue;
			}
			notifyUserByUid(notifyUidList, makePresence(username, status, uid));
		}
	}


	/**
	 * The sender JID is the username on this server's domain with no resource, and the ID is a
	 * random 12-character string. For uid "1001" and status "online" the status text is
	 * [{"1001":"online"}].
	 */
	private Presence makePresence(String username, String status, String userId) {
		Presence presence = new Presence();
		JID fromJID = new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
		presence.setFrom(fromJID);
		presence.setID(getRandomLowercase(12));
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		Map<String,String> map = new HashMap<String,String>();
		map.put(userId, status);
		list.add(map);
		String statusElementStr = JSON.toJSONString(list).toString();
		presence.getElement().remove(presence.getChildElement("status", ""));
		Element statusElement = presence.addChildElement("status", "http://zalmevel.com.cn/status_notify");
		statusElement.addText(statusElementStr);
		return presence;
	}
	
	/**
	 * Math.random() is below 1, so the index stays within 0 to 35, inside the 36-character
	 * alphabet.
	 */
	public static String getRandomLowercase(int length) {
		StringBuffer udid = new StringBuffer();
		String model = "0123456789abcdefghijklmnopqrstuvwxyz";
		char[] m = model.toCharArray();
		for (int j = 0; j < length; j++) {
			char c = m[(int) (Math.random() * 36)];
			udid = udid.append(c);
		}
		return udid.toString();
	}
	
	/**
	 * Takes the part before the first "|": "1001|x" gives "1001". Nodes starting with "push|" or
	 * with "|" give "-1", and a node without "|" is returned whole.
	 */
	private static String getUserIdByUsername(String node) {
		if (node.startsWith("push|")) {
			return "-1";
		}
		int i = node.indexOf("|");
		if (i > 0) {
			return node.substring(0, i);
		} else if (i == 0) {
			return "-1";
		}
		return node;
	}

	/**
	 * The same Presence object is reused for every target, with its to and ID changed before each
	 * send. It returns 0 on every path, including an early stop after too long a wait.
	 */
	private int notifyUserByUid(Set<String> notifyUidList, Presence presence) {
		int waitCnt = 0;
		for (String uid : notifyUidList) {
			
			String node = makeNodeFromUid(uid);
			Collection<ClientSession> sessions = sessionManager.getSessions(node);
			if (sessions.isEmpty()) {
				Log.debug("target no client online, no notify status, target username:{}.", node);
				JID mobileJid = new JID(node, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
				JID pcJid = new JID(node, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
				ClusterPropBeanUtil clusterPropBeanUtil=ClusterPropBeanUtil.getInstance();
				// The mobile node gets a copy first. The pc node gets a second copy only if it is
				// a different non-empty node, so one node never stores the same change twice.
				if(clusterPropBeanUtil.isUseCluster()){
					ClusterRedisUtil clusterRedisUtil=ClusterRedisUtil.getInstance();
					String mobileClusterNode = clusterRedisUtil.getUserResourceNode(mobileJid);
					String pcClusterNode = clusterRedisUtil.getUserResourceNode(pcJid);
					if(mobileClusterNode != null && !mobileClusterNode.isEmpty()){
						presence.setID(StatusUtils.GenerateUUID());
						presence.setTo(mobileJid);
						clusterRedisUtil.saveToRedis(mobileClusterNode, presence);
						if(!mobileClusterNode.equals(pcClusterNode) && pcClusterNode != null && !pcClusterNode.isEmpty()){
							presence.setID(StatusUtils.GenerateUUID());
							presence.setTo(pcJid);
							clusterRedisUtil.saveToRedis(pcClusterNode, presence);
						}
					}else if(pcClusterNode != null && !pcClusterNode.isEmpty()){
						presence.setID(StatusUtils.GenerateUUID());
						presence.setTo(pcJid);
						clusterRedisUtil.saveToRedis(pcClusterNode, presence);
					}
				}
				continue;
			}

			for (ClientSession devClient : sessions) {
				NotifyBySession(devClient, presence);
			}
			
			// Only subscribers reached through sessions here are counted, because the cluster
			// branch continues before this point. The counter restarts at 0 when it reaches -1.
			sendCnt++;
			if (-1 == sendCnt) {
				sendCnt = 0;
			}			
			
			// 每发送一批userid, 检查一次负载，如果负载超标，需要等待一段时间！
			while (!StatusConfig.getShutDown() &&(sendCnt % StatusConfig.getSendSessionCntOnce() == 0) && checkNeedWait()) {
				try {
					waitCnt++;
					// waitCnt adds up over the whole call. With a 1000 ms interval, 600 sleeps are
					// allowed, and the next one abandons the remaining subscribers of this change.
					if ((waitCnt * StatusConfig.getStatusSendIntervalMilliSecond()) <= 600000) {
						Log.debug("net load too big, status wait for {}ms, already send cnt:{}.", StatusConfig
								.getStatusSendIntervalMilliSecond(), sendCnt);
						Thread.sleep(StatusConfig.getStatusSendIntervalMilliSecond());
					} else {
						// 等待10分钟
						Log.warn("wait for 10 minute, discard all status change, already send cnt:{}.", sendCnt);
						return 0;
					}
				} catch (InterruptedException e) {
					Log.error("thread sleep interrupted");
					// An interrupt ends the waiting, and sending goes on with the next subscriber.
					break;
				}
			}
		}
		return 0;
	}
	
	private String makeNodeFromUid(String uid) {
		return uid + "|" + uuid;
	}

	/**
	 * A network sample is collected on every call, even when the overload check is switched off.
	 * It returns true if CPU load exceeds the limit or current network load is above 1.1 times the
	 * daily average: with an average of 100, anything over 110 waits.
	 */
	private boolean checkNeedWait() {
		PerfmanCollector.collectNetPerfman();
		
		if (! StatusUtils.isStatusOverloadOpen()) {
			return false;
		}
		
		double cpuload = PerfmanCollector.getCpuLoadAverage();
		if (cpuload > StatusUtils.getStatusMaxCpuLoadLimit()) {
			Log.warn("cpu load:{} too big, need wait...", cpuload);
			return true;
		}

		double netload = PerfmanCollector.getCurNetLoadAverage();
		double netLoadOneDay = PerfmanCollector.getAvgNetLoadAverage();
		if (netload > (1.1 * netLoadOneDay)) {
			Log.warn("net load:{} bigger than max net load: 1.1*{}, need wait...", netload, netLoadOneDay);
			return true;
		}

		return false;
	}

	/**
	 * Returns 1 only for a null, closed or anonymous session and 0 otherwise. It skips the changed
	 * user's own sessions, mobile or pc resources whose switch is off, and addresses not routed
	 * locally.
	 */
	private int NotifyBySession(ClientSession client, Presence presence) {

		if (null == client || client.isClosed() || client.isAnonymousUser()) {
			Log.debug("no notify client, session is invalid.");
			return 1;
		}

		JID from = presence.getFrom();
		if (null == from || from.getNode().equals(client.getAddress().getNode())) {
			// 跳过自己
			Log.debug("from jid is null or skip notify self.");
			return 0;
		}

		if(!isMobileStatusNotifyOpen && "mobile".equals(client.getAddress().getResource())) {
			Log.debug("no notify mobile status change, from:{}, to:{}, status:{}", from.getNode(), client.getAddress().getNode(),
					presence.getStatus());
			return 0;
		}
		
		if(!isPcStatusNotifyOpen && "pc".equals(client.getAddress().getResource())) {
			Log.debug("no notify pc status change, from:{}, to:{}, status:{}", from.getNode(), client.getAddress().getNode(),
					presence.getStatus());
			return 0;
		}

		if (!routingTable.isLocalRoute(client.getAddress())) {
			Log.debug("no notify remote jid:{}" , client.getAddress().toString());
			return 0;
		}

		presence.setTo(client.getAddress());

		String id = presence.getID();
		// An existing ID is kept; only an empty ID or the text "null" is replaced with a new UUID.
		if(WStringUtils.isEmpty(id)||"null".equals(id)){
			presence.setID(StatusUtils.GenerateUUID());
		}
		
		client.process(presence);
		// The send counter is incremented only after a presence has actually been handed to a
		// session.
		PerfmanCollector.incrStatusSendChangeCaculater();
		return 0;
	}
}
