/*
 * Tests the message plugin end to end: conversations, history, read receipts, push settings,
 * dings, collections, session handling, the signed HTTP service and the scheduled tasks. start
 * brings up the host, clears leftover Redis data, and creates users 7101 to 7113 and the group
 * mrtgroup with A, B and C as members. Messages enter through send, which builds a chat stanza and
 * hands it to Console.handle. They are kept in Redis first, so tests call the cache utilities' run
 * directly to move them into tables before checking them with rows. The static helpers here are
 * also used by MessageRoutingTest.
 */
package org.jivesoftware.openfire.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.emessage.multirouter.messagemanager.MessageStatisticsUtil;
import com.zalmevel.util.ServerInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.cache.ConversationRedisCacheUtil;
import org.jivesoftware.openfire.plugin.cache.HistoryMessageRedisCacheUtil;
import org.jivesoftware.openfire.plugin.cache.MsgReadUtil;
import org.jivesoftware.openfire.plugin.TimerTaskUtil.TransMsgReadFromRedisToDB;
import org.jivesoftware.openfire.plugin.util.DeleteHistoryMsgTimerTask;
import org.jivesoftware.openfire.plugin.util.DeleteOldRecentlyTimerTask;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.jivesoftware.openfire.starter.Console;
import org.jivesoftware.openfire.starter.ServerStarter;
import org.jivesoftware.openfire.user.UserManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xmpp.packet.JID;

class MultiRouterPluginTest {

	/**
	 * Every id from 7101 to 7113 matches the patterns that cleanRedis deletes; GROUP is both the
	 * group's name and the node of its address.
	 */
	static final String A = "7101", B = "7102", C = "7103", D = "7104", E = "7105", F = "7106", G = "7107", H = "7108", I = "7109", J = "7110", K = "7111", L = "7112", M = "7113", GROUP = "mrtgroup";

	@BeforeAll
	static void start() throws Exception {
		ServerStarter.start();
		// The cleanup also runs before the tests, so keys left by an earlier run cannot change the
		// counts.
		cleanRedis();
		for (String id : new String[] { A, B, C, D, E, F, G, H, I, J, K, L, M }) {
			UserManager.getInstance().createUser(node(id), "pw", "User" + id, null);
		}
		// The group is made directly in the store with the name "Team", and A, B and C are added
		// as bare JIDs.
		Group group = GroupManager.getInstance().createGroup(GROUP, "Team");
		for (String id : new String[] { A, B, C }) {
			group.getMembers().add(new JID(node(id), "localhost", null));
		}
	}

	@AfterAll
	static void cleanRedis() {
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		Set<String> keys = new HashSet<>();
		// "71[01][0-9]" covers 7100 to 7119, which includes every user here; "mrt" covers the
		// message ids and the group.
		for (String pattern : new String[] { "*71[01][0-9]*", "*mrt*" }) {
			keys.addAll(redis.Keys(pattern));
		}
		redis.batchDel(keys);
		// Queue members naming these users or messages are removed from each sorted set.
		for (String queue : new String[] { "conversation:queue", "history:queue", "msgread:queue" }) {
			for (String member : redis.zrange(queue, 0, -1)) {
				if (member.matches(".*(71[01]\\d|mrt).*")) {
					redis.zrem(queue, member);
				}
			}
		}
	}

	static String node(String id) {
		// The node is id|udid. The JSON the tests send mostly uses the short id, while stanzas use
		// the node.
		return id + "|" + ServerInfo.SYSTEM_UDID;
	}

	static String jid(String id, String resource) {
		return node(id) + "@localhost/" + resource;
	}

	/** Sends an IQ as the user's client and gives back what the server answered in its query. */
	static String iq(String id, String type, String ns, String json) throws Exception {
		// The JSON is wrapped in CDATA, so quotes and brackets pass through the XML untouched.
		List<String> delivered = Console.handle("<iq type='" + type + "' id='q' from='" + jid(id, "mobile") + "'><query xmlns='http://zalmevel.com.cn/"
				+ ns + "'><![CDATA[" + json + "]]></query></iq>").getDelivered();
		// Takes the last delivered stanza as the reply. The id is always "q", so this relies on
		// the reply being the most recent delivery.
		Element reply = DocumentHelper.parseText(delivered.get(delivered.size() - 1)).getRootElement();
		assertEquals("result", reply.attributeValue("type"), reply.asXML());
		// Gives null when the result has no query element, as sessionClose does.
		return reply.element("query") == null ? null : reply.element("query").getText();
	}

	/** Sends a text message from the user's mobile through the server, which records it; a moment apart, so each has its own time. */
	static void send(String msgId, String from, String to, String content) throws Exception {
		JSONObject body = new JSONObject();
		body.put("objectName", "RC:TxtMsg");
		body.put("content", content);
		body.put("extra", "");
		// The message goes to the group address when the target is GROUP, and otherwise to the
		// user's bare JID.
		Element message = DocumentHelper.createElement("message").addAttribute("type", "chat").addAttribute("id", msgId)
				.addAttribute("from", jid(from, "mobile")).addAttribute("to", GROUP.equals(to) ? to + "@group.localhost" : node(to) + "@localhost");
		message.addElement("body").setText(body.toJSONString());
		Console.handle(message.asXML());
		// The 2 ms pause gives each message its own timestamp, which the ordering of history and
		// paging by lastTime depend on.
		Thread.sleep(2);
	}

	static void sql(String sql) throws Exception {
		try (Connection con = DbConnectionManager.getConnection(); Statement stmt = con.createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	/** The messages the server sent to the user's client, waiting up to a second for the count. */
	static List<String> messages(String id, String resource, int count) throws Exception {
		List<String> messages = new ArrayList<>();
		// Polls up to 20 times, 50 ms apart. The list is rebuilt on each pass, so it always
		// reflects the session's whole delivered list.
		for (int i = 0; i < 20 && messages.size() < count; i++) {
			Thread.sleep(50);
			messages.clear();
			// The user must be online on that resource, or there is no session to read from.
			for (String sent : SessionManager.getInstance().getSession(new JID(jid(id, resource))).getDelivered()) {
				if (sent.startsWith("<message")) {
					messages.add(sent);
				}
			}
		}
		return messages;
	}

	static List<List<String>> rows(String sql) throws Exception {
		// Each row becomes a list of its column values as strings, in select order.
		try (Connection con = DbConnectionManager.getConnection(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			List<List<String>> rows = new ArrayList<>();
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getString(i));
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/**
	 * After A writes to B and C writes to the group, A has two conversations. The group comes
	 * first as the newer one, and the pair's id joins both ids, e.g. "7101,7102".
	 */
	@Test
	void conversations() throws Exception {
		send("mrt-c1", A, B, "hello B");
		send("mrt-c2", C, GROUP, "hello team");
		String pair = A + "," + B;

		JSONArray convs = JSON.parseObject(iq(A, "get", "getConversation", "{\"pageSize\":10}")).getJSONArray("conversations");
		assertEquals(2, convs.size(), convs.toString());
		assertEquals(GROUP, convs.getJSONObject(0).getString("targetid"));
		// The group message came from C, so A has one unread in it.
		assertEquals("1", convs.getJSONObject(0).getString("unreadcount"));
		assertEquals(pair, convs.getJSONObject(1).getString("targetid"));

		// A page size of 1 gives only the newest conversation, which for B is the group message
		// from C.
		JSONArray page = JSON.parseObject(iq(B, "get", "getConversationPage", "{\"pageSize\":1}")).getJSONArray("conversations");
		assertEquals(1, page.size());
		assertEquals("User" + C + ":hello team", page.getJSONObject(0).getString("msgcontent"));

		JSONObject items = JSON.parseObject(iq(B, "get", "getConversationItem", "{\"targetIds\":\"" + A + "," + GROUP + "\"}"));
		assertEquals("User" + A, items.getJSONObject(A).getString("targetname"));
		assertEquals("1", items.getJSONObject(A).getString("unreadcount"));
		assertEquals("Team", items.getJSONObject(GROUP).getString("groupName"));

		iq(A, "set", "setConversationTop", "{\"targetid\":\"" + pair + "\",\"istop\":\"1\"}");
		JSONArray top = JSON.parseObject(iq(A, "get", "getTopConversation", "{}")).getJSONArray("conversations");
		assertEquals(1, top.size());
		assertEquals(pair, top.getJSONObject(0).getString("targetid"));
		// A top list asked for with an empty query must match the one asked for with {}.
		assertEquals(top, JSON.parseObject(iq(A, "get", "getTopConversation", "")).getJSONArray("conversations"), "an empty query asks for all");
		convs = JSON.parseObject(iq(A, "get", "getConversation", "{\"pageSize\":10}")).getJSONArray("conversations");
		assertEquals(pair, convs.getJSONObject(0).getString("targetid"), "a pinned conversation comes first");

		assertEquals("{\"result\":0}", iq(A, "set", "deleteConversation", "{\"targetid\":\"" + GROUP + "\"}"));
		// Moves the Redis conversations into social_IMRecentConver. The deleted group row stays
		// there with isdel 1, and the pinned pair has istop 1.
		ConversationRedisCacheUtil.getInstance().run();
		assertEquals(Arrays.asList(Arrays.asList(GROUP, "1", "0"), Arrays.asList(pair, "0", "1")),
				rows("select targetid, isdel, istop from social_IMRecentConver where userid = '" + A + "' order by targetid desc"));
	}

	/**
	 * Takes each entry's opBody JSON and reads its timestamp field, which holds the message id the
	 * assertions compare against.
	 */
	static List<String> msgIds(JSONArray history) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < history.size(); i++) {
			ids.add(JSON.parseObject(history.getJSONObject(i).getString("opBody")).getString("timestamp"));
		}
		return ids;
	}

	/**
	 * h1 and h2 are flushed to the tables, E's Redis entry for the conversation is deleted, and h3
	 * is left in Redis. A page of 2 then gives h3 and h2, and the next page, from the returned
	 * lastTime, gives h1.
	 */
	@Test
	void history() throws Exception {
		send("mrt-h1", D, E, "first words");
		send("mrt-h2", E, D, "second words");
		HistoryMessageRedisCacheUtil.getInstance().run();
		RedisPoolMgr.getInstance().del("history:conv:" + D + "," + E + ":" + E);
		send("mrt-h3", D, E, "third words");
		long now = System.currentTimeMillis();

		String ask = "{\"targetType\":0,\"targetId\":\"" + D + "\",\"pageSize\":2,\"lastTime\":";
		JSONObject page = JSON.parseObject(iq(E, "get", "history", ask + now + "}"));
		assertEquals(Arrays.asList("mrt-h3", "mrt-h2"), msgIds(page.getJSONArray("history")), "Redis first, then the tables");
		page = JSON.parseObject(iq(E, "get", "history", ask + page.getLong("lastTime") + "}"));
		assertEquals(Arrays.asList("mrt-h1"), msgIds(page.getJSONArray("history")));

		assertEquals(Arrays.asList("mrt-h1", "mrt-h3"), msgIds(JSON.parseObject(iq(E, "get", "historyitem",
				"{\"msgIds\":\"mrt-h1,mrt-h3\"}")).getJSONArray("history")));

		// A second flush puts h3 into the tables as well, which the searches read; all three
		// messages contain "words".
		HistoryMessageRedisCacheUtil.getInstance().run();
		JSONObject found = JSON.parseObject(iq(E, "get", "history/search", "{\"targetType\":1,\"targetId\":\"" + D + "\",\"keyword\":\"words\"}"));
		assertEquals(3, found.getIntValue("totalCount"), found.toString());
		JSONObject chats = JSON.parseObject(iq(E, "get", "chat/search", "{\"keyword\":\"third\"}"));
		assertEquals(1, chats.getJSONArray("searchedChat").size(), chats.toString());

		// Deleting for E hides h2 from E only: E's history shows h3 and h1, while D still sees
		// three messages.
		iq(E, "set", "deleteHistoryMsg", "{\"msgId\":\"mrt-h2\"}");
		assertEquals(0, JSON.parseObject(iq(E, "get", "historyitem", "{\"msgIds\":\"mrt-h2\"}")).getJSONArray("history").size());
		assertEquals(Arrays.asList("mrt-h3", "mrt-h1"), msgIds(JSON.parseObject(iq(E, "get", "history", ask.replace("2,", "5,") + now + "}")).getJSONArray("history")));
		assertEquals(3, JSON.parseObject(iq(D, "get", "history", ask.replace(D, E).replace("2,", "5,") + now + "}")).getJSONArray("history").size());

		// The unite id bundles the messages. C, who is in neither conversation, can still read it
		// and gets them oldest first.
		String unite = JSON.parseObject(iq(D, "set", "uniteMsg", "{\"msgIds\":[\"mrt-h3\",\"mrt-h1\"]}")).getString("uniteMsgId");
		assertEquals(Arrays.asList("mrt-h1", "mrt-h3"), msgIds(JSON.parseObject(iq(C, "get", "uniteMsg", "{\"uniteMsgId\":\"" + unite + "\"}")).getJSONArray("history")));
	}

	@Test
	void readReceiptsAndTheirMoveToTheDatabase() throws Exception {
		send("mrt-r1", F, I, "read me");
		send("mrt-r2", F, I, "later");
		MsgReadUtil.getInstance().updateMsgReadStatus("mrt-r1", I);

		assertEquals("{\"mrt-r1\":[\"" + I + "\"],\"mrt-r2\":[]}", iq(F, "get", "getMsgRead", "[\"mrt-r1\",\"mrt-r2\"]"));
		JSONObject info = JSON.parseObject(iq(F, "get", "getMsgReadInfo", "{\"msgids\":\"mrt-r1,mrt-r2\"}"));
		assertEquals("{\"read\":[\"" + I + "\"],\"unread\":[]}", info.getString("mrt-r1"));
		assertEquals("{\"read\":[],\"unread\":[\"" + I + "\"]}", info.getString("mrt-r2"));

		// Moves the read records into social_IMMsgRead with status 0; once the Redis key is
		// deleted, the answer comes from that table.
		new TransMsgReadFromRedisToDB().run();
		assertEquals(Arrays.asList(Arrays.asList(I, "0")), rows("select receiverid, status from social_IMMsgRead where msgid = 'mrt-r1'"));
		RedisPoolMgr.getInstance().del("msgread:mrt-r1");
		assertEquals("{\"mrt-r1\":[\"" + I + "\"]}", iq(F, "get", "getMsgRead", "[\"mrt-r1\"]"), "read from the table once Redis lost it");
	}

	/**
	 * Registering a token and setting isPush writes the device row. A target's pushValue is 0
	 * until it is set, an empty query lists the muted targets, and pushUnregister sets the token
	 * to -1.
	 */
	@Test
	void pushSettings() throws Exception {
		iq(F, "set", "pushRegister", "{\"token\":\"tok-1\",\"type\":\"110\",\"language\":\"en\",\"packageName\":\"com.mrt\"}");
		iq(F, "set", "userpushSetting", "{\"isPush\":\"1\"}");
		String device = "select devicetype, token, pushStatus from OFPUSHDEVICE where userid = '" + node(F) + "'";
		assertEquals(Arrays.asList(Arrays.asList("110", "tok-1", "1")), rows(device));

		iq(F, "set", "pushSetting", "{\"targetType\":\"1\",\"targetId\":\"" + G + "\",\"pushValue\":\"1\"}");
		assertEquals("1", JSON.parseObject(iq(F, "get", "pushSetting", "{\"targetType\":\"1\",\"targetId\":\"" + G + "\"}")).getString("pushValue"));
		assertEquals("0", JSON.parseObject(iq(F, "get", "pushSetting", "{\"targetType\":\"1\",\"targetId\":\"" + H + "\"}")).getString("pushValue"));
		assertEquals(G, JSON.parseObject(iq(F, "get", "pushSetting", "{}")).getJSONArray("nopushUsers").getJSONObject(0).getString("targetId"));

		iq(F, "set", "refreshbadge", "{\"badge\":3}");
		// The badge count is kept in Redis under the user's node.
		assertEquals("3", RedisPoolMgr.getInstance().get("apns:badge:" + node(F)));

		iq(F, "set", "pushUnregister", "{}");
		assertEquals("-1", rows(device).get(0).get(1));
	}

	/**
	 * G is online so that it receives the ding notices. The ding rows are inserted by hand, one
	 * ding with receivers H and I, and its id is read back from the table.
	 */
	@Test
	void dings() throws Exception {
		Console.handle("<presence from='" + jid(G, "mobile") + "'/>");
		send("mrt-d1", G, H, "{\"para\":{\"ding\":{\"content\":\"Report due\"}}}");
		sql("insert into mobile_ding (sendid, content, messageid, operate_date, isdel) values ('" + G + "', 'Report due', 'mrt-d1', '2026-01-01 10:00:00', 0)");
		String id = rows("select id from mobile_ding where messageid = 'mrt-d1'").get(0).get(0);
		sql("insert into mobile_dingReciver (dingid, userid, confirm, isdel) values (" + id + ", '" + H + "', 'false', 0), (" + id + ", '" + I + "', 'false', 0)");

		JSONArray list = JSON.parseObject(iq(H, "get", "ding", "{\"method\":\"getDingList\"}")).getJSONArray("dingList");
		assertEquals(1, list.size());
		assertEquals(2, list.getJSONObject(0).getJSONArray("dingRecivers").size());
		assertEquals("Report due", JSON.parseObject(iq(H, "get", "ding", "{\"method\":\"getDingDetail\",\"ding_id\":" + id + "}")).getString("content"));

		// The confirmation sends G an FW:CountMsg message; messages(G, "mobile", n) waits until G
		// has n messages.
		assertEquals(1, JSON.parseObject(iq(H, "set", "ding", "{\"method\":\"confirm\",\"dingId\":" + id + "}")).getIntValue("success"));
		assertTrue(messages(G, "mobile", 1).get(0).contains("FW:CountMsg"), messages(G, "mobile", 1).toString());
		JSONObject confirms = JSON.parseObject(iq(G, "get", "ding", "{\"method\":\"getDingConfirmDetail\",\"dingId\":" + id + "}"));
		assertEquals("[\"" + H + "\"]", confirms.getString("confirmList"));
		assertEquals("[\"" + I + "\"]", confirms.getString("unconfirmList"));

		assertEquals(1, JSON.parseObject(iq(I, "set", "ding", "{\"method\":\"reply\",\"dingId\":" + id + ",\"content\":\"on it\"}")).getIntValue("success"));
		assertTrue(messages(G, "mobile", 2).get(1).contains("on it"), messages(G, "mobile", 2).toString());
		assertEquals("on it", JSON.parseObject(iq(G, "get", "ding", "{\"method\":\"getDingReplyDetail\",\"dingId\":\"" + id + "\"}"))
				.getJSONArray("dingReplys").getJSONObject(0).getString("content"));

		assertEquals(0, JSON.parseObject(iq(H, "set", "ding", "{\"method\":\"delete\",\"dingId\":" + id + "}")).getIntValue("success"), "only the sender deletes");
		assertEquals(1, JSON.parseObject(iq(G, "set", "ding", "{\"method\":\"delete\",\"dingId\":" + id + "}")).getIntValue("success"));
		assertEquals(0, JSON.parseObject(iq(H, "get", "ding", "{\"method\":\"getDingList\"}")).getJSONArray("dingList").size());
		// Once the ding is deleted, a reply to it is refused with 0.
		assertEquals(0, JSON.parseObject(iq(I, "set", "ding", "{\"method\":\"reply\",\"dingId\":" + id + ",\"content\":\"late\"}")).getIntValue("success"));
		// The deletion also tells G, as its third message.
		assertTrue(messages(G, "mobile", 3).get(2).contains("delete"), messages(G, "mobile", 3).toString());
		assertEquals("RC:TxtMsg", RedisPoolMgr.getInstance().hget("history:msg:mrt-d1", "objectName"), "the ding message is plain text again");
	}

	/**
	 * The message is flushed to the tables before it is collected; deleting it by msgIds takes it
	 * off the list.
	 */
	@Test
	void messageCollection() throws Exception {
		send("mrt-m1", H, I, "keep this");
		HistoryMessageRedisCacheUtil.getInstance().run();
		iq(I, "set", "msg/collect", "{\"method\":\"saveMsgCollect\",\"msgId\":\"mrt-m1\",\"className\":\"RC:TxtMsg\",\"msgContent\":\"keep this\",\"collectSource\":\"chat\"}");
		JSONObject collected = JSON.parseObject(iq(I, "get", "msg/collect", "{}"));
		assertEquals(1, collected.getJSONArray("msgList").size(), collected.toString());
		assertEquals("mrt-m1", collected.getJSONArray("msgList").getJSONObject(0).getString("msgId"));
		iq(I, "set", "msg/collect", "{\"method\":\"deleteMsgCollect\",\"msgIds\":\"mrt-m1\"}");
		assertFalse(iq(I, "get", "msg/collect", "{}").contains("mrt-m1"));
	}

	/**
	 * sessionClose from A's mobile closes A's pc session. The pc first gets a closeSession message
	 * from the mobile JID at the confirm subdomain, and the mobile session stays open.
	 */
	@Test
	void sessionCloseAndClientOnline() throws Exception {
		LocalClientSession pc = Console.handle("<presence from='" + jid(A, "pc") + "'/>");
		LocalClientSession mobile = Console.handle("<presence from='" + jid(A, "mobile") + "'/>");
		assertEquals(null, iq(A, "set", "sessionClose", "{}"));
		assertTrue(pc.isClosed());
		assertTrue(pc.getDelivered().get(0).contains("from=\"" + jid(A, "mobile").replace("@localhost", "@confirm.localhost") + "\"")
				&& pc.getDelivered().get(0).contains("closeSession"), pc.getDelivered().toString());
		assertFalse(mobile.isClosed());

		// B adds A to its roster, so B may ask about A's status; C is not a contact and gets an
		// empty answer.
		Console.handle("<iq type='set' id='r1' from='" + jid(B, "mobile") + "'><query xmlns='jabber:iq:roster'><item jid='" + node(A) + "@localhost'/></query></iq>");
		String ask = "{\"username\":\"" + node(A) + "\"}";
		assertEquals("{\"isOnline\":\"true\"}", iq(B, "get", "ClientOnline", ask));
		Console.handle("<presence type='unavailable' from='" + jid(A, "mobile") + "'/>");
		assertEquals("{\"isOnline\":\"false\"}", iq(B, "get", "ClientOnline", ask));
		assertEquals("", iq(C, "get", "ClientOnline", ask), "only a contact is told");
	}

	/** Calls the HTTP service with the headers signed by the secret; gives the status and the body. */
	static String http(String secret, long time, String query) throws Exception {
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + ServerStarter.getHttpPort()
				+ "/plugins/multirouter/httpservice/api/msg?" + query).openConnection();
		String timestamp = String.valueOf(time);
		con.setRequestProperty("udid", "mrt-udid");
		con.setRequestProperty("timestamp", timestamp);
		// The sign is the SHA-1 hex of secret + udid + timestamp, so a wrong secret or an old time
		// gives a different sign.
		con.setRequestProperty("sign", org.apache.commons.codec.digest.DigestUtils.sha1Hex(secret + "mrt-udid" + timestamp));
		// For status 400 and above the error stream is read, so the body of any status can be
		// returned as "status body".
		java.io.InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		return con.getResponseCode() + " " + (in == null ? "" : org.apache.commons.io.IOUtils.toString(in, "UTF-8"));
	}

	static JSONObject call(String query) throws Exception {
		// Signs with the secret the server expects and the current time, and fails unless the
		// status is 200.
		String answer = http("s3cret", System.currentTimeMillis(), query);
		assertTrue(answer.startsWith("200 "), answer);
		// substring(4) drops the leading "200 ".
		return JSON.parseObject(answer.substring(4));
	}

	static String enc(String json) throws Exception {
		return java.net.URLEncoder.encode(json, "UTF-8");
	}

	/**
	 * J sends K one message, which is flushed to the tables, and then each HTTP method is called
	 * with a fresh signature. day is today as yyyy-MM-dd and is used for the date ranges.
	 */
	@Test
	void httpService() throws Exception {
		long now = System.currentTimeMillis();
		send("mrt-s1", J, K, "servlet words");
		HistoryMessageRedisCacheUtil.getInstance().run();
		ConversationRedisCacheUtil.getInstance().run();
		String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(now));

		assertEquals(1, call("method=getUserConversationList&userId=" + J + "&pageNumber=1&pageSize=10").getJSONObject("conversation").getJSONArray("conversations").size());
		assertEquals(1, call("method=getMsg&userId=" + K + "&msgIds=mrt-s1").getJSONArray("data").size());
		// The range covers the whole day, up to 23:59:59.999.
		assertEquals("1", call("method=searchHistoryMsg&startTime=" + enc(day + " 00:00:00") + "&endTime=" + enc(day + " 23:59:59.999") + "&fromUserIds=" + J).getString("totalCount"));
		assertEquals(J, call("method=getMsgsInfo&params=" + enc("{\"msgIds\":\"mrt-s1\"}")).getJSONArray("msgs").getJSONObject(0).getString("fromUserId"));
		String unite = JSON.parseObject(iq(K, "set", "uniteMsg", "{\"msgIds\":[\"mrt-s1\"]}")).getString("uniteMsgId");
		assertEquals(1, call("method=searchUniteMsg&uniteMsgId=" + unite).getJSONArray("msgList").size());
		assertEquals(1, call("method=messageManager&params=" + enc("{\"id\":\"" + J + "\",\"searchType\":\"1\"}")).getIntValue("totalCount"));
		assertEquals("true", call("method=messageManager&params=" + enc("{\"id\":\"" + J + "\",\"searchType\":\"13\",\"userId\":\"" + A
				+ "\",\"groupIds\":\"" + GROUP + "\"}")).getString("isGroupMember"));
		assertEquals(1, call("method=MsgStatistic&params=" + enc("{\"userIds\":\"" + J + "\",\"searchType\":\"date\",\"fromDate\":\"" + day
				+ "\",\"toDate\":\"" + day + "\"}")).getJSONArray("data").size());
		// a user who only received messages has used the messaging
		sql("insert into OFMSGSTATISTICDAY (userId, day, month, year, sendCount, receiveCount) values ('" + K + "', '" + day + "', '" + day.substring(0, 7) + "', '" + day.substring(0, 4) + "', 0, 3)");
		assertEquals("1", call("method=MsgStatistic&params=" + enc("{\"userIds\":\"" + K + "\",\"searchType\":\"message\",\"fromDate\":\"" + day
				+ "\",\"toDate\":\"" + day + "\"}")).getJSONArray("data").getJSONObject(0).getString("usedMessage"));

		assertEquals(200, call("method=msgPushSet&userId=" + J + "&pushStatus=1").getIntValue("code"));
		assertEquals("1", call("method=getMsgPushSet&userId=" + J).getString("pushStatus"));
		assertEquals("0", call("method=getMsgPushSet&userId=" + K).getString("pushStatus"));
		// The answer is "0", and the row count below shows the token was stored anyway.
		assertEquals("0", call("method=pushRegister&userId=" + K + "&token=tok-k&type=110&language=en&packageName=com.mrt").getString("success"));
		assertEquals(1, rows("select token from OFPUSHDEVICE where token = 'tok-k'").size());
		call("method=setGroupInviterUserIds&params=" + enc("{\"userIds\":\"" + J + "\"}"));
		assertEquals(J, org.jivesoftware.util.JiveGlobals.getProperty("group.joinGroup.inviter.users"));

		// The row is marked with isdel 1 rather than removed.
		assertTrue(call("method=deleteMsg&msgId=mrt-s1&fromUserId=" + J + "&targetId=" + K + "&targetType=1").getBooleanValue("result"));
		assertEquals("1", rows("select isdel from HistoryMsg where msgid = 'mrt-s1'").get(0).get(0));
		call("method=deleteConv&userIds=" + J);
		assertEquals(0, call("method=getUserConversationList&userId=" + J + "&pageNumber=1&pageSize=10").getJSONObject("conversation").getJSONArray("conversations").size());
		// deleteHistoryMsg answers with a task id, and that task's progress counts one user.
		String task = call("method=deleteHistoryMsg&userIds=" + K).getString("taskId");
		assertEquals("1", call("method=getTaskProgress&taskId=" + task).getString("allUserCount"));

		// A wrong secret and a timestamp ten minutes old both get status 200 with an empty body.
		assertEquals("200 ", http("wrong-secret", now, "method=getMsg&userId=" + K + "&msgIds=mrt-s1"), "a wrong signature gets nothing");
		assertEquals("200 ", http("s3cret", now - 10 * 60 * 1000L, "method=getMsg&userId=" + K + "&msgIds=mrt-s1"), "an old signature gets nothing");
		assertTrue(http("s3cret", now, "method=noSuchMethod").startsWith("404 "));
	}

	/**
	 * Flushes one message and checks every table it lands in. Then it seeds old rows and runs the
	 * cleanup tasks and the statistics task directly.
	 */
	@Test
	void scheduledFlushesAndCleanUps() throws Exception {
		send("mrt-f1", L, M, "flushed");
		HistoryMessageRedisCacheUtil.getInstance().run();
		ConversationRedisCacheUtil.getInstance().run();
		// For a one-to-one chat, GroupId is "from-to", e.g. "7112-7113", and targetType is 1.
		assertEquals(Arrays.asList(Arrays.asList(L, M, "1", L + "-" + M)), rows("select fromUserId, targetId, targetType, GroupId from HistoryMsg where msgid = 'mrt-f1'"));
		assertEquals(1, rows("select id from HistoryMsgRecently where msgid = 'mrt-f1'").size());
		// One rights row for each party.
		assertEquals(2, rows("select userId from Social_historyMsgRight where msgid = 'mrt-f1'").size());
		assertEquals(Arrays.asList(Arrays.asList(L, "User" + L + ":flushed"), Arrays.asList(M, "User" + L + ":flushed")),
				rows("select userid, msgcontent from social_IMRecentConver where targetid = '" + L + "," + M + "' order by userid"));

		// history older than optimize.msg.history.expire.day goes, and rights kept twice are kept once
		sql("insert into HistoryMsg (msgid, GroupId, dateTime) values ('mrt-old', 'mrt-g', '2000-01-01 10:00:00.000')");
		sql("insert into Social_historyMsgRight (userId, msgId, isdel, datetime) values ('" + L + "', 'mrt-f1', 0, '2000-01-01')");
		// With a 30-day expiry the old row goes and the new one stays. The extra rights row for L
		// is also removed, leaving two.
		org.jivesoftware.util.JiveGlobals.setProperty("optimize.msg.history.expire.day", "30");
		new DeleteHistoryMsgTimerTask().run();
		assertEquals(0, rows("select id from HistoryMsg where msgid = 'mrt-old'").size());
		assertEquals(1, rows("select id from HistoryMsg where msgid = 'mrt-f1'").size());
		assertEquals(2, rows("select userId from Social_historyMsgRight where msgid = 'mrt-f1'").size());

		// audit and push logs past auditlog.keep.days go, and HistoryMsgRecently keeps 7 days a conversation
		long old = System.currentTimeMillis() - 10 * 24 * 3600 * 1000L;
		sql("insert into ofSecurityAuditLog (username, entryStamp, summary, node) values ('mrt', " + old + ", 's', 'n'), ('mrt', " + System.currentTimeMillis() + ", 's', 'n')");
		sql("insert into ofpushlog (username, entryStamp) values ('mrt', " + old + ")");
		// The second row is more than seven days newer than the first, so only the newer one
		// stays.
		sql("insert into HistoryMsgRecently (msgid, GroupId, dateTime) values ('mrt-r-old', 'mrt-g', '2020-01-01 10:00:00.000'), ('mrt-r-new', 'mrt-g', '2020-01-20 10:00:00.000')");
		new DeleteOldRecentlyTimerTask().run();
		assertEquals(1, rows("select msgID from ofSecurityAuditLog where username = 'mrt'").size());
		assertEquals(0, rows("select id from ofpushlog where username = 'mrt'").size());
		assertEquals(Arrays.asList(Arrays.asList("mrt-r-new")), rows("select msgid from HistoryMsgRecently where GroupId = 'mrt-g'"));

		// yesterday's counts move from Redis into the statistics tables
		String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		// The day's queue names the hash key holding L's counts, which is how the task finds the
		// hashes to read.
		redis.zadd("msg:statistic:queue:" + yesterday, 1L, "msg:statistic:" + yesterday + ":" + L, -1);
		redis.hincrBy("msg:statistic:" + yesterday + ":" + L, "sendCount", 2);
		redis.hincrBy("msg:statistic:" + yesterday + ":" + L, "receiveCount", 1);
		// The task writes yesterday's counts into the day table and also into the month table.
		new MessageStatisticsUtil().run();
		assertEquals(Arrays.asList(Arrays.asList(yesterday, "2", "1")), rows("select day, sendCount, receiveCount from OFMSGSTATISTICDAY where userId = '" + L + "'"));
		assertEquals(Arrays.asList(Arrays.asList("2", "1")), rows("select sendCount, receiveCount from OFMSGSTATISTICMONTH where userId = '" + L + "'"));
	}
}
