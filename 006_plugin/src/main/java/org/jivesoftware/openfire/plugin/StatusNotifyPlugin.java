/*
 * Tracks whether each user is online on mobile, on PC, on both, away or offline, and pushes that
 * combined status for the user's node to the status notify queue. The presence-available,
 * presence-changed and session-destroyed callbacks each rebuild the status from scratch. Mobile
 * presence comes from a timestamp key in Redis, the local routing table or the cluster's
 * user-resource record; PC presence comes from the last two only; the PC away flag comes from a
 * presence status string. initializePlugin must run first, because it creates the queue manager,
 * starts the subscribe notify task, and registers three IQ handlers and the event listeners.
 * destroyPlugin removes the listeners and handlers and raises the shutdown flags.
 */
package org.jivesoftware.openfire.plugin;

import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.ThreadPoolFactory;
import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;
import com.zalmevel.util.msgpush.InterfacePropUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jivesoftware.admin.AuthCheckFilter;
import org.jivesoftware.openfire.IQRouter;
import org.jivesoftware.openfire.RoutingTable;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.event.SessionEventDispatcher;
import org.jivesoftware.openfire.event.SessionEventListener;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.IQ.AllUserStatusIQHandler;
import org.jivesoftware.openfire.plugin.IQ.StatusIQHandler;
import org.jivesoftware.openfire.plugin.IQ.StatusWithOutSubIQHandler;
import org.jivesoftware.openfire.plugin.status.StatusNotifyQueueMgr;
import org.jivesoftware.openfire.plugin.status.StatusSubscribedNotifyTask;
import org.jivesoftware.openfire.plugin.util.OnlineSatusEnum;
import org.jivesoftware.openfire.plugin.util.StatusConfig;
import org.jivesoftware.openfire.plugin.util.StatusProp;
import org.jivesoftware.openfire.plugin.util.StatusUtils;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.session.Session;
import org.jivesoftware.openfire.user.PresenceEventDispatcher;
import org.jivesoftware.openfire.user.PresenceEventListener;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.PropertyEventDispatcher;
import org.jivesoftware.util.PropertyEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Presence;

/**
 * Openfire plugin that listens to presence and session changes and
 * pushes each user's combined mobile/pc online status to the status queue.
 */

public class StatusNotifyPlugin implements Plugin, PresenceEventListener, PropertyEventListener, SessionEventListener {
    private static final Logger Log = LoggerFactory.getLogger(StatusNotifyPlugin.class);
	private static final String TAG = "status ";
    /**
     * Queue manager singleton that receives every computed status. It is assigned in
     * initializePlugin, so all three push paths depend on init having run.
     */
    private StatusNotifyQueueMgr redisRequestQueueMgr = null;
	/**
	 * Holds each IQ handler registered in initializePlugin, so removeHandler can unregister
	 * exactly those.
	 */
	private List<IQHandler> pluginRegisteredIqList = null;
	/**
	 * Background task started on the shared fixed pool at init. destroyPlugin only signals it
	 * through setShutDown and does not wait for it to finish.
	 */
	private StatusSubscribedNotifyTask statusSubscribedNotifyTask = null;

	/**
	 * Static flag loaded from StatusProp.isPcFirst() during initializePlugin; being static, it is
	 * shared by every instance of this class.
	 */
	public static boolean pcFirst = false;
	/*
     * presence available
     */
	public void availableSession(ClientSession session, Presence presence) {
			// Null and anonymous sessions never produce a status push.
			if(session == null || session.isAnonymousUser()) {
				Log.debug("status session invalid");
				return;
			}

			// Both switches must be on. StatusUtils.setStatusOpen(true) is called in
			// initializePlugin only when a Redis pool is available.
			if(!StatusUtils.isStatusOpen() || !StatusUtils.isStatusNotifyOpen()) {
				Log.debug("system closed the status notify interface.");
				return;
			}

		String resource = presence.getFrom().getResource();
		// Mobile and pad resources both write their timestamp under the "mobile" resource key of
		// the user's server JID; isDevOnline later reads the same key for the "mobile" resource, so
		// a pad login counts as mobile online.
		if("mobile".equals(resource) || "pad".equals(resource)){
			//移动端：将时间戳记录到redis中
			JID jid = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
			// The boolean result is ignored, so a Redis failure is only logged. The status
			// computed below still counts mobile as online because the sending resource itself is
			// mobile or pad.
			saveMobileOnlineToRedis(jid);
		}

		// The device that sent this presence is known to be online without a lookup, so only the
		// other device class needs checking. For example, a presence from "pc" sets pcOnline to
		// true and then asks isDevOnline only about the mobile JID.
		boolean mobileOnline = false;
		boolean mobileNeedCheck = true;

		boolean pcOnline = false;
		boolean pcNeedCheck = true;


		// Any resource other than mobile, pad or pc leaves both NeedCheck flags true, so both
		// device classes are looked up.
		if("mobile".equals(resource) || "pad".equals(resource)){
			mobileOnline = true;
			mobileNeedCheck = false;
		}else if("pc".equals(resource)){
			pcOnline = true;
			pcNeedCheck = false;
		}

		if(mobileNeedCheck){
			JID mobileJID = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
			mobileOnline = isDevOnline(mobileJID);
		}
		if(pcNeedCheck){
			JID pcJID = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
			pcOnline = isDevOnline(pcJID);

		}

		Log.debug("user status changed to:online, jid:{}, session presence:{}", presence.getFrom().toString(), session.getPresence().toString());
		boolean pcAway = false;
			if(pcOnline){
				//判断PC是否离开
				JID pcjid = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
				// isPcAway reads the status of the PC session found in the routing table, not the
				// status of the incoming presence.
				pcAway = isPcAway(pcjid);
			}

			// Same table in all three handlers. Both online gives ALLDEV_ONLINE, or MOBILE_ONLINE
			// if the PC is away; mobile only gives MOBILE_ONLINE; PC only gives PC_ONLINE, or AWAY
			// if away; neither gives OFFLINE. AWAY is therefore pushed only when no mobile device
			// is online.
			if(mobileOnline && pcOnline){
				if(pcAway)
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.MOBILE_ONLINE.getDesc());
				else
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.ALLDEV_ONLINE.getDesc());
				}else if(mobileOnline && !pcOnline){
				redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.MOBILE_ONLINE.getDesc());
				}else if(!mobileOnline && pcOnline){
				if(pcAway)
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.AWAY.getDesc());
				else
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.PC_ONLINE.getDesc());
				}else if(!mobileOnline && !pcOnline){
				redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.OFFLINE.getDesc());
			}
	}

	// not used now
	public void unavailableSession(ClientSession session, Presence presence) {
			return;
	}



	/**
	 * Records a mobile login as a string timestamp under "mobile_presence_" plus the full JID, and
	 * adds that key to the "msg:mobile:onlinequeue" sorted set scored by the current time in
	 * milliseconds. Both calls pass 172800 as their expiry argument. Returns false when there is
	 * no Redis pool or when either call throws, and true otherwise.
	 */
	private boolean saveMobileOnlineToRedis(JID jid){
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		if (redisPoolMgr == null)
			return false;
		try {
			long time = System.currentTimeMillis();
			String key = "mobile_presence_"+jid.toString();
			redisPoolMgr.set(key, String.valueOf(time), 172800);

			// currentTimeMillis is read a second time here, so the score can differ by a few
			// milliseconds from the stored value.
			redisPoolMgr.zadd("msg:mobile:onlinequeue", System.currentTimeMillis(), key, 172800);


		}catch (Exception e){
			Log.error("save Mobile Presence error.jid:{},error:{}", jid, e.getMessage());
			return false;
		}


		return true;
	}

	/**
	 * For a mobile JID, returns true if either the mobile device or the PC is online. For a pc
	 * JID, checks only the mobile side.
	 */
	private boolean isOppositeDevOnline(JID jid){
		JID oppositeJid = null;
		if(jid.getResource().equals("mobile")){
			//判断jid移动端是否在线,不在线,返回PC端是否在线
			if(isDevOnline(jid))
				return true;
			oppositeJid = new JID(jid.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
			return isDevOnline(oppositeJid);
		}else if(jid.getResource().equals("pc")){
			oppositeJid = new JID(jid.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
		}

		return isDevOnline(oppositeJid);
	}


	/**
	 * Decides whether one device class of a user is online. For "mobile", a non-empty Redis
	 * timestamp key is enough, while other resources skip Redis. Without that key, a local session
	 * that is non-null, non-anonymous and not closed counts as online. Failing that, in cluster
	 * mode, any non-empty node name that ClusterRedisUtil records for the JID counts.
	 */
	private boolean isDevOnline(JID jid){
		String resource = jid.getResource();
		if("mobile".equals(resource)){
			RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
			// With no Redis pool, a mobile lookup returns false at once, without consulting the
			// routing table or the cluster.
			if (redisPoolMgr == null)
				return false;
			try {
				String key = "mobile_presence_"+jid.toString();
				String value = redisPoolMgr.get(key);

				if(value == null || value.isEmpty()){
					//查看集群里是否有连接
					RoutingTable routingTable = XMPPServer.getInstance().getRoutingTable();
					ClientSession client = routingTable.getClientRoute(jid);
					if (client != null && !client.isAnonymousUser() && !client.isClosed())
						return true;
					else{
						//再判定是否是多节点的集群模式
						ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
						if(!clusterPropBeanUtil.isUseCluster())
							return false;
						ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
						String clusterNode = clusterRedisUtil.getUserResourceNode(jid);
						if(clusterNode == null || clusterNode.isEmpty())
							return false;
						else
							return true;
					}
				}
				return true;
			}catch (Exception e){
				Log.error("get Mobile Presence error.jid:{},e:{}", jid, e.getMessage());
				return false;
			}
		}else{
			//查看集群里是否有连接
			RoutingTable routingTable = XMPPServer.getInstance().getRoutingTable();
			ClientSession client = routingTable.getClientRoute(jid);
			if (client != null && !client.isAnonymousUser() && !client.isClosed())
				return true;
			else{
				//再判定是否是多节点的集群模式
				ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
				if(!clusterPropBeanUtil.isUseCluster())
					return false;
				ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
				String clusterNode = clusterRedisUtil.getUserResourceNode(jid);
				if(clusterNode == null || clusterNode.isEmpty())
					return false;
				else
					return true;
			}
		}

	}

    /*
     * presence changed
     */
	public void presenceChanged(ClientSession session, Presence presence) {
			// Same guards as availableSession: skip null or anonymous sessions, and skip when
			// either status switch is off.
			if(session == null || session.isAnonymousUser()) {
				Log.debug("status session invalid");
				return;
			}

			if(!StatusUtils.isStatusOpen() || !StatusUtils.isStatusNotifyOpen()) {
				Log.debug("system closed the status notify interface.");
				return;
			}
		String resource = presence.getFrom().getResource();

		boolean mobileOnline = false;
		boolean pcOnline = false;

		boolean mobileStatusHasCheck = false;

		// An unavailable presence from mobile or pad stops here with no push while isDevOnline
		// still reports mobile online, for example while the Redis timestamp key written at login
		// still exists or another mobile session is routed.
		if(Presence.Type.unavailable.equals(presence.getType()) && ("mobile".equals(resource)  || "pad".equals(resource))){
			JID jid = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
			if(isDevOnline(jid)){
				mobileOnline = true;
				mobileStatusHasCheck = true;
				return;
			}
		}

		// Unlike availableSession, both device classes are always looked up here, including the
		// resource that sent the presence.
		JID pcjID = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
		pcOnline = isDevOnline(pcjID);

		//上面的pcOnline已经知道了,这里不需要分resource
		if(!mobileStatusHasCheck){
			JID jid = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
			mobileOnline = isDevOnline(jid);
		}

			boolean pcAway = false;
			// Away is taken only from this presence's own status text, compared case-sensitively
			// with "away", and only when the sender is the pc resource. A change from a mobile
			// device leaves pcAway false even if the PC session is away.
			if(pcOnline){
				if("pc".equals(presence.getFrom().getResource())){
					//pc端时,判定是否离开状态
					String status = presence.getStatus();
					if("away".equals(status))
						pcAway = true;
				}

			}

			// Same status table as in availableSession.
			if(mobileOnline && pcOnline){
				if(pcAway)
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.MOBILE_ONLINE.getDesc());
				else
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.ALLDEV_ONLINE.getDesc());
			}else if(mobileOnline && !pcOnline){
				redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.MOBILE_ONLINE.getDesc());
			}else if(!mobileOnline && pcOnline){
				if(pcAway)
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.AWAY.getDesc());
				else
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.PC_ONLINE.getDesc());
			}else if(!mobileOnline && !pcOnline){
				redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.OFFLINE.getDesc());
			}
	}

	public void subscribedToPresence(JID subscriberJID, JID authorizerJID) {
		return;
	}

	public void unsubscribedToPresence(JID unsubscriberJID, JID recipientJID)
	{
		return;
	}

    /*
     * openfire plugin initiated
     * @see org.jivesoftware.openfire.container.Plugin#initializePlugin(org.jivesoftware.openfire.container.PluginManager, java.io.File)
     */
	public void initializePlugin(PluginManager manager, File pluginDirectory)
	{
		Log.info("--status--initializePlugin--starting...");

		// Each setting prefers the stored system property and falls back to the current
		// StatusConfig value. It is then written back, so StatusConfig holds the effective value
		// for the queue manager created next.
		int threadNum = JiveGlobals.getIntProperty(StatusConfig.STATUS_THREAD_NUM_TAG, StatusConfig.getRedisHandleThreadNum());
		int delay = JiveGlobals.getIntProperty(StatusConfig.STATUS_DELAY_TAG, StatusConfig.getStatusDelaySecond());
		long speedLimit = JiveGlobals.getLongProperty(StatusConfig.STATUS_SPEED_LIMIT_TAG, StatusConfig.getOutSpeedLimit());
		int redisRequestQueueCap = JiveGlobals.getIntProperty(StatusConfig.STATUS_QUEUE_CAPACITY_TAG, StatusConfig.getRedisRequestQueueCap());

		StatusConfig.setRedisHandleThreadNum(threadNum);
		StatusConfig.setStatusDelaySecond(delay);
		StatusConfig.setOutSpeedLimit(speedLimit);
		StatusConfig.setRedisRequestQueueCap(redisRequestQueueCap);

		//init redis request queue;
		StatusNotifyQueueMgr.Instance();

		// The subscribe notify task below runs on this shared fixed pool from ThreadPoolFactory.
		ExecutorService redisThreadPool = ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool();

		//获取redisPool失败，则直接使用队列方式
		if(RedisPoolMgr.getInstance() != null) {
			StatusConfig.setUseRedisCache(true);

			StatusUtils.setStatusOpen(true);

		}else {
			Log.warn("status redis cache no open, or open redis failed. use local queue for status notification.");
			StatusConfig.setUseRedisCache(false);
		}

		// Instance() returns the manager already created two steps above, now kept for the push
		// calls.
		redisRequestQueueMgr = StatusNotifyQueueMgr.Instance();

		pluginRegisteredIqList = new ArrayList<IQHandler>();
		statusSubscribedNotifyTask = new StatusSubscribedNotifyTask();
		redisThreadPool.execute(statusSubscribedNotifyTask);

        IQRouter iqRouter = XMPPServer.getInstance().getIQRouter();

        // Only StatusIQHandler is given the plugin name that the manager reports for this plugin.
        IQHandler siqh = new StatusIQHandler(manager.getName(this));
        iqRouter.addHandler(siqh);

        StatusWithOutSubIQHandler status = new StatusWithOutSubIQHandler();
        iqRouter.addHandler(status);

		//get batch status of all users
		AllUserStatusIQHandler statusall = new AllUserStatusIQHandler();
		iqRouter.addHandler(statusall);

        // Recording all three handlers lets removeHandler unregister them when the plugin is
        // destroyed.
        pluginRegisteredIqList.add(siqh);
        pluginRegisteredIqList.add(status);
		pluginRegisteredIqList.add(statusall);

        // presence listener
        PresenceEventDispatcher.addListener(this);

        // system properties listener
        PropertyEventDispatcher.addListener(this);

        // use for user online, offline
        SessionEventDispatcher.addListener(this);

        // Clears the flag that destroyPlugin sets, so a plugin that is loaded again starts out as
        // not shut down.
        StatusConfig.setShutDown(false);

        //exclude auth check for given url
		AuthCheckFilter.addExclude("status/httpservice/api/status");

		// Read once at init, so a later change to the underlying property is not picked up until
		// the next initializePlugin.
		pcFirst = StatusProp.isPcFirst();
		InterfacePropUtil.getUserList();
		Log.info("status start status notify plugin. redis worker thread num:{}, subscribe on channel:{}, delay:{}, speed limit:{}, redis queue cap:{}",
				threadNum, StatusConfig.getStatusChangeChannel(), delay, speedLimit, redisRequestQueueCap);
	}

    /*
     * openfire destroy plugin
     * @see org.jivesoftware.openfire.container.Plugin#destroyPlugin()
     */
	public void destroyPlugin()
	{
		Log.info("status destroy status plugin, shut down redis worker thread.");
		// The global shutdown flag is raised before the task and listeners are stopped.
		StatusConfig.setShutDown(true);
		// The task is null when initializePlugin never ran, so this guard avoids a
		// NullPointerException.
		if(statusSubscribedNotifyTask != null) {
			Log.info("shutdown status subscribe notify thread ...");
			statusSubscribedNotifyTask.setShutDown(true);
		}

		PresenceEventDispatcher.removeListener(this);
		PropertyEventDispatcher.removeListener(this);
		SessionEventDispatcher.removeListener(this);

		// Handlers are removed last, after the listeners have stopped delivering status events.
		removeHandler();
	}



	private void removeHandler()
	{
		// Only handlers recorded in pluginRegisteredIqList are removed. Clearing the list
		// afterwards makes a second call a no-op.
		IQRouter iqRouter = XMPPServer.getInstance().getIQRouter();

		if(pluginRegisteredIqList != null && !pluginRegisteredIqList.isEmpty()) {
			for(IQHandler handler : pluginRegisteredIqList) {
				iqRouter.removeHandler(handler);
			}

			pluginRegisteredIqList.clear();
		}
	}

	/*
	 * listen property set
	 */
	public void propertySet(String property, Map<String, Object> params) {
		// Only the delay and speed-limit properties are acted on here. Thread count and queue
		// capacity are read only by initializePlugin, so changes to them wait for the next init.
		if(property == null || params ==null || property.isEmpty() || params.isEmpty() )
			return;

		if(StatusConfig.STATUS_DELAY_TAG.equals(property)) {
			// The new value is read from params under "value" and parsed, and a non-numeric string
			// makes parseInt throw NumberFormatException. Zero is raised to 1, so "0" becomes a
			// delay of 1, while negative values pass through unchanged.
			int delay = Integer.parseInt((String)params.get("value"));
			if(delay == 0){
				delay = 1;
				Log.warn("can not set delay to 0, force set it to 1");
			}
			StatusConfig.setStatusDelaySecond(delay);
			Log.info("status plugin, property set, key:{}, params:{}", property, params.toString());
		}

		if(StatusConfig.STATUS_SPEED_LIMIT_TAG.equals(property)) {
			// Unlike the delay, the speed limit is stored with no lower bound, so 0 or a negative
			// value is kept as given.
			long speedLimit = Long.parseLong((String)params.get("value"));
			StatusConfig.setOutSpeedLimit(speedLimit);
			Log.info("status plugin, property set, key:{}, params:{}", property, params.toString());
		}
	}

	public void propertyDeleted(String property, Map<String, Object> params) {
		//not used now
	}

	public void xmlPropertySet(String property, Map<String, Object> params) {
		//not used now
	}


	public void xmlPropertyDeleted(String property, Map<String, Object> params) {
		//not used now
	}


	public void sessionCreated(Session session) {
		//not used now
	}

	/**
	 * Handles a disconnect much as presenceChanged handles an unavailable presence, but first
	 * removes the user's session record from cluster Redis.
	 */
	public void sessionDestroyed(Session session) {
		//should return if session no init
		if(!(session instanceof ClientSession))
			return;

		ClientSession clientSession = (ClientSession) session;

		//anonymous user
		if(clientSession.isAnonymousUser()){
			Log.debug("status session invalid");
			return;
		}

			Log.debug("status, session destroyed, presence:{}, jid:{}, session:{}", clientSession.getPresence().toXML(), clientSession.getAddress().toString(), clientSession.toString());

		JID jid = clientSession.getAddress();
		if(clientSession.getPresence()==null || clientSession.getPresence().getFrom()==null){
			Log.debug("session destroy, presence is invalid, jid:{}",jid.toString());
			return;
		}
		ClusterPropBeanUtil clusterBeanPropUtil = ClusterPropBeanUtil.getInstance();
		// The cluster record is deleted before the status switches are checked, so the cleanup
		// runs even while notifications are turned off.
		if(clusterBeanPropUtil.isUseCluster()){
			ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
			clusterRedisUtil.delUserSessionFromRedis(jid, clusterBeanPropUtil.getClusterName());
		}


			if(!StatusUtils.isStatusOpen() || !StatusUtils.isStatusNotifyOpen()) {
				Log.debug("system closed the status notify interface.");
				return;
			}

			// The session's own Presence object is changed in place: its type becomes unavailable,
			// its status "offline", and its sender the session address. The resource read below is
			// therefore the resource of the disconnected session.
			Presence presence = clientSession.getPresence();
			presence.setType(Presence.Type.unavailable);
			presence.setStatus("offline");
			presence.setFrom(jid);

			String resource = presence.getFrom().getResource();

			boolean mobileOnline = false;
			boolean pcOnline = false;
			boolean mobileStatusHasCheck = false;
			// Same early return as presenceChanged: a mobile or pad disconnect pushes nothing
			// while mobile still counts as online.
			if("mobile".equals(resource)  || "pad".equals(resource)){
				JID jidServer = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
				if(isDevOnline(jidServer)){
					mobileOnline =true;
					mobileStatusHasCheck = true;
					return;
				}
			}
			JID pcJID = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
			pcOnline = isDevOnline(pcJID);
			//上面的pcOnline已经知道了,这里不需要分resource
			if(!mobileStatusHasCheck){
				JID mobileJID = new JID(presence.getFrom().getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "mobile", true);
				mobileOnline = isDevOnline(mobileJID);
			}

			boolean pcAway = false;

			// Here away is read from the PC session in the routing table, as in availableSession,
			// not from the presence just rewritten.
			if(pcOnline){
				//判断PC端是否离开
				pcAway = isPcAway(pcJID);
			}

			// Same status table as the other two handlers.
			if(mobileOnline && pcOnline){
				if(pcAway)
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.MOBILE_ONLINE.getDesc());
				else
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.ALLDEV_ONLINE.getDesc());
			}else if(mobileOnline && !pcOnline){
				redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.MOBILE_ONLINE.getDesc());
			}else if(!mobileOnline && pcOnline){
				if(pcAway)
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.AWAY.getDesc());
				else
					redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.PC_ONLINE.getDesc());
			}else if(!mobileOnline && !pcOnline){
				redisRequestQueueMgr.Push(presence.getFrom().getNode(), OnlineSatusEnum.OFFLINE.getDesc());
			}

	}

	/**
	 * 判断jid的PC端连接是否处于离开状态
	 */
	private boolean isPcAway(JID jid){
		//判断jid是否还有PC端连接
		RoutingTable routingTable = XMPPServer.getInstance().getRoutingTable();
		// The routing table lookup uses the full pc JID, so only a session bound to exactly that
		// resource is examined.
		ClientSession client = routingTable.getClientRoute(jid);
		if(client != null && !client.isAnonymousUser() && !client.isClosed()){
			String status = client.getPresence().getStatus();
			// Compared ignoring case against the AWAY description, whereas presenceChanged
			// compares the raw status against the literal "away" with case.
			if(OnlineSatusEnum.AWAY.getDesc().equalsIgnoreCase(status))
				return true;
		}

		return false;
	}


	public void anonymousSessionCreated(Session session) {
		//not used now
	}


	public void anonymousSessionDestroyed(Session session) {
		//not used now
	}


	public void resourceBound(Session session){
		//not used now
	}

}
