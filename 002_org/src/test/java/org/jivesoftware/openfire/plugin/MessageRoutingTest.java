/*
 * Checks chat messages as the host routes them through the message plugin, using a push gateway
 * stub and a chat service stub started on free ports. start creates users 7201 to 7209, points
 * pushServerUrl and chatgpt.url at the stubs and restarts push so that its workers use those URLs.
 * stop shuts the stubs down and deletes the Redis keys and queue members that name these users or
 * the mr- message ids. The tests send stanzas through Console.handle, pick out delivered copies by
 * message id and read pushes by device token. node, jid, iq, msgIds, sql and call are borrowed
 * from MultiRouterPluginTest.
 */
package org.jivesoftware.openfire.plugin;

import static org.jivesoftware.openfire.plugin.MultiRouterPluginTest.call;
import static org.jivesoftware.openfire.plugin.MultiRouterPluginTest.iq;
import static org.jivesoftware.openfire.plugin.MultiRouterPluginTest.jid;
import static org.jivesoftware.openfire.plugin.MultiRouterPluginTest.msgIds;
import static org.jivesoftware.openfire.plugin.MultiRouterPluginTest.node;
import static org.jivesoftware.openfire.plugin.MultiRouterPluginTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatservice.ChatService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.jivesoftware.openfire.starter.Console;
import org.jivesoftware.openfire.starter.ServerStarter;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pushgateway.PushGateway;

/** Chat messages as the host routes them through the plugin: copies, history, conversations, push, withdrawal, AnyOffice, ChatGPT. */
class MessageRoutingTest {

	/**
	 * Short ids of the users; GPT is not among the users that start creates.
	 */
	static final String A = "7201", B = "7202", C = "7203", D = "7204", E = "7205", F = "7206", G = "7207", H = "7208", I = "7209", GPT = "9999";

	static PushGateway gateway;
	static ChatService chat;

	@BeforeAll
	static void start() throws Exception {
		ServerStarter.start();
		for (String id : new String[] { A, B, C, D, E, F, G, H, I }) {
			UserManager.getInstance().createUser(node(id), "pw", "User" + id, null);
		}
		// Port 0 lets each stub take a free port, which is read back through getPort.
		gateway = PushGateway.start(0);
		chat = ChatService.start(0);
		JiveGlobals.setProperty("pushServerUrl", "http://127.0.0.1:" + gateway.getPort() + "/");
		JiveGlobals.setProperty("chatgpt.url", "http://127.0.0.1:" + chat.getPort() + "/");
		// Runs after both URL properties are set, so the push workers start with the gateway
		// stub's address.
		restartPush();
	}

	@AfterAll
	static void stop() {
		gateway.stop();
		chat.stop();
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		// The first pattern matches any key containing 72 followed by two digits, i.e. these
		// users; the second matches the mr- message ids.
		redis.batchDel(new java.util.HashSet<>(redis.Keys("*72[0-9][0-9]*")));
		redis.batchDel(new java.util.HashSet<>(redis.Keys("*mr-*")));
		for (String queue : new String[] { "conversation:queue", "history:queue" }) {
			for (String member : redis.zrange(queue, 0, -1)) {
				// Queue members are removed one at a time, and only those naming these users or
				// messages.
				if (member.matches(".*(72\\d\\d|mr-).*")) {
					redis.zrem(queue, member);
				}
			}
		}
	}

	/** Push off and on again (property pushSet), so that the push workers start with the settings of now. */
	static void restartPush() {
		JiveGlobals.setProperty("pushSet", "true");
		JiveGlobals.setProperty("pushSet", "false");
	}

	static LocalClientSession online(String id, String resource) throws Exception {
		return Console.handle("<presence from='" + jid(id, resource) + "'/>");
	}

	static void send(String from, String to, String msgId, String body) throws Exception {
		// Always sent from the sender's pc resource to the receiver's bare address, so every
		// online resource of the receiver can get a copy.
		Console.handle("<message type='chat' id='" + msgId + "' from='" + jid(from, "pc") + "' to='" + node(to) + "@localhost'><body>" + body + "</body></message>");
	}

	static String text(String content) {
		// content is put in unescaped, so it must not contain a double quote.
		return "{\"objectName\":\"RC:TxtMsg\",\"content\":\"" + content + "\",\"extra\":\"\"}";
	}

	static List<String> copies(LocalClientSession session, String msgId) {
		// Only <message> stanzas whose id attribute equals the message id are counted.
		return session.getDelivered().stream().filter(s -> s.startsWith("<message") && s.contains("id=\"" + msgId + "\"")).collect(Collectors.toList());
	}

	/**
	 * Polls up to 100 times, 50 ms apart; null or Boolean.FALSE means keep waiting.
	 */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T found = value.get();
			if (found != null && !Boolean.FALSE.equals(found)) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The pushes the gateway took for the device token. */
	static List<JSONObject> pushes(String token) {
		// The gateway's list holds pushes from every test, so they are told apart by token; each
		// entry is cast to JSONObject.
		return gateway.received().stream().map(o -> (JSONObject) o).filter(p -> token.equals(p.getString("token"))).collect(Collectors.toList());
	}

	/**
	 * A and B are both online on pc and mobile, and A sends from pc. Each of B's resources gets
	 * one copy, A's mobile gets a copy from A's node at the confirm subdomain, and A's pc gets
	 * none.
	 */
	@Test
	void chatReachesEveryDeviceOfBothUsersAndIsRecorded() throws Exception {
		LocalClientSession aPc = online(A, "pc"), aMobile = online(A, "mobile"), bPc = online(B, "pc"), bMobile = online(B, "mobile");
		send(A, B, "mr-1", text("hello B"));

		assertEquals(1, copies(bPc, "mr-1").size(), bPc.getDelivered().toString());
		assertEquals(1, copies(bMobile, "mr-1").size(), bMobile.getDelivered().toString());
		assertTrue(copies(aMobile, "mr-1").get(0).contains("from=\"" + node(A) + "@confirm.localhost/" + node(B) + "\""), aMobile.getDelivered().toString());
		assertEquals(0, copies(aPc, "mr-1").size());

		// A lastTime far in the future makes the page start from the newest message.
		JSONArray history = JSON.parseObject(iq(B, "get", "history", "{\"targetType\":0,\"targetId\":\"" + A + "\",\"lastTime\":\"1900000000000\",\"pageSize\":10}")).getJSONArray("history");
		assertEquals(Arrays.asList("mr-1"), msgIds(history));
		JSONObject ofB = JSON.parseObject(iq(B, "get", "getConversationItem", "{\"targetIds\":\"" + A + "\"}")).getJSONObject(A);
		// The receiver's item shows the sender's name, the content prefixed with that name, and
		// one unread.
		assertEquals(Arrays.asList("mr-1", "User7201:hello B", "User7201", "1"),
				Arrays.asList(ofB.getString("msgid"), ofB.getString("msgcontent"), ofB.getString("targetname"), ofB.getString("unreadcount")));
		JSONObject ofA = JSON.parseObject(iq(A, "get", "getConversationItem", "{\"targetIds\":\"" + B + "\"}")).getJSONObject(B);
		assertEquals(Arrays.asList("mr-1", "User7202"), Arrays.asList(ofA.getString("msgid"), ofA.getString("targetname")));
	}

	@Test
	void offlineMessageIsPushedAndHandedOverAtLogin() throws Exception {
		iq(C, "set", "pushRegister", "{\"token\":\"tok-7203\",\"type\":\"110\",\"language\":\"en\",\"packageName\":\"com.mr\"}");
		send(A, C, "mr-2", text("are you there?"));

		JSONObject push = await(() -> pushes("tok-7203").stream().findFirst().orElse(null));
		assertEquals(Arrays.asList("apns", "User7201:are you there?", "1", A, "com.mr"), Arrays.asList(push.getString("channel"),
				push.getString("content"), push.getString("targetType"), push.getString("targetId"), push.getString("packageName")));
		// a custom message without extra is pushed too
		iq(I, "set", "pushRegister", "{\"token\":\"tok-7209\",\"type\":\"110\",\"language\":\"en\",\"packageName\":\"com.mr\"}");
		send(A, I, "mr-2b", "{\"objectName\":\"FW:CustomMsg\",\"content\":\"custom\",\"extra\":\"\"}");
		await(() -> !pushes("tok-7209").isEmpty());

		// Logging in hands the stored message over once, stamped with a time element; a second
		// login on pc gets no copy.
		LocalClientSession cMobile = online(C, "mobile");
		List<String> flood = copies(cMobile, "mr-2");
		assertEquals(1, flood.size(), cMobile.getDelivered().toString());
		assertTrue(flood.get(0).contains("<time xmlns=\"urn:xmpp:time\"><left>0</left></time>"), flood.get(0));
		assertEquals(0, copies(online(C, "pc"), "mr-2").size(), "handed over once");
	}

	@Test
	void noPushWhenPushIsOffForTheServerTheUserOrTheConversation() throws Exception {
		iq(D, "set", "pushRegister", "{\"token\":\"tok-7204\",\"type\":\"110\",\"language\":\"en\",\"packageName\":\"com.mr\"}");
		iq(H, "set", "pushRegister", "{\"token\":\"tok-7208\",\"type\":\"110\",\"language\":\"en\",\"packageName\":\"com.mr\"}");
		JiveGlobals.setProperty("pushSet", "true");
		send(A, D, "mr-3a", text("off for the server"));
		JiveGlobals.setProperty("pushSet", "false");
		call("method=msgPushSet&userId=" + H + "&pushStatus=1");
		send(A, H, "mr-3b", text("off for the user"));
		iq(D, "set", "pushSetting", "{\"targetType\":\"1\",\"targetId\":\"" + A + "\",\"pushValue\":\"1\"}");
		send(A, D, "mr-3c", text("off for the conversation"));
		send(B, D, "mr-3d", text("another chat"));

		await(() -> !pushes("tok-7204").isEmpty());
		Thread.sleep(300);
		assertEquals(Arrays.asList("User7202:another chat"), pushes("tok-7204").stream().map(p -> p.getString("content")).collect(Collectors.toList()));
		assertTrue(pushes("tok-7208").isEmpty());
	}

	@Test
	void withdrawnMessageLeavesHistoryAndConversation() throws Exception {
		send(E, F, "mr-4a", text("first words"));
		send(E, F, "mr-4b", text("regret"));
		send(E, F, "mr-4c", "{\"objectName\":\"RC:InfoNtf\",\"content\":\"withdrawn\",\"extra\":{\"notiType\":\"withdraw\",\"msg_id\":\"mr-4b\"}}");

		String ask = "{\"targetType\":0,\"targetId\":\"" + E + "\",\"lastTime\":\"1900000000000\",\"pageSize\":10}";
		await(() -> RedisPoolMgr.getInstance().hgetall("history:msg:mr-4b").isEmpty());
		JSONObject conversation = await(() -> {
			try {
				JSONObject item = JSON.parseObject(iq(F, "get", "getConversationItem", "{\"targetIds\":\"" + E + "\"}")).getJSONObject(E);
				return "mr-4a".equals(item.getString("msgid")) ? item : null;
			} catch (Exception e) {
				// Checked exceptions cannot leave a Supplier, so they are wrapped.
				throw new IllegalStateException(e);
			}
		});
		assertEquals(Arrays.asList("mr-4a"), msgIds(JSON.parseObject(iq(F, "get", "history", ask)).getJSONArray("history")));
		assertEquals(Arrays.asList("User7205:first words", "1"), Arrays.asList(conversation.getString("msgcontent"), conversation.getString("unreadcount")));
	}

	@Test
	void withAnyOfficeTheOfflinePushGoesToTheBroker() throws Exception {
		sql("insert into HrmResource (id, lastname, status, loginid) values (" + G + ", 'G', 1, 'mr-g')");
		sql("insert into uf_anyoffice_accoun (oa_account, anyoffice_account) values ('mr-g', 'g7207@anyoffice')");
		iq(G, "set", "pushRegister", "{\"token\":\"tok-7207\",\"type\":\"110\",\"language\":\"en\",\"packageName\":\"com.mr\"}");
		List<String> published = new CopyOnWriteArrayList<>();
		// Connects to an MQTT broker on port 1883 with a client id unique to this run and no
		// persistence.
		MqttClient broker = new MqttClient("tcp://127.0.0.1:1883", "mr-test-" + System.nanoTime(), null);
		broker.connect();
		broker.subscribe("anyoffice/push", (topic, message) -> published.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
		JiveGlobals.setProperty("isUserAnyOffice", "true");
		restartPush();
		try {
			send(A, G, "mr-5", text("see you"));
			String sent = await(() -> published.stream().filter(p -> p.contains("userlist=g7207%40anyoffice")).findFirst().orElse(null));
			assertTrue(sent.startsWith("appname=multirouter&message=User7201%3Asee+you&"), sent);
			assertTrue(pushes("tok-7207").isEmpty());
		} finally {
			JiveGlobals.setProperty("isUserAnyOffice", "false");
			restartPush();
			broker.disconnect();
			broker.close();
		}
	}

	@Test
	void aChatGptUserAnswers() throws Exception {
		LocalClientSession aPc = online(A, "pc");
		send(A, GPT, "mr-6", text("what is XMPP?"));
		String answer = await(() -> aPc.getDelivered().stream().filter(s -> s.contains("You asked: what is XMPP?")).findFirst().orElse(null));
		assertTrue(answer.contains("from=\"" + node(GPT) + "@localhost/pc\""), answer);
		assertFalse(answer.contains("id=\"mr-6\""));
	}
}
