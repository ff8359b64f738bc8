/*
 * Tests the status plugin end to end against an in-process server, whose startup in startHost also
 * stores the server secret and brings 96001 and 96002 online before any test runs. Each test sends
 * IQ queries from 96003 through the console, takes the last delivered stanza as the reply, and
 * checks the JSON lists inside its query element. Subscriptions and notifications appear
 * asynchronously, so they are polled in Redis or in the asker's delivered stanzas. The servlet
 * test signs HTTP requests with SHA-1 over secret, udid and timestamp, and cleanRedis removes
 * per-user keys afterwards.
 */
package org.jivesoftware.openfire.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.binary.Hex;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.plugin.util.StatusUtils;
import org.jivesoftware.openfire.starter.Console;
import org.jivesoftware.openfire.starter.ServerStarter;
import org.jivesoftware.util.JiveGlobals;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xmpp.packet.JID;

import com.alibaba.fastjson.JSON;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.msgpush.RobotDbUtil;

/** Users 96001 on pc and 96002 on mobile are online, 96004 is offline; 96003 asks. */
class StatusPluginTest {

	/**
	 * Read once in startHost; every address built by jid() embeds it, so it must be set before the
	 * presences there are sent.
	 */
	private static String udid;

	@BeforeAll
	static void startHost() throws Exception {
		ServerStarter.start();
		udid = StatusUtils.getUDID();
		// sign() hashes this same literal, so changing one needs the other changed too.
		JiveGlobals.setProperty("serverSecret", "test-secret");
		JiveGlobals.setProperty("status.notify.delay.second", "1");
		Console.handle("<presence from='" + jid(96001, "pc") + "'/>");
		Console.handle("<presence from='" + jid(96002, "mobile") + "'/>");
	}

	@AfterAll
	static void cleanRedis() {
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		// Covers every uid the tests use, from 96001 through 96009.
		for (int uid = 96001; uid <= 96009; uid++) {
			redis.del("substatus_" + uid);
			redis.del("mobile_presence_" + jid(uid, "mobile"));
			redis.zrem("msg:mobile:onlinequeue", "mobile_presence_" + jid(uid, "mobile"));
		}
	}

	private static String jid(int uid, String resource) {
		// For example jid(96001, "pc") gives "96001|" followed by the udid and "@localhost/pc".
		return uid + "|" + udid + "@localhost/" + resource;
	}

	/** Sends the query from 96003 on pc and returns the reply. */
	private static String query(String namespace, String ids) throws Exception {
		List<String> delivered = Console.handle("<iq type='get' id='q1' from='" + jid(96003, "pc") + "'><query xmlns='"
				+ namespace + "'>" + ids + "</query></iq>").getDelivered();
		// Assumes handle delivered at least one stanza; an empty list makes get(-1) throw
		// IndexOutOfBoundsException.
		return delivered.get(delivered.size() - 1);
	}

	private static String lists(String reply) {
		// The regex keeps only the text between the query tags, and parsing then printing it again
		// yields compact JSON for the contains checks; a reply without that element stays whole
		// and fails to parse.
		return JSON.parseArray(reply.replaceAll(".*<query>(.*)</query>.*", "$1")).toString();
	}

	private static void await(BooleanSupplier done, int seconds) throws InterruptedException {
		// Polls every 100 ms, so 5 seconds allows up to 50 checks; the final assert checks once
		// more, catching a condition met after the last sleep.
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	void statusQueryListsDevicesAndSubscribesTheAsker() throws Exception {
		String reply = query("http://zalmevel.com.cn/status", "[96001,96002,96004]");
		String lists = lists(reply);
		assertTrue(lists.contains("\"96001\"") && lists.contains("\"96002/mobile\""), reply);
		assertTrue(lists.contains("{\"offlineUsers\":[\"96004\"]}"), reply);
		// The subscription reaches Redis after the reply, hence the wait.
		await(() -> RedisPoolMgr.getInstance().zscore("substatus_96001", "96003") != null, 5);
		Console.handle("<presence from='" + jid(96009, "pad") + "'/>");
		// 96009 connects on resource pad, yet the reply must list it as "96009/mobile".
		assertTrue(lists(query("http://zalmevel.com.cn/status", "[96009]")).contains("\"96009/mobile\""), "a pad counts as mobile");
	}

	@Test
	void switchRefusesTheStatusQuery() throws Exception {
		JiveGlobals.setProperty("optimize.status.sync.open", "false");
		String reply = query("http://zalmevel.com.cn/status", "[96001]");
		// Restored before asserting, so a failed assertion cannot leave the switch off for later
		// tests.
		JiveGlobals.setProperty("optimize.status.sync.open", "true");
		assertTrue(reply.contains("type=\"error\"") && reply.contains("<not-allowed"), reply);
	}

	@Test
	void queryWithoutSubscriptionReportsRobotsOnline() throws Exception {
		assertTrue(RobotDbUtil.updateRobot("r1", "96005", "1", "0", null, "token", "secret", "1", "1"));
		assertTrue(lists(query("http://zalmevel.com.cn/statuswithoutsub", "[96001,96005]"))
				.contains("{\"allOnlineUsers\":[\"96005\"]}"));
		// a robot without a callback address is online only to the query without subscription
		assertTrue(lists(query("http://zalmevel.com.cn/status", "[96005]")).contains("{\"offlineUsers\":[\"96005\"]}"));
	}

	@Test
	void onlineCountGrowsWithANewUser() throws Exception {
		// Captures the digits of the query body as the current online count.
		int before = Integer.parseInt(query("http://zalmevel.com.cn/statusall", "").replaceAll(".*<query>(\\d+)</query>.*", "$1"));
		Console.handle("<presence from='" + jid(96007, "pc") + "'/>");
		String reply = query("http://zalmevel.com.cn/statusall", "");
		// Holds only if nothing else goes online or offline between the two queries.
		assertTrue(reply.endsWith("<query>" + (before + 1) + "</query></iq>"), reply);
	}

	@Test
	void subscriberIsToldOfPresenceAndSessionChanges() throws Exception {
		Console.handle("<presence from='" + jid(96008, "pc") + "'/>");
		query("http://zalmevel.com.cn/status", "[96008]");
		await(() -> RedisPoolMgr.getInstance().zscore("substatus_96008", "96003") != null, 5);
		// Keeps the session's delivered list itself, so the waits below see stanzas added later.
		List<String> asker = SessionManager.getInstance().getSession(new JID(jid(96003, "pc"))).getDelivered();
		Console.handle("<presence from='" + jid(96008, "pc") + "'><status>away</status></presence>");
		await(() -> asker.stream().anyMatch(s -> s.contains("[{\"96008\":\"away\"}]</status>")), 25);
		Console.handle("<presence type='unavailable' from='" + jid(96008, "pc") + "'/>");
		await(() -> asker.stream().anyMatch(s -> s.contains("[{\"96008\":\"offline\"}]</status>")), 25);
	}

	@Test
	void servletAnswersOnlyARightSign() throws Exception {
		String now = String.valueOf(System.currentTimeMillis());
		assertEquals("{\"pcOnlineUsers\":[\"96001\"],\"mobileOnlineUsers\":[\"96002\"]}", get(now, sign(now)));
		assertEquals("", get(now, "0000"));
		// A timestamp of 7 ms after the epoch is far in the past, so even a correct sign is
		// refused.
		assertEquals("", get("7", sign("7")), "an old sign is refused");
	}

	private static String sign(String timestamp) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// Lowercase hex of SHA-1 over secret, then "dev1", then the timestamp, all UTF-8.
		return Hex.encodeHexString(sha1.digest(("test-secret" + "dev1" + timestamp).getBytes(StandardCharsets.UTF_8)));
	}

	private static String get(String timestamp, String sign) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerStarter.getHttpPort()
				+ "/plugins/status/httpservice/api/status?method=getUserStatus&userIds=%5B96001,96002,96004%5D").openConnection();
		// Must match the "dev1" that sign() hashes.
		con.setRequestProperty("udid", "dev1");
		con.setRequestProperty("timestamp", timestamp);
		con.setRequestProperty("sign", sign);
		try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes the whole body one token; an empty body gives "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}
}
