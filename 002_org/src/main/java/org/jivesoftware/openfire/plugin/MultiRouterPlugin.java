package org.jivesoftware.openfire.plugin;

import com.zalmevel.emessage.multirouter.messagemanager.MessageStatisticsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.admin.AuthCheckFilter;
import org.jivesoftware.openfire.IQRouter;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.IQ.ChatSearchIQHandler;
import org.jivesoftware.openfire.plugin.IQ.CloseSessionIQHandle;
import org.jivesoftware.openfire.plugin.IQ.ConversationIQHandler;
import org.jivesoftware.openfire.plugin.IQ.ConversationItemIQHandler;
import org.jivesoftware.openfire.plugin.IQ.ConversationPageIQHandler;
import org.jivesoftware.openfire.plugin.IQ.DeleteConversationIQHandler;
import org.jivesoftware.openfire.plugin.IQ.DeleteHistoryMsgIQHandler;
import org.jivesoftware.openfire.plugin.IQ.DingIQHandler;
import org.jivesoftware.openfire.plugin.IQ.GetTopConversationsIQHandler;
import org.jivesoftware.openfire.plugin.IQ.GetUserOnlineIQHandler;
import org.jivesoftware.openfire.plugin.IQ.HistoryIQHandle;
import org.jivesoftware.openfire.plugin.IQ.HistoryItemIQHandler;
import org.jivesoftware.openfire.plugin.IQ.HistorySearchIQHandler;
import org.jivesoftware.openfire.plugin.IQ.MsgReadIQHandler;
import org.jivesoftware.openfire.plugin.IQ.MsgReadInfoIQHandler;
import org.jivesoftware.openfire.plugin.IQ.PushRegisterIQHandle;
import org.jivesoftware.openfire.plugin.IQ.PushSettingIQHandle;
import org.jivesoftware.openfire.plugin.IQ.PushUnregisterIQHandle;
import org.jivesoftware.openfire.plugin.IQ.RefreshBadgeForApnsIQHandler;
import org.jivesoftware.openfire.plugin.IQ.SetConversationTopIQHandler;
import org.jivesoftware.openfire.plugin.IQ.UniteMsgIQHandler;
import org.jivesoftware.openfire.plugin.IQ.UserPushSettingIQHandle;
import org.jivesoftware.openfire.plugin.TimerTaskUtil.TransMsgReadFromRedisToDB;
import org.jivesoftware.openfire.plugin.bean.HttpProxyForPush;
import org.jivesoftware.openfire.plugin.cache.ConversationRedisCacheUtil;
import org.jivesoftware.openfire.plugin.cache.HistoryMessageRedisCacheUtil;
import org.jivesoftware.openfire.plugin.util.DeleteHistoryMsgTimerTask;
import org.jivesoftware.openfire.plugin.util.DeleteOldRecentlyTimerTask;
import org.jivesoftware.openfre.plugin.msgcollect.CollectMsgPropUtil;
import org.jivesoftware.openfre.plugin.msgcollect.MsgCollectIQHandler;
import org.jivesoftware.util.PropertyEventDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.component.Component;
import org.xmpp.component.ComponentException;
import org.xmpp.component.ComponentManager;
import org.xmpp.component.ComponentManagerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Packet;

/**
 * The multirouter plugin: registers the IQ handlers, the component "confirm.<domain>" that
 * closes pc sessions, the property listener of the push proxy, and starts the scheduled work
 * (read receipts to the database, history expiry, log trim, statistics of the day before, cache
 * flushes). Its packets go out through the component manager.
 */
public class MultiRouterPlugin implements Plugin, Component {

	private static final Logger Log = LoggerFactory.getLogger(MultiRouterPlugin.class);

	private static final String SUBDOMAIN = "confirm";

	private static final long DAY = 24L * 60 * 60 * 1000;

	public static MultiRouterPlugin serverPlugin;

	/** Messages waiting for the push workers. */
	public static BlockingQueue<org.xmpp.packet.Message> pushMessage = new LinkedBlockingQueue<>();

	private ComponentManager componentManager;

	private final List<IQHandler> handlers = new ArrayList<>();

	private Timer timer;

	@Override
	public void initializePlugin(PluginManager manager, File pluginDirectory) {
		serverPlugin = this;
		componentManager = ComponentManagerFactory.getComponentManager();
		try {
			componentManager.addComponent(SUBDOMAIN, this);
		} catch (ComponentException e) {
			Log.error("multirouter, component {} not added: {}", SUBDOMAIN, e.getMessage());
		}
		handlers.add(new ChatSearchIQHandler());
		handlers.add(new CloseSessionIQHandle(componentManager, this));
		handlers.add(new ConversationIQHandler());
		handlers.add(new ConversationItemIQHandler());
		handlers.add(new ConversationPageIQHandler());
		handlers.add(new DeleteConversationIQHandler());
		handlers.add(new DeleteHistoryMsgIQHandler());
		handlers.add(new DingIQHandler());
		handlers.add(new GetTopConversationsIQHandler());
		handlers.add(new GetUserOnlineIQHandler());
		handlers.add(new HistoryIQHandle());
		handlers.add(new HistoryItemIQHandler());
		handlers.add(new HistorySearchIQHandler());
		handlers.add(new MsgReadIQHandler());
		handlers.add(new MsgReadInfoIQHandler());
		handlers.add(new PushRegisterIQHandle());
		handlers.add(new PushSettingIQHandle());
		handlers.add(new PushUnregisterIQHandle());
		handlers.add(new RefreshBadgeForApnsIQHandler());
		handlers.add(new SetConversationTopIQHandler());
		handlers.add(new UniteMsgIQHandler());
		handlers.add(new UserPushSettingIQHandle());
		handlers.add(new MsgCollectIQHandler());
		IQRouter iqRouter = XMPPServer.getInstance().getIQRouter();
		for (IQHandler handler : handlers) {
			iqRouter.addHandler(handler);
		}
		PropertyEventDispatcher.addListener(HttpProxyForPush.getInstance());
		AuthCheckFilter.addExclude("multirouter/httpservice/api/msg");
		CollectMsgPropUtil.readProperties();
		// the caches schedule their flushes to the database when first asked for
		ConversationRedisCacheUtil.getInstance();
		HistoryMessageRedisCacheUtil.getInstance();
		timer = new Timer("multirouter-timer", true);
		timer.schedule(new TransMsgReadFromRedisToDB(), 60 * 1000L, 60 * 1000L);
		timer.scheduleAtFixedRate(new MessageStatisticsUtil(), nextDayAt(0, 10), DAY);
		timer.scheduleAtFixedRate(new DeleteHistoryMsgTimerTask(), nextDayAt(2, 0), DAY);
		timer.scheduleAtFixedRate(new DeleteOldRecentlyTimerTask(), nextDayAt(3, 0), DAY);
		Log.info("multirouter started, {} IQ handlers", handlers.size());
	}

	@Override
	public void destroyPlugin() {
		timer.cancel();
		ConversationRedisCacheUtil.stop();
		if (HistoryMessageRedisCacheUtil.getInstance() != null) {
			HistoryMessageRedisCacheUtil.stop();
		}
		PropertyEventDispatcher.removeListener(HttpProxyForPush.getInstance());
		IQRouter iqRouter = XMPPServer.getInstance().getIQRouter();
		for (IQHandler handler : handlers) {
			iqRouter.removeHandler(handler);
		}
		handlers.clear();
		try {
			componentManager.removeComponent(SUBDOMAIN);
		} catch (ComponentException e) {
			Log.error("multirouter, component {} not removed: {}", SUBDOMAIN, e.getMessage());
		}
		serverPlugin = null;
	}

	/** Sends a packet from the server, routed to its addressee. */
	public void sendPacket(Packet packet) {
		try {
			componentManager.sendPacket(this, packet);
		} catch (ComponentException e) {
			Log.error("sendPacket error:{}, packet:{}", e.getMessage(), packet);
		}
	}

	/** The next day's time hh:mm. */
	private static java.util.Date nextDayAt(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	@Override
	public String getName() {
		return "multirouter";
	}

	@Override
	public String getDescription() {
		return "multirouter: confirms and closes client sessions";
	}

	@Override
	public void processPacket(Packet packet) {
		Log.debug("confirm component got:{}", packet);
	}

	@Override
	public void initialize(JID jid, ComponentManager componentManager) {
	}

	@Override
	public void start() {
	}

	@Override
	public void shutdown() {
	}
}
