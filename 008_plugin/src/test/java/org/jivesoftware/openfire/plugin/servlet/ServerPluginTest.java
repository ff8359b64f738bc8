package org.jivesoftware.openfire.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.ServerInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.AuthFactory;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.cache.HistoryMessageRedisCacheUtil;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.jivesoftware.openfire.starter.Console;
import org.jivesoftware.openfire.starter.ServerStarter;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xmpp.component.Component;
import org.xmpp.component.ComponentManager;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;

/** The server plugin loaded into the stand-in host, driven over HTTP as its callers use it. */
class ServerPluginTest {

	/** What the server sends to the group service (group.<domain>). */
	private static final List<Message> toGroups = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startHost() throws Exception {
		ServerStarter.start();
		XMPPServer.getInstance().getComponentManager().addComponent("group", new Component() {
			public String getName() { return "group"; }
			public String getDescription() { return "records group messages"; }
			// The cast assumes only Message packets arrive; any other packet type would throw
			// ClassCastException inside the component.
			public void processPacket(Packet packet) { toGroups.add((Message) packet); }
			public void initialize(JID jid, ComponentManager componentManager) { }
			public void start() { }
			public void shutdown() { }
		});
	}

	/**
	 * Removes only the user_token_ keys ending in this server's udid; other keys the tests set are
	 * not touched here.
	 */
	@AfterAll
	static void cleanRedis() {
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		redis.batchDel(redis.Keys("user_token_*" + ServerInfo.SYSTEM_UDID));
	}

	/**
	 * user("101") gives "101|" plus the system udid, the id|udid form the plugin uses for
	 * usernames.
	 */
	static String user(String id) {
		return id + "|" + ServerInfo.SYSTEM_UDID;
	}

	/**
	 * The \A delimiter matches only at the start of input, so next returns the whole body, and an
	 * empty body gives "". A 4xx or 5xx status makes getInputStream throw IOException, which fails
	 * the test.
	 */
	static String get(String servlet, String query) throws Exception {
		URL url = new URL("http://127.0.0.1:" + ServerStarter.getHttpPort() + "/plugins/server/" + servlet + "?" + query);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/**
	 * Every strategy call goes through the httpservice servlet and is parsed as a JSON object.
	 */
	static JSONObject call(String query) throws Exception {
		return JSON.parseObject(get("httpservice", query));
	}

	/**
	 * Logs a user in by passing a presence stanza with the given resource to Console.handle, and
	 * returns the resulting session.
	 */
	static LocalClientSession login(String username, String resource) throws Exception {
		return Console.handle("<presence from='" + username + "@localhost/" + resource + "'/>");
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
	 * fails on the condition's final value.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Returns the first column of the first row as a string, or null when no row matches; it
	 * serves both value checks and absence checks.
	 */
	static String query(String sql) throws Exception {
		try (Connection con = DbConnectionManager.getConnection(); Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void update(String sql) throws Exception {
		try (Connection con = DbConnectionManager.getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/**
	 * True when any stanza delivered to the session contains the text as a substring, so "hello"
	 * matches any body containing it.
	 */
	static boolean delivered(LocalClientSession session, String text) {
		return session.getDelivered().stream().anyMatch(s -> s.contains(text));
	}

	@Test
	void userStrategies() throws Exception {
		String u1 = user("101");
		// The first getToken call creates user 101; the token must be 24 characters of [a-z0-9]
		// and equal the stored password.
		JSONObject token = call("method=getToken&userId=" + u1 + "&name=Ann");
		String t = token.getString("token");
		assertTrue(t.matches("[a-z0-9]{24}"), t);
		assertEquals(t, AuthFactory.getPassword(u1));
		assertEquals("Ann", UserManager.getInstance().getUser(u1).getName());
		// There is no pc session yet, so pcOnline is false; after the pc login below it becomes
		// true.
		assertEquals(false, token.getBoolean("pcOnline"));

		LocalClientSession pc = login(u1, "pc");
		LocalClientSession mobile = login(u1, "mobile");
		// For a user with no sessions, each client type reads "-1"; a logged-in resource reads its
		// own name.
		JSONObject online = call("method=getDeviceOnLine&userIds=" + u1 + "," + user("102"));
		assertEquals("pc", online.getJSONObject(u1).getString("pc"));
		assertEquals("mobile", online.getJSONObject(u1).getString("mobile"));
		assertEquals("-1", online.getJSONObject(user("102")).getString("pc"));
		assertEquals(true, call("method=getToken&userId=" + u1 + "&name=Ann").getBoolean("pcOnline"));

		// modifyNameOfUser takes the bare id, and an unknown id such as 999 yields flag "failed".
		assertEquals("success", call("method=modifyNameOfUser&userid=101&newname=Bob").getString("flag"));
		assertEquals("Bob", UserManager.getInstance().getUser(u1).getName());
		assertEquals("failed", call("method=modifyNameOfUser&userid=999&newname=X").getString("flag"));

		// With clientType only the mobile session closes; the call without it closes the remaining
		// pc session.
		call("method=killUserOffline&userIds=101&clientType=mobile");
		assertTrue(mobile.isClosed());
		assertFalse(pc.isClosed());
		call("method=killUserOffline&userIds=101");
		assertTrue(pc.isClosed());

		update("insert into OFPUSHDEVICE (userid, devicetype, token) values ('" + u1 + "', 'ios', 'tok')");
		// unregister with clientType pc leaves the push token unchanged; without a clientType the
		// token becomes "-1".
		assertEquals(200, call("method=unregister&userid=" + u1 + "&clientType=pc").getIntValue("code"));
		assertEquals("tok", query("select token from OFPUSHDEVICE where userid='" + u1 + "'"));
		call("method=unregister&userid=" + u1);
		assertEquals("-1", query("select token from OFPUSHDEVICE where userid='" + u1 + "'"));

		// An unknown method yields an empty JSON object rather than an error code.
		assertEquals("{}", get("httpservice", "method=noSuchMethod"));
	}

	@Test
	void publishStrategies() throws Exception {
		String u1 = user("111");
		String u2 = user("112");
		LocalClientSession pc1 = login(u1, "pc");
		LocalClientSession mobile1 = login(u1, "mobile");
		LocalClientSession pc2 = login(u2, "pc");

		// Without toResource, a message reaches every session of each listed user.
		call("method=publishMessage&fromUserId=sys&toUserId=" + u1 + "," + u2 + "&content=hello");
		await(() -> delivered(pc1, "hello") && delivered(mobile1, "hello") && delivered(pc2, "hello"));

		// toResource=mobile limits delivery to that resource, so the pc session never sees this
		// text.
		call("method=publishMessage&fromUserId=sys&toUserId=" + u1 + "&content=mobileonly&toResource=mobile");
		await(() -> delivered(mobile1, "mobileonly"));
		assertFalse(delivered(pc1, "mobileonly"));

		// Each id in toGroupId produces one message to the group service, so two ids give exactly
		// two recorded copies.
		call("method=publishMessage&fromUserId=sys&toGroupId=g1,g2&content=togroups");
		await(() -> toGroups.stream().filter(m -> "togroups".equals(m.getBody())).count() == 2);

		// Sender and receiver are bare ids here. The receiver row stores "112", and delivery to
		// 112's pc session carries the FW:CMDMsg wrapper around the text.
		int dingId = call("method=publishDingMessage&sendId=111&toUserId=112&content=dingtext&module=1").getIntValue("dingId");
		assertTrue(dingId > 0);
		await(() -> delivered(pc2, "dingtext") && delivered(pc2, "FW:CMDMsg"));
		assertEquals("112", query("select userid from mobile_dingReciver where dingid=" + dingId));

		// hadSend=1 stores the notice without sending it, so nothing has arrived after 300 ms.
		int later = call("method=publishDingMessage&sendId=111&toUserId=111&content=laterding&hadSend=1").getIntValue("dingId");
		Thread.sleep(300);
		assertFalse(delivered(pc1, "laterding"));
		// Calling again with only dingId sends the stored notice and returns the same id;
		// afterwards the row's hadSend reads 0.
		assertEquals(later, call("method=publishDingMessage&dingId=" + later).getIntValue("dingId"));
		await(() -> delivered(pc1, "laterding"));
		assertEquals("0", query("select hadSend from mobile_ding where id=" + later));
	}

	@Test
	void settingStrategies() throws Exception {
		// The test expects pushStatus stored as sent, pushSet set to "true", and pushOpen reported
		// as "true" although 0 was passed.
		JSONObject push = call("method=pushSet&pushStatus=1&pushOpen=0");
		assertEquals("1", JiveGlobals.getProperty("pushStatus"));
		assertEquals("true", JiveGlobals.getProperty("pushSet"));
		assertEquals("true", push.getString("pushOpen"));

		// Pairs are numbered propName/propValue, then propName1/propValue1, and both pairs are
		// stored.
		assertEquals(200, call("method=setMsgProperties&propName=propA&propValue=1&propName1=propB&propValue1=2").getIntValue("code"));
		assertEquals("1", JiveGlobals.getProperty("propA"));
		assertEquals("2", JiveGlobals.getProperty("propB"));
		call("method=setMsgProperties&propName=maxGroupMember&propValue=500");
		// 500 is accepted, while 2001 is rejected with an errMsg and leaves 500 in place.
		assertEquals("groupMemory too large!", call("method=setMsgProperties&propName=maxGroupMember&propValue=2001").getString("errMsg"));
		assertEquals("500", JiveGlobals.getProperty("maxGroupMember"));

		assertEquals("app1", call("method=setNoConverApplication&no_convs=app1").getString("no_convs"));
		// Calling without no_convs removes the property entirely.
		call("method=setNoConverApplication");
		assertNull(JiveGlobals.getProperty("xmpp.noconver.application"));

		JSONObject secret = call("method=checkSecret");
		assertEquals(ServerInfo.SYSTEM_UDID, secret.getString("udid"));
		assertEquals("localhost", secret.getString("msgDomain"));

		JSONObject info = call("method=getServerInfo");
		// The Redis version is checked only by pattern: digits and dots.
		assertTrue(info.getJSONObject("redisInfo").getString("version").matches("[0-9.]+"), info.toString());
		assertTrue(info.containsKey("serverVersion") && info.containsKey("physicalTotal"), info.toString());

		JiveGlobals.setProperty("etPushApi", "http://127.0.0.1:" + ServerStarter.getHttpPort() + "/plugins/server/userserver");
		assertEquals("1", call("method=checkServerNetworkStatus").getString("result"));
		assertTrue(JiveGlobals.getProperty("pushNetStatus") != null);
		JiveGlobals.setProperty("etPushApi", "http://127.0.0.1:1/");
		JSONObject bad = call("method=checkServerNetworkStatus");
		assertEquals("0", bad.getString("result"));
		assertEquals("http://127.0.0.1:1/", bad.getJSONArray("badAddress").getString(0));
	}

	@Test
	void userServerServletSyncsUsersFromHr() throws Exception {
		// Before the HR rows are inserted the reply is code 200. With rows present it is 100 and
		// the sync continues in the background, hence the waits below.
		assertEquals("{\"code\":200}", get("userserver", "type=syncusers"));
		UserManager.getInstance().createUser(user("202"), "p", "Old", null);
		UserManager.getInstance().createUser(user("203"), "p", "Gone", null);
		Group group = GroupManager.getInstance().createGroup("hrgroup", "HR");
		group.getMembers().add(new JID(user("203"), "localhost", null, true));
		// 201 is new and 202 is renamed; 203 has status 5 and is expected to leave hrgroup, which
		// ends with no members.
		update("insert into HrmResource (id, lastname, status) values (201, 'New', 1), (202, 'Renamed', 1), (203, 'Gone', 5)");

		assertEquals("{\"code\":100}", get("userserver", "type=syncusers"));
		await(() -> UserManager.getInstance().isRegisteredUser(user("201")));
		// isSyncUser turns false when the background sync ends, so the names are checked only
		// after that.
		await(() -> !UserServerServlet.isSyncUser);
		assertEquals("New", UserManager.getInstance().getUser(user("201")).getName());
		assertEquals("Renamed", UserManager.getInstance().getUser(user("202")).getName());
		assertEquals(0, GroupManager.getInstance().getGroup("hrgroup").getMembers().size());

		assertEquals("{\"code\":\"false\"}", get("userserver", "type=getTransferStatus"));
	}

	@Test
	void userOperatorServlet() throws Exception {
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		redis.set("servertest:k1", "v", 60);
		redis.set("servertest:k2", "v", 60);
		get("useroperator", "method=clearRedisKey&keys=servertest:k1,servertest:k2");
		// Both keys of the comma-separated list are gone.
		assertNull(redis.get("servertest:k1"));
		assertNull(redis.get("servertest:k2"));

		update("insert into social_IMRecentConver (userid, targetid, isdel) values ('conv1', 't1', 0)");
		get("useroperator", "method=deleteConversationByUserId&userIds=conv1");
		// Conversation deletion happens in the background, so the isdel flag is polled, and a
		// query error counts as not yet done.
		await(() -> {
			try {
				return "1".equals(query("select isdel from social_IMRecentConver where userid='conv1'"));
			} catch (Exception e) {
				return false;
			}
		});

		update("insert into OFPUSHDEVICE (userid, devicetype, token) values ('push1', 'android', 'tok')");
		redis.set("push_device:servertest", "v", 60);
		get("useroperator", "method=clearPushData");
		// clearPushData resets every token in OFPUSHDEVICE and removes the push_device: keys.
		assertEquals("-1", query("select token from OFPUSHDEVICE where userid='push1'"));
		assertNull(redis.get("push_device:servertest"));
	}
	@Test
	void pushServletSavesSettingsWithAudit() throws Exception {
		String audits = "select count(*) from ofSecurityAuditLog";
		// The audit count taken here must rise by exactly 8 over the push calls below.
		int before = Integer.parseInt(query(audits));
		assertEquals("{\"result\":true}", get("push", "type=save&appKey=k1&secret=s1"));
		assertEquals("k1", JiveGlobals.getProperty("jpushAppKey"));
		assertEquals("s1", JiveGlobals.getProperty("jpushSecret"));
		get("push", "type=pushSet&pushSet=true");
		assertEquals("true", JiveGlobals.getProperty("pushSet"));
		get("push", "type=pushStatus&pushStatus=true");
		// Sending pushStatus=true is expected to store "0".
		assertEquals("0", JiveGlobals.getProperty("pushStatus"));
		get("push", "type=pushKitSecret&pushKitSecret=pk");
		assertEquals("pk", JiveGlobals.getProperty("pushKitSecret"));
		assertEquals("{\"code\":200}", get("push", "type=saveNetPushProxy&userProxy=true&proxyHost=127.0.0.1&proxyPort=3128&propxyNeedAuth=false"));
		assertEquals(3128, org.jivesoftware.openfire.plugin.bean.HttpProxyForPush.getInstance().getProxyPort());
		assertTrue(JiveGlobals.getProperty("httpProxyForPushUpdate") != null);
		get("push", "type=setUserUnifiedPush&isUserUnifiedPush=true&isUserUnifiedPushValue=news");
		assertEquals("news", JiveGlobals.getProperty("isUserUnifiedPushValue"));

		get("push", "type=savePushInfo&phonetype=android&packagename=com.example&appKey=ak&secret=sk&appName=App&appId=1");
		assertEquals("ak", query("select appKey from ofpushinfo where devicetype='android' and packagename='com.example'"));
		// The Redis key is pushInfoKey: followed directly by the device type and package name,
		// giving pushInfoKey:androidcom.example.
		assertTrue(RedisPoolMgr.getInstance().get("pushInfoKey:androidcom.example").contains("\"secret\":\"sk\""));
		// Saving the same type and package again without appKey and secret answers code "404".
		assertEquals("{\"code\":\"404\"}", get("push", "type=savePushInfo&phonetype=android&packagename=com.example"));
		get("push", "type=deletePushInfo&phonetype=android&packagename=com.example");
		assertNull(query("select appKey from ofpushinfo where devicetype='android'"));
		assertNull(RedisPoolMgr.getInstance().get("pushInfoKey:androidcom.example"));
		assertEquals(before + 8, Integer.parseInt(query(audits)));
		// Characters 7 to 12 of the audit details for the saved appKey must be six asterisks, so
		// the logged value is masked.
		assertEquals("******", query("select substring(details, 7, 6) from ofSecurityAuditLog where summary like 'save appKey%'"));
	}
	static JID jid(String username) {
		return new JID(username, "localhost", null, true);
	}

	static boolean notice(String group, String text) {
		return toGroups.stream().anyMatch(m -> group.equals(m.getTo().getNode()) && m.getBody().contains(text));
	}

	@Test
	void groupStrategies() throws Exception {
		String a = user("121");
		String b = user("122");
		String c = user("123");
		// createGroup returns a generated group name, with members in request order.
		JSONObject created = call("method=createGroup&fromUserId=" + a + "&userIds=" + a + "," + b
				+ "&description=Team&isDisableMsgRead=true&needSendMsg=true");
		String g = created.getString("groupName");
		assertEquals("[\"" + a + "\",\"" + b + "\"]", created.getJSONArray("members").toJSONString());
		Group group = GroupManager.getInstance().getGroup(g);
		assertEquals("Team", group.getDescription());
		assertEquals("true", group.getProperties().get("isDisableMsgRead"));
		// The creation notice to the group carries type 1.
		assertTrue(notice(g, "\"type\":1"));

		call("method=addGroupUsers&fromUserId=" + a + "&groupName=" + g + "&userIds=" + c + "&needSendMsg=true");
		assertTrue(group.getMembers().contains(jid(c)));
		assertTrue(notice(g, "\"extension\":\"" + c + "\""));

		call("method=changeGroupName&fromUserId=" + a + "&groupName=" + g + "&description=Renamed&needSendMsg=true");
		// getGroup(g, true) forces a fresh lookup instead of reusing the cached group.
		assertEquals("Renamed", GroupManager.getInstance().getGroup(g, true).getDescription());
		assertTrue(notice(g, "\"extension\":\"Renamed\""));

		call("method=setGroupIcon&groupId=" + g + "&groupIconUrl=http://icon/1.png&groupIconType=1&groupIconUserIds=121");
		assertEquals("http://icon/1.png", GroupManager.getInstance().getGroup(g).getProperties().get("groupIconUrl"));
		// setGroupIcon stores the URL as a group property and notifies the group with an
		// FW:Groupop body.
		assertTrue(notice(g, "FW:Groupop") && notice(g, "http://icon/1.png"));

		// The user list holds a, b and c.
		assertEquals(3, call("method=queryGroupUserList&groupName=" + g).getString("userlist").split(",").length);

		call("method=publishGroupMessage&fromUserId=" + a + "&groupId=" + g + "&content=groupcontent");
		// The group message comes from the sender's mobile resource and is addressed to resource
		// "all" of the group JID.
		assertTrue(toGroups.stream().anyMatch(m -> "groupcontent".equals(m.getBody())
				&& m.getFrom().toString().equals(a + "@localhost/mobile") && "all".equals(m.getTo().getResource())));

		// deleteGroup answers status 1, empties the group and leaves it flagged with a type 5
		// notice.
		assertEquals(1, call("method=deleteGroup&fromUserId=" + a + "&groupName=" + g + "&needSendMsg=true").getIntValue("status"));
		group = GroupManager.getInstance().getGroup(g, true);
		assertEquals(0, group.getAll().size());
		assertEquals("true", group.getProperties().get("deleteGroup"));
		assertTrue(notice(g, "\"type\":5"));
		// Flushing the history cache must not store the server's admin notices as history rows.
		HistoryMessageRedisCacheUtil.getInstance().run();
		assertNull(query("select fromuserid from historymsg where fromuserid='admin'"), "the server's notices are no user's messages");

		GroupManager.getInstance().createGroup("tg3", "Second").getAdmins().add(jid(a));
		call("method=deleteGroup&fromUserId=" + a + "&groupName=tg3,");
		assertEquals("true", GroupManager.getInstance().getGroup("tg3", true).getProperties().get("deleteGroup"), "a trailing comma is dropped");
	}

	@Test
	void turnoverTakesALeavingUserOutOfItsGroupsAndUserOperatorPutsHimBack() throws Exception {
		String u = user("131");
		String other = user("132");
		UserManager.getInstance().createUser(u, "p", "Leaver", null);
		// u owns tg1, and in tg2 is a plain member listed in groupManagers.
		Group owned = GroupManager.getInstance().createGroup("tg1", "Owned");
		owned.getAdmins().add(jid(u));
		owned.getMembers().add(jid(other));
		Group managed = GroupManager.getInstance().createGroup("tg2", "Managed");
		managed.getAdmins().add(jid(other));
		managed.getMembers().add(jid(u));
		managed.getProperties().put("groupManagers", "[\"" + u + "\"]");
		LocalClientSession pc = login(u, "pc");

		// Unknown id 999 is left out of the result, 131 maps to "true", and 131's pc session is
		// closed.
		JSONObject result = call("method=turnover&userids=131,999");
		assertEquals("true", result.getString("131"));
		assertFalse(result.containsKey("999"));
		assertTrue(pc.isClosed());
		assertTrue(UserManager.getInstance().getUser(u).isIsTurnover());
		assertFalse(owned.getAll().contains(jid(u)) || managed.getAll().contains(jid(u)));
		assertEquals("[]", managed.getProperties().get("groupManagers"));
		// ofturnover stores isUserAdmn then isUserMngr: tg1 reads "10" as admin and tg2 reads "01"
		// as manager.
		assertEquals("10", query("select concat(isUserAdmn, isUserMngr) from ofturnover where userid='131' and groupid='tg1'"));
		assertEquals("01", query("select concat(isUserAdmn, isUserMngr) from ofturnover where userid='131' and groupid='tg2'"));
		// The leave notices of type 2 to both groups arrive in the background.
		await(() -> notice("tg1", "\"type\":2") && notice("tg2", "\"type\":2"));

		get("useroperator", "method=reductionUserGroupForTurnover&userIds=131");
		// Restoring puts u back as admin of tg1 and member of tg2, re-adds the manager entry,
		// clears the flag and deletes the rows.
		assertTrue(owned.getAdmins().contains(jid(u)) && managed.getMembers().contains(jid(u)));
		assertEquals("[\"" + u + "\"]", managed.getProperties().get("groupManagers"));
		assertFalse(UserManager.getInstance().getUser(u).isIsTurnover());
		assertNull(query("select userid from ofturnover where userid='131'"));

		UserManager.getInstance().createUser(user("133"), "p", "No groups", null);
		assertEquals("true", call("method=turnover&userids=133").getString("133"), "a user in no group is turned over too");
	}
	@Test
	void updateRobot() throws Exception {
		JSONObject ok = call("method=updateRobot&id=r9&userId=9001&user_type=1&iscallbackforgroup=0&token=t&secret=short&msg_type=1");
		assertEquals(200, ok.getIntValue("code"));
		// A short secret is padded with zeros to 16 characters: "short" plus eleven zeros.
		assertEquals("short00000000000", query("select secret from ofRobot where id='r9'"));
		assertEquals("1", query("select create_chat from ofRobot where id='r9'"));
		assertEquals("true", JiveGlobals.getProperty("xmpp.robot.enable"));
		// A robot id alone, without the other fields, gives code 500.
		assertEquals(500, call("method=updateRobot&id=r10").getIntValue("code"));
	}
}
