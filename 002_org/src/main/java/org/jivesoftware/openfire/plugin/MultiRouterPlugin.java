/*
 * Hooks the plugin into Openfire on load and unhooks it on unload, then watches chat traffic as a
 * packet interceptor, an offline-message listener and a presence listener. initializePlugin
 * registers the component, the IQ handlers, the listeners and the timer tasks, and destroyPlugin
 * undoes these in roughly reverse order. interceptPacket turns each qualifying message into a
 * history record and conversation update (recordMessage) plus device copies. messageStored hands
 * stored messages to the push side, and floodOfflineMessages delivers stored messages when a
 * session comes up. The static serverPlugin and pushMessage are reachable from anywhere in the
 * server.
 */
package org.jivesoftware.openfire.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.chatgpt.util.ChatGptMsgSendThread;
import com.zalmevel.chatgpt.util.ChatGptUtil;
import com.zalmevel.emessage.multirouter.messagemanager.MessageStatisticsUtil;
import com.zalmevel.multirouter.messagesync.ProcessMessageStore;
import com.zalmevel.multirouter.messagesync.ProcessSyncMessageReciver;
import com.zalmevel.multirouter.messagesync.ProcessSyncMessageSender;
import com.zalmevel.util.TimerTaskUtil;
import com.zalmevel.util.WeiSouPropertiesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.admin.AuthCheckFilter;
import org.jivesoftware.openfire.IQRouter;
import org.jivesoftware.openfire.OfflineMessage;
import org.jivesoftware.openfire.OfflineMessageListener;
import org.jivesoftware.openfire.OfflineMessageStore;
import org.jivesoftware.openfire.OfflineMessageStrategy;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketInterceptor;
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
import org.jivesoftware.openfire.plugin.TimerTaskUtil.PushMessageThreadInitTimerTask;
import org.jivesoftware.openfire.plugin.TimerTaskUtil.TransMsgReadFromRedisToDB;
import org.jivesoftware.openfire.plugin.TimerTaskUtil.WeiSouInitRmiCheckTimerTask;
import org.jivesoftware.openfire.plugin.bean.HttpProxyForPush;
import org.jivesoftware.openfire.plugin.cache.ConversationRedisCacheUtil;
import org.jivesoftware.openfire.plugin.cache.HistoryMessageRedisCacheUtil;
import org.jivesoftware.openfire.plugin.util.DeleteHistoryMsgTimerTask;
import org.jivesoftware.openfire.plugin.util.ConverIDUtil;
import org.jivesoftware.openfire.plugin.util.DeleteOldRecentlyTimerTask;
import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.jivesoftware.openfire.plugin.util.MessageUtil;
import org.jivesoftware.openfire.plugin.util.PropertyEventListenerForMessagePush;
import org.jivesoftware.openfire.plugin.util.PushUtil;
import org.jivesoftware.openfire.plugin.util.WithdrawDelMsgThread;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.session.Session;
import org.jivesoftware.openfire.user.PresenceEventDispatcher;
import org.jivesoftware.openfire.user.PresenceEventListener;
import org.jivesoftware.openfire.user.UserManager;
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
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

/**
 * The multirouter plugin: registers the IQ handlers, the component "confirm.<domain>" that
 * closes pc sessions, the property listeners of the push proxy and of pushing, and starts the
 * scheduled work (read receipts to the database, history expiry, log trim, statistics of the day
 * before, cache flushes; with WeiSou on, the search client's connection) and the push workers. Its
 * packets go out through the component manager.
 * <p>
 * It follows the chat messages through the server: a message a local user sends is kept in the
 * history and in the conversations of those who see it, copied to the sender's other devices, and
 * may withdraw an earlier message or ask a ChatGPT user; a message to a user that the server
 * delivers to one device of the user is copied to the user's other devices; a message kept for an offline user is pushed; the messages
 * kept offline are packed when they are handed to a session that becomes available.
 */
public class MultiRouterPlugin implements Plugin, Component, PacketInterceptor, OfflineMessageListener {

	private static final Logger Log = LoggerFactory.getLogger(MultiRouterPlugin.class);

	private static final String SUBDOMAIN = "confirm";

	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000, the period of the three daily tasks.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The resources of a user's devices, and "sys", the server sending in the user's name. */
	private static final Set<String> SENDER_RESOURCES = new HashSet<>(Arrays.asList("mobile", "pc", "pad", "sys"));

	/**
	 * Set in initializePlugin and cleared in destroyPlugin, so it is null whenever the plugin is
	 * not loaded.
	 */
	public static MultiRouterPlugin serverPlugin;

	/** Messages waiting for the push workers. */
	public static BlockingQueue<org.xmpp.packet.Message> pushMessage = new LinkedBlockingQueue<>();

	/**
	 * Used both to register this object as the component and, in sendPacket, to send packets as
	 * it.
	 */
	private ComponentManager componentManager;

	/**
	 * The same handler instances are kept so destroyPlugin removes exactly what was added.
	 */
	private final List<IQHandler> handlers = new ArrayList<>();

	/**
	 * A daemon timer, so it does not keep the JVM alive; cancelling it in destroyPlugin stops
	 * every task scheduled on it.
	 */
	private Timer timer;

	/**
	 * A single instance, so the removeListener in destroyPlugin matches the one that was added.
	 */
	private final PropertyEventListenerForMessagePush pushListener = new PropertyEventListenerForMessagePush();

	/**
	 * Only a session becoming available matters here; the other presence events are ignored.
	 */
	private final PresenceEventListener offlineMessageFlood = new PresenceEventListener() {
		@Override
		public void availableSession(ClientSession session, Presence presence) {
			floodOfflineMessages(session);
		}

		@Override
		public void unavailableSession(ClientSession session, Presence presence) {
		}

		@Override
		public void presenceChanged(ClientSession session, Presence presence) {
		}

		@Override
		public void subscribedToPresence(JID subscriberJID, JID authorizerJID) {
		}

		@Override
		public void unsubscribedToPresence(JID unsubscriberJID, JID recipientJID) {
		}
	};

	@Override
	public void initializePlugin(PluginManager manager, File pluginDirectory) {
		serverPlugin = this;
		componentManager = ComponentManagerFactory.getComponentManager();
		try {
			// A failure is only logged, so the plugin goes on starting without the component.
			componentManager.addComponent(SUBDOMAIN, this);
		} catch (ComponentException e) {
			Log.error("multirouter, component {} not added: {}", SUBDOMAIN, e.getMessage());
		}
		// Every handler goes into the list before being registered, so the list mirrors what this
		// plugin put into the IQ router.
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
		PropertyEventDispatcher.addListener(pushListener);
		// From here on every packet passes through interceptPacket, and every message stored
		// offline reaches messageStored.
		InterceptorManager.getInstance().addInterceptor(this);
		OfflineMessageStrategy.addListener(this);
		PresenceEventDispatcher.addListener(offlineMessageFlood);
		// Requests to this path skip the admin console's authentication check.
		AuthCheckFilter.addExclude("multirouter/httpservice/api/msg");
		CollectMsgPropUtil.readProperties();
		// the caches schedule their flushes to the database when first asked for
		ConversationRedisCacheUtil.getInstance();
		HistoryMessageRedisCacheUtil.getInstance();
		timer = new Timer("multirouter-timer", true);
		// Runs at once, then every minute, on every node, unlike the tasks in the block below.
		timer.schedule(new PushMessageThreadInitTimerTask(), 0, 60 * 1000L);
		// Skipped on nodes where xmpp.timertask.enable is false.
		if (TimerTaskUtil.needRunTimerTaskUtil()) {
			timer.schedule(new TransMsgReadFromRedisToDB(), 60 * 1000L, 60 * 1000L);
			// Each daily task first runs the next day at its time (00:10, 02:00, 03:00), then
			// every DAY at a fixed rate measured from that first run.
			timer.scheduleAtFixedRate(new MessageStatisticsUtil(), nextDayAt(0, 10), DAY);
			timer.scheduleAtFixedRate(new DeleteHistoryMsgTimerTask(), nextDayAt(2, 0), DAY);
			timer.scheduleAtFixedRate(new DeleteOldRecentlyTimerTask(), nextDayAt(3, 0), DAY);
		}
		if (WeiSouPropertiesUtil.getInstance().isWeiSouEnable()) {
			// Read once at start-up: the check task is scheduled only if WeiSou was on at that
			// moment.
			timer.schedule(new WeiSouInitRmiCheckTimerTask(), 0, 5 * 60 * 1000L);
		}
		Log.info("multirouter started, {} IQ handlers", handlers.size());
	}

	@Override
	public void destroyPlugin() {
		// The timer goes first so no scheduled task runs against the caches and listeners being
		// torn down below.
		timer.cancel();
		ConversationRedisCacheUtil.stop();
		// getInstance may be null, so the history cache is stopped only when it exists and only on
		// nodes that run the timer tasks.
		if (TimerTaskUtil.needRunTimerTaskUtil() && HistoryMessageRedisCacheUtil.getInstance() != null) {
			HistoryMessageRedisCacheUtil.stop();
		}
		PropertyEventDispatcher.removeListener(HttpProxyForPush.getInstance());
		PropertyEventDispatcher.removeListener(pushListener);
		InterceptorManager.getInstance().removeInterceptor(this);
		OfflineMessageStrategy.removeListener(this);
		PresenceEventDispatcher.removeListener(offlineMessageFlood);
		IQRouter iqRouter = XMPPServer.getInstance().getIQRouter();
		for (IQHandler handler : handlers) {
			iqRouter.removeHandler(handler);
		}
		// Cleared so a later initializePlugin on this object does not register the handlers twice.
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
			// Packets go out from this component; a failure is logged and the packet is dropped.
			componentManager.sendPacket(this, packet);
		} catch (ComponentException e) {
			Log.error("sendPacket error:{}, packet:{}", e.getMessage(), packet);
		}
	}

	/**
	 * A chat message a local user's device (or the server in the user's name, resource "sys") sends
	 * is recorded and copied to the sender's other devices; a chat message to a user (bare JID) that
	 * the server delivers to one device of the user is copied to the user's other devices.
	 */
	@Override
	public void interceptPacket(Packet packet, Session session, boolean incoming, boolean processed) {
		// Openfire calls an interceptor before and after a packet is processed; only the first
		// call (processed false) for a chat message with both addresses set does anything.
		if (processed || !(packet instanceof Message) || ((Message) packet).getType() != Message.Type.chat || packet.getFrom() == null
				|| packet.getTo() == null) {
			return;
		}
		Message message = (Message) packet;
		// incoming false means the server is delivering this packet to the session.
		if (!incoming) {
			// Only messages addressed to the bare JID are copied; a message to a full JID already
			// names its device.
			if (message.getTo().getResource() == null) {
				ProcessSyncMessageReciver.syncMessageReciver(session, message);
			}
			return;
		}
		JID from = message.getFrom();
		// Only messages from a user of this server's domain on one of SENDER_RESOURCES go on;
		// messages from components, other domains or other resources pass untouched.
		if (from.getNode() == null || !SENDER_RESOURCES.contains(from.getResource())
				|| !from.getDomain().equals(XMPPServer.getInstance().getServerInfo().getXMPPDomain())) {
			return;
		}
		// The body is JSON, and "extra" is a JSON string inside it, so it is parsed a second time;
		// either parse gives null for text that is not JSON.
		JSONObject body = parseBody(message);
		JSONObject extra = body == null ? null : parseBody(body.getString("extra"));
		String objectName = body == null ? null : body.getString("objectName");
		// A withdraw notice (objectName starting "RC:InfoNtf", extra.notiType "withdraw") is not
		// recorded; its msg_id, notiType and the sender id go to a WithdrawDelMsgThread instead.
		if (objectName != null && objectName.startsWith("RC:InfoNtf") && extra != null && "withdraw".equals(extra.getString("notiType"))) {
			new WithdrawDelMsgThread(extra.getString("msg_id"), extra.getString("notiType"), JIDUtil.conNodeToID(from.getNode())).start();
		} else if (objectName != null) {
			recordMessage(message, body);
		}
		// Runs for every message that passed the sender check, recorded or not.
		ProcessSyncMessageSender.processMessage2Sender(message);
		boolean toGroup = message.getTo().getDomain().startsWith("group.");
		// To a group, the ChatGPT thread starts when any ChatGPT user exists; to a user, only when
		// the recipient's id is in gptUserIds; both cases need an objectName.
		if (objectName != null && message.getTo().getNode() != null && (toGroup ? !ChatGptUtil.gptUserIds.isEmpty()
				: ChatGptUtil.gptUserIds.contains(JIDUtil.conNodeToID(message.getTo().getNode())))) {
			new ChatGptMsgSendThread(message).start();
		}
	}

	/** A message kept for an offline user is pushed to the user's devices. */
	@Override
	public void messageStored(OfflineMessage message) {
		ProcessMessageStore.processMessageStore(message);
	}

	/** The messages kept for the user go to the session that became available, packed (MessageUtil.packetMessage). */
	private void floodOfflineMessages(ClientSession session) {
		// Sessions that cannot take offline messages now leave them in the store.
		if (!session.canFloodOfflineMessages()) {
			return;
		}
		String username = session.getAddress().getNode();
		OfflineMessageStore store = OfflineMessageStore.getInstance();
		List<OfflineMessage> messages = new ArrayList<>(store.getMessages(username, false));
		if (messages.isEmpty()) {
			return;
		}
		// The store is emptied only after every packed message was processed; if process throws,
		// the stored messages remain.
		for (OfflineMessage message : MessageUtil.packetMessage(messages)) {
			session.process(message);
		}
		store.deleteMessages(username);
	}

	/**
	 * Keeps the message in the history (HistoryMessageRedisCacheUtil, flushed to the tables) unless
	 * its body says no_db, and in the conversation of the sender and each receiver (group members)
	 * unless it says no_conv.
	 */
	private void recordMessage(Message message, JSONObject body) {
		JID from = message.getFrom();
		JID to = message.getTo();
		// Group messages are recognised by a "group." prefix on the recipient's domain.
		boolean group = to.getDomain().startsWith("group.");
		String fromUserId = JIDUtil.conNodeToID(from.getNode());
		// A group keeps its raw node as id, while a user's node is converted with conNodeToID.
		String targetId = group ? to.getNode() : JIDUtil.conNodeToID(to.getNode());
		// A set, so a sender who is also a group member counts once.
		Set<String> users = new HashSet<>();
		users.add(fromUserId);
		String targetName;
		// If the group or the user cannot be found, nothing is recorded, neither history nor
		// conversation; only a warning is logged.
		try {
			if (group) {
				Group target = GroupManager.getInstance().getGroup(targetId);
				for (JID member : target.getAll()) {
					users.add(JIDUtil.conNodeToID(member.getNode()));
				}
				targetName = target.getDescription();
			} else {
				users.add(targetId);
				targetName = UserManager.getInstance().getUser(to.getNode()).getName();
			}
		} catch (Exception e) {
			Log.warn("message to {} not recorded: {}", to, e.getMessage());
			return;
		}
		String msgId = message.getID();
		// The send time is the server clock in epoch milliseconds at interception, not a time
		// taken from the message.
		String sendTime = String.valueOf(System.currentTimeMillis());
		HistoryMessageRedisCacheUtil history = HistoryMessageRedisCacheUtil.getInstance();
		// With no history cache, the history record is skipped but the conversation below can
		// still be saved.
		if (history != null && !"1".equals(body.getString("no_db"))) {
			Map<String, String> msg = new HashMap<>();
			msg.put("targetid", targetId);
			msg.put("targetType", group ? "1" : "0");
			msg.put("fromUserId", fromUserId);
			msg.put("toUserid", fromUserId);
			msg.put("sendTime", sendTime);
			msg.put("msgid", msgId);
			msg.put("timestamp", msgId);
			msg.put("objectName", body.getString("objectName"));
			msg.put("content", body.getString("content"));
			msg.put("extra", body.getString("extra"));
			msg.put("imgUrl", body.getString("imageUri"));
			msg.put("fullAmount", body.toJSONString());
			// The pair id orders the two ids case-insensitively, so both directions share it: from
			// "b" to "a", "b".compareToIgnoreCase("a") > 0 gives "a-b"; from "a" to "b" also gives
			// "a-b".
			msg.put("GroupId", group ? targetId : (fromUserId.compareToIgnoreCase(targetId) >= 0 ? targetId + "-" + fromUserId : fromUserId + "-" + targetId));
			// Every id in users, the sender included, joined in the set's unordered iteration.
			msg.put("userRight", String.join(",", users));
			history.saveHistoryMsg(msgId, msg, users);
		}
		ConversationRedisCacheUtil conversations = ConversationRedisCacheUtil.getInstance();
		if (conversations != null && !"1".equals(body.getString("no_conv"))) {
			// For a chat between two users the conversation id comes from ConverIDUtil, not from
			// the GroupId above.
			String conversationId = group ? targetId : ConverIDUtil.genaralTargetId(fromUserId, targetId);
			Map<String, String> preview = new PushUtil(UserManager.getInstance(), GroupManager.getInstance()).getPushContent(from, body, group ? "1" : "0");
			Map<String, String> conversation = new HashMap<>();
			conversation.put("targetid", conversationId);
			conversation.put("targettype", group ? "1" : "0");
			conversation.put("targetname", targetName);
			conversation.put("lasttime", sendTime);
			conversation.put("msgid", msgId);
			conversation.put("sendId", fromUserId);
			// Each pair maps a conversation field to the preview key it is filled from; keys
			// missing from the preview are left out instead of being stored as null.
			String[][] fields = { { "msgcontent", "pushContent" }, { "content", "msgContent" }, { "objectName", "objectName" },
					{ "sharetypename", "sharetypename" }, { "sharetype", "sharetype" }, { "msg_at_userid", "msg_at_userid" } };
			for (String[] field : fields) {
				if (preview.get(field[1]) != null) {
					conversation.put(field[0], preview.get(field[1]));
				}
			}
			conversations.saveConversation(conversationId, fromUserId, users, true, conversation, true);
		}
	}

	/** The JSON of a message body; null when it is none. */
	private static JSONObject parseBody(Object body) {
		try {
			// Takes either a Message or a raw String, so the same method parses the body and its
			// nested extra; any other type throws here and yields null.
			String text = body instanceof Message ? ((Message) body).getBody() : (String) body;
			// Text that does not start with "{" after trimming, or malformed JSON, gives null
			// rather than an exception.
			return text == null || !text.trim().startsWith("{") ? null : JSON.parseObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** The next day's time hh:mm. */
	private static java.util.Date nextDayAt(int hour, int minute) {
		// Example: called at any time of a day with (2, 0), it gives the next day at 02:00:00.000
		// in the default time zone; adding a day rolls over month and year ends.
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
		// Packets addressed to the component itself are only logged.
		Log.debug("confirm component got:{}", packet);
	}

	/**
	 * The component lifecycle callbacks do nothing; all setup is in initializePlugin.
	 */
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
