/*
 * Drives the group plugin end to end on an embedded host. Four users are created and logged in
 * once, and each test then talks to the server through Console.handle IQs, chat stanzas or signed
 * HTTP requests. Each test checks the reply JSON, the notices delivered to other members'
 * sessions, the group store and the database. iq gives every request a fresh id, polls the
 * sender's delivered list for the matching result and parses the JSON inside its query element.
 * Every test starts its own group through createGroup, so no test relies on another test's groups,
 * only on the shared users and the udid suffix.
 */
package org.jivesoftware.openfire.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.jivesoftware.openfire.starter.Console;
import org.jivesoftware.openfire.starter.ServerStarter;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GroupPluginTest {

	/**
	 * Prefix of every query namespace; iq appends the sub-namespace, so ns "group/tag" becomes NS
	 * + "group/tag".
	 */
	private static final String NS = "http://zalmevel.com.cn/";
	/**
	 * Set once in startHost to "|" plus the system udid, and appended to every short id to form
	 * the user's node, e.g. "1001" becomes "1001|<udid>".
	 */
	private static String udid;
	/**
	 * Counter behind the IQ ids; iq increments it before use, so ids run i1, i2, and so on, and
	 * each reply can be matched to its own request.
	 */
	private static int ids = 0;

	@BeforeAll
	static void startHost() throws Exception {
		// The host must be running before users or properties can be written to its stores.
		ServerStarter.start();
		udid = "|" + ServerInfo.SYSTEM_UDID;
		// The HTTP tests sign their requests with this same value, so it must be in place before
		// any servlet call.
		JiveGlobals.setProperty("serverSecret", "test-secret");
		// Each entry is "id:name", split on ":" into the short id and the display name; the
		// display name is what the pinyin test later finds in the search column.
		for (String user : new String[] { "1001:张三", "1002:李四", "1003:王五", "1004:赵六" }) {
			UserManager.getInstance().createUser(user.split(":")[0] + udid, "secret", user.split(":")[1], null);
			// Logging every user in here gives each of them a live session, so notices reach even
			// the users a test never sends from.
			session(user.split(":")[0]);
		}
	}

	@AfterAll
	static void cleanRedis() {
		// Only tag keys ending with this run's udid are matched, so other data in the shared Redis
		// is left alone.
		Set<String> keys = RedisPoolMgr.getInstance().Keys("group:user:tag:*" + udid);
		if (!keys.isEmpty()) {
			RedisPoolMgr.getInstance().batchDel(keys);
		}
	}

	private static LocalClientSession session(String id) throws Exception {
		// A presence from id|udid@localhost/mobile opens or returns the session; other helpers
		// call this again just to reach an online user's delivered list.
		return Console.handle("<presence from='" + id + udid + "@localhost/mobile'/>");
	}

	/** Sends an IQ from the user; the JSON of the reply's query (null when it has none). */
	private static JSONObject iq(String id, String ns, String type, String json) throws Exception {
		// The match below wraps the id in quotes, so a search for "i1" does not pick up the reply
		// to "i10".
		String iqId = "i" + (++ids);
		List<String> delivered = Console.handle("<iq type='" + type + "' id='" + iqId + "' from='" + id + udid
				+ "@localhost/mobile'><query xmlns='" + NS + ns + "'>" + json + "</query></iq>").getDelivered();
		// The reply may arrive on another thread, so await polls the live delivered list until an
		// <iq> carrying this id shows up, failing after about five seconds.
		String reply = await(() -> delivered.stream().filter(s -> s.startsWith("<iq") && s.contains("\"" + iqId + "\"")).findFirst().orElse(null));
		// Every call expects a result IQ; refusals come back as a result with an error field in
		// the JSON, not as an error IQ.
		assertTrue(reply.contains("type=\"result\""), reply);
		// The JSON sits between <query> and </query>, and 7 is the length of "<query>"; a reply
		// without a query element gives null.
		return reply.contains("<query>") ? JSON.parseObject(reply.substring(reply.indexOf("<query>") + 7, reply.indexOf("</query>"))) : null;
	}

	private static JSONObject group(String id, String json) throws Exception {
		// Lets callers write JSON with single quotes: each ' becomes ", so no value may contain a
		// quote of its own.
		return iq(id, "group", "set", json.replace('\'', '"'));
	}

	/**
	 * Polls up to 100 times, 50 ms apart, which is about five seconds; null and Boolean.FALSE both
	 * mean keep waiting, so a supplier may return either a found value or a boolean.
	 */
	private static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T found = value.get();
			if (found != null && !Boolean.FALSE.equals(found)) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a notice of the group, of the type, on the user's session. */
	private static void notice(String id, String gid, int type) throws Exception {
		// session returns the user's already open session, and its list is read live inside the
		// poll.
		List<String> delivered = session(id).getDelivered();
		// Looks for a stanza whose text contains "@group.localhost/<gid>" followed by a quote, and
		// "type":<type>}. For gid g1 and type 4, it needs both @group.localhost/g1" and "type":4}.
		await(() -> delivered.stream().anyMatch(s -> s.contains("@group.localhost/" + gid + "\"") && s.contains("\"type\":" + type + "}")));
	}

	private static String createGroup(String... members) throws Exception {
		// 1001 always creates the group and so becomes its admin. The members are joined with the
		// udid between them, so "1002", "1003" become ['1002|udid','1003|udid'].
		JSONObject created = group("1001", "{'method':'createGroup','groupName':'技术部','members':['" + String.join(udid + "','", members) + udid + "']}");
		return created.getString("groupId");
	}

	/**
	 * Takes one group through its whole life: creation, reading, member changes, renaming,
	 * managers, admin handover, eight settings, search, exit and deletion. Each step waits for the
	 * notice type the test pairs with it, so the next step sees the change.
	 */
	@Test
	void groupManagementOverIq() throws Exception {
		String gid = createGroup("1002", "1003");
		notice("1003", gid, 1);
		// Any member may read the group info; 1004 is not yet a member, so its read below gets an
		// error field instead.
		JSONObject info = iq("1002", "group", "get", "{\"groupId\":\"" + gid + "\"}");
		assertEquals("技术部", info.getString("groupName"));
		assertEquals(3, info.getJSONArray("members").size());
		assertEquals("[\"1001" + udid + "\"]", info.getJSONArray("admins").toJSONString());
		assertEquals("not group member.", iq("1004", "group", "get", "{\"groupId\":\"" + gid + "\"}").getString("error"));

		group("1001", "{'method':'addGroupUsers','groupId':'" + gid + "','members':['1004" + udid + "']}");
		notice("1004", gid, 1);
		group("1001", "{'method':'deleteGroupUsers','groupId':'" + gid + "','members':['1004" + udid + "']}");
		// After the removal, both the removed user and a remaining member receive the same notice
		// type.
		notice("1004", gid, 4);
		notice("1002", gid, 4);
		group("1001", "{'method':'changeGroupName','groupId':'" + gid + "','groupName':'研发部'}");
		notice("1002", gid, 3);
		group("1001", "{'method':'setManager','groupId':'" + gid + "','groupManagers':['1002" + udid + "']}");
		notice("1003", gid, 8);
		group("1001", "{'method':'cancelManagers','groupId':'" + gid + "','groupManagers':['1002" + udid + "']}");
		notice("1003", gid, 9);
		// From here on 1002 is the admin, which is why the settings below are sent by 1002 and not
		// by 1001.
		group("1001", "{'method':'changeGroupAdmin','groupId':'" + gid + "','admins':'1002" + udid + "'}");
		notice("1003", gid, 6);
		// Each row holds the method, the field, the value sent and the notice type expected. The
		// reply must echo the value, and the later get must return it.
		String[][] switches = { { "setDisableMsgRead", "isDisableMsgRead", "true", "12" }, { "setDisableWords", "isDisableWords", "true", "13" },
				{ "setGroupIcon", "groupIconUrl", "http://icon", "7" }, { "setCommonMembersAddGroupUser", "isCommonMembersAddGroupUser", "false", "14" },
				{ "setQRCodeAddGroupUser", "isDRCodeAddGroupUser", "false", "15" }, { "setMaxGroupMember", "maxGroupMember", "50", "20" },
				{ "seeHistoryMsg", "seeHistoryMsg", "10", "11" }, { "setSecretGroupChat", "secretGroupType", "2", "21" } };
		for (String[] s : switches) {
			JSONObject set = group("1002", "{'method':'" + s[0] + "','groupId':'" + gid + "','" + s[1] + "':'" + s[2] + "'}");
			assertEquals(s[2], set.getString(s[1]), s[0]);
			notice("1003", gid, Integer.parseInt(s[3]));
		}
		// A plain member reads the group back after all the settings, which proves each value was
		// stored and not only echoed.
		info = iq("1003", "group", "get", "{\"groupId\":\"" + gid + "\"}");
		for (String[] s : switches) {
			assertEquals(s[2], info.getString(s[1]), s[0]);
		}
		assertEquals("[\"1002" + udid + "\"]", info.getJSONArray("admins").toJSONString());
		// A part of the new name is enough for the search to find the renamed group, and it comes
		// first in allGroups.
		assertEquals(gid, group("1003", "{'method':'getAllGroups','groupName':'研发'}").getJSONArray("allGroups").getJSONObject(0).getString("groupId"));

		// The creator leaves first; 1002, now the admin, can then delete the group.
		group("1001", "{'method':'exitGroup','groupId':'" + gid + "'}");
		notice("1003", gid, 2);
		group("1002", "{'method':'deleteGroup','groupId':'" + gid + "'}");
		notice("1003", gid, 10);
		// Deletion first marks the group with deleteGroup=true while it can still be read; the
		// members go later.
		assertEquals("true", GroupManager.getInstance().getGroup(gid, true).getProperties().get("deleteGroup"));
		// the members are removed on a pool thread: read the group afresh each time
		await(() -> {
			try {
				return GroupManager.getInstance().getGroup(gid, true).getAll().isEmpty();
			} catch (GroupNotFoundException e) {
				return true;
			}
		});
	}

	/**
	 * Checks what plain members and managers cannot do. Plain members may not remove users or
	 * delete the group. A non-member named as manager gets no rights, an unknown new admin fails,
	 * and manager rights do not pass between ids that share characters.
	 */
	@Test
	void plainMemberIsRefused() throws Exception {
		String gid = createGroup("1002", "1003");
		assertEquals("not allowed to change.", group("1002", "{'method':'deleteGroupUsers','groupId':'" + gid + "','members':['1003" + udid + "']}").getString("error"));
		assertEquals("not allowed to change.", group("1003", "{'method':'deleteGroup','groupId':'" + gid + "'}").getString("error"));
		// The refused removal left all three members in place.
		assertEquals(3, GroupManager.getInstance().getGroup(gid, true).getAll().size());
		// only a member becomes a manager, and an unknown new admin is an error
		group("1001", "{'method':'setManager','groupId':'" + gid + "','groupManagers':['1004" + udid + "']}");
		assertEquals("not allowed to change.", group("1004", "{'method':'changeGroupName','groupId':'" + gid + "','groupName':'x'}").getString("error"));
		assertEquals("change group admin failed.", group("1001", "{'method':'changeGroupAdmin','groupId':'" + gid + "','admins':'1009" + udid + "'}").getString("error"));
		// a member whose name is part of a manager's name is no manager
		UserManager.getInstance().createUser("002" + udid, "secret", "钱七", null);
		group("1001", "{'method':'addGroupUsers','groupId':'" + gid + "','members':['002" + udid + "']}");
		group("1001", "{'method':'setManager','groupId':'" + gid + "','groupManagers':['1002" + udid + "']}");
		assertEquals("not allowed to change.", group("002", "{'method':'changeGroupName','groupId':'" + gid + "','groupName':'x'}").getString("error"));
	}

	/**
	 * Asks twice for a secret chat with the same target: the first call creates the group and the
	 * second returns the same group id.
	 */
	@Test
	void secretChatIsFoundOnceMade() throws Exception {
		JSONObject made = group("1003", "{'method':'getSecretChat','targetId':'1004" + udid + "'}");
		// The target id comes back without the udid suffix.
		assertEquals("1004", made.getString("secretGroupTargetId"));
		assertEquals("1", GroupManager.getInstance().getGroup(made.getString("groupId")).getProperties().get("secretGroupType"));
		assertEquals(made.getString("groupId"), group("1003", "{'method':'getSecretChat','targetId':'1004" + udid + "'}").getString("groupId"));
	}

	/**
	 * The serverFun namespace takes an empty query and answers with feature flags given as
	 * strings.
	 */
	@Test
	void serverFeatures() throws Exception {
		JSONObject features = iq("1001", "serverFun", "get", "");
		assertEquals("1", features.getString("setGroupIcon"));
		assertEquals("0", features.getString("onlineStatus"));
		assertEquals("0", features.getString("isGBK"));
	}

	@Test
	void groupNoticesAreSavedAndListed() throws Exception {
		String gid = createGroup("1002");
		// success carries the new notice's id, which must be positive.
		long id = iq("1001", "group/notice", "set", "{\"method\":\"saveGroupNotice\",\"data\":{\"groupId\":\"" + gid + "\",\"content\":\"周五发版\",\"sendId\":\"1001\"}}").getLongValue("success");
		assertTrue(id > 0);
		// only a member saves, under his own id, and only a member reads them
		assertEquals(0, iq("1003", "group/notice", "set", "{\"method\":\"saveGroupNotice\",\"data\":{\"groupId\":\"" + gid + "\",\"content\":\"x\",\"sendId\":\"1003\"}}").getLongValue("success"));
		// 1002 is a member but sends under 1001's id, so the save is refused with 0.
		assertEquals(0, iq("1002", "group/notice", "set", "{\"method\":\"saveGroupNotice\",\"data\":{\"groupId\":\"" + gid + "\",\"content\":\"x\",\"sendId\":\"1001\"}}").getLongValue("success"));
		assertEquals(0, iq("1003", "group/notice", "get", "{\"method\":\"getGroupNoticeList\",\"groupId\":\"" + gid + "\"}").getJSONArray("groupNoticeList").size());
		JSONObject notice = iq("1002", "group/notice", "get", "{\"method\":\"getGroupNoticeList\",\"groupId\":\"" + gid + "\"}").getJSONArray("groupNoticeList").getJSONObject(0);
		// The listed id is the same number that the save returned, given as a string.
		assertEquals(String.valueOf(id), notice.getString("id"));
		assertEquals("周五发版", notice.getString("content"));
	}

	@Test
	void groupTags() throws Exception {
		String gid = createGroup("1002");
		String get = "{\"groupId\":\"" + gid + "\"}";
		// tagValues takes a comma list, here giving two tags; setTagValue then adds a third, hence
		// the count of 3.
		iq("1002", "group/tag", "set", "{\"method\":\"setTagValues\",\"groupId\":\"" + gid + "\",\"tagValues\":\"工作,项目\"}");
		iq("1002", "group/tag", "set", "{\"method\":\"setTagValue\",\"groupId\":\"" + gid + "\",\"tagValue\":\"常用\"}");
		assertEquals(3, iq("1002", "group/tag", "get", get).getJSONArray("tagValues").size());
		// The key is the pinyin of one tag, so the search runs on the converted tag values and
		// returns that tag with its group.
		JSONObject found = iq("1002", "group/tag", "set", "{\"method\":\"searchGroupTag\",\"groupTag\":\"xiangmu\"}").getJSONArray("groups").getJSONObject(0);
		assertEquals(gid, found.getString("groupId"));
		assertEquals("项目", found.getString("tagValue"));
		// deleteGroupTag removes a tag from this group, and deleteTag is sent with no groupId at
		// all; together they leave only one tag.
		iq("1002", "group/tag", "set", "{\"method\":\"deleteGroupTag\",\"groupId\":\"" + gid + "\",\"tagValue\":\"工作\"}");
		iq("1002", "group/tag", "set", "{\"method\":\"deleteTag\",\"tagValue\":\"常用\"}");
		assertEquals("[\"项目\"]", iq("1002", "group/tag", "get", get).getJSONArray("tagValues").toJSONString());
		// setTagValues without a tagValues field clears every tag of the group.
		iq("1002", "group/tag", "set", "{\"method\":\"setTagValues\",\"groupId\":\"" + gid + "\"}");
		assertEquals(0, iq("1002", "group/tag", "get", get).getJSONArray("tagValues").size());
	}

	@Test
	void groupMineAnswersAsItsCodeSays() throws Exception {
		// The request carries a GroupMine element, not query; a get is answered with an empty
		// result IQ addressed back to the sender.
		List<String> delivered = Console.handle("<iq type='get' id='mine1' from='1001" + udid + "@localhost/mobile'><GroupMine xmlns='" + NS + "group/mine'/></iq>").getDelivered();
		assertTrue(delivered.contains("<iq type=\"result\" id=\"mine1\" to=\"1001" + udid + "@localhost/mobile\"/>"), delivered.toString());
		// A set to the same namespace is refused with an error field in the query.
		assertEquals("iq请求的类型不正确", iq("1001", "group/mine", "set", "").getString("error"));
	}

	@Test
	void chatMessageReachesEveryMember() throws Exception {
		String gid = createGroup("1002", "1003");
		// The message is addressed to the group. Each member, the sender included, gets a copy
		// with the same id, from the sender's node at the group domain with the group id as
		// resource.
		Console.handle("<message type='chat' id='hello1' from='1002" + udid + "@localhost/mobile' to='" + gid + "@group.localhost'><body>大家好</body></message>");
		for (String id : new String[] { "1001", "1002", "1003" }) {
			List<String> delivered = session(id).getDelivered();
			await(() -> delivered.stream().anyMatch(s -> s.contains("id=\"hello1\"") && s.contains("from=\"1002" + udid + "@group.localhost/" + gid + "\"")
					&& s.contains("<body>大家好</body>")));
		}
		// 1004 is not in this group, so none of its stanzas mention the id.
		assertFalse(session("1004").getDelivered().stream().anyMatch(s -> s.contains("hello1")));
	}

	/**
	 * Returns the body on status 200, otherwise the status code as text. The udid, timestamp and
	 * sign headers are the ones the service checks.
	 */
	private static String http(String timestamp, String sign, String query) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerStarter.getHttpPort()
				+ "/plugins/group/httpservice/api/group?" + query).openConnection();
		con.setRequestProperty("udid", "dev1");
		con.setRequestProperty("timestamp", timestamp);
		con.setRequestProperty("sign", sign);
		if (con.getResponseCode() != 200) {
			return String.valueOf(con.getResponseCode());
		}
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop copies until read gives -1 at the end of the stream, and it also stops on
			// 0.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	private static JSONObject servlet(String query) throws Exception {
		String now = String.valueOf(System.currentTimeMillis());
		// The sign is the SHA-1 hex of serverSecret + udid header + timestamp. The '|' in the
		// query is percent-encoded by hand as %7C because the query string is not otherwise
		// encoded.
		String body = http(now, DigestUtils.sha1Hex("test-secret" + "dev1" + now), query.replace("|", "%7C"));
		return JSON.parseObject(body);
	}

	@Test
	void httpService() throws Exception {
		String u = udid.replace("|", "%7C");
		String name = URLEncoder.encode("接口群", "UTF-8");
		// The HTTP createGroup takes the group id from the caller, and the reply gives it back as
		// the groupName.
		String gid = "http1";
		JSONObject created = servlet("method=createGroup&groupId=http1&fromUserId=1001" + u + "&userIds=1002" + u + ",1003" + u + "&description=" + name);
		assertEquals("http1", created.getString("groupName"));
		notice("1003", gid, 1);
		assertEquals(1, servlet("method=getUserGroupList&userId=1002" + u + "&pageNumber=1&pageSize=10&groupName=" + name).getIntValue("totalCount"));
		assertEquals("1001", servlet("method=getGroupInfo&groupIds=http1").getJSONArray("grouplist").getJSONObject(0).getString("group_owner"));
		// The owner 1001 removes 1003 and gets code 200; below, 1002 trying to remove the owner
		// gets 501.
		assertEquals(200, servlet("method=deleteGroupUsers&fromUserId=1001" + u + "&userIds=1003" + u + "&groupName=http1").getIntValue("code"));
		assertEquals(501, servlet("method=deleteGroupUsers&fromUserId=1002" + u + "&userIds=1001" + u + "&groupName=http1").getIntValue("code"));
		assertEquals("[\"1003" + udid + "\"]", servlet("method=addGroupUsers&fromUserId=1001" + u + "&userIds=1003" + u + "&groupName=http1").getJSONArray("members").toJSONString());
		assertEquals(1, servlet("method=searchGroups&userName=1003" + u + "&groupName=" + name + "&pageNumber=1&pageSize=10").getIntValue("totalCount"));
		// Share and join status are read before the join; after joinByShare, 1004 is the fourth
		// member.
		JSONObject share = servlet("method=getShareStatus&groupId=http1&operator=1001&touser=1004");
		assertEquals("1", share.getString("share_status"));
		assertEquals("0", share.getString("join_status"));
		assertEquals("success", servlet("method=joinByShare&groupId=http1&operator=1001&touser=1004").getString("success"));
		notice("1004", gid, 16);
		// groupProp is URL-encoded JSON that renames the group and sets isTop; setGroupTop then
		// sets isTop back to 0, which is what the store shows.
		servlet("method=changeGroupProp&groupId=http1&opeartorUserId=1001" + u + "&groupProp=" + URLEncoder.encode("{\"changeGroupName\":\"新群\",\"isTop\":\"1\"}", "UTF-8"));
		notice("1004", gid, 3);
		assertEquals("0", servlet("method=setGroupTop&groupId=http1&isTop=0").getString("isTop"));
		Group group = GroupManager.getInstance().getGroup("http1", true);
		assertEquals("新群", group.getDescription());
		assertEquals("0", group.getProperties().get("isTop"));
		// The four members are 1001, 1002, the re-added 1003 and 1004, who joined by share.
		assertEquals(4, group.getAll().size());
		// changeGroupNotice writes the groupKickOutNotice property; the default of 1 in the read
		// below is only used when the property is absent.
		assertEquals(200, servlet("method=changeGroupNotice&groupKickOutNotice=2").getIntValue("code"));
		assertEquals(2, JiveGlobals.getIntProperty("groupKickOutNotice", 1));
		assertEquals("[\"http1\"]", servlet("method=dismissGroups&fromUserId=1001" + u + "&groupIds=http1").getJSONArray("succeed").toJSONString());
		notice("1004", gid, 10);

		String now = String.valueOf(System.currentTimeMillis());
		// A wrong sign still gets status 200, but with an empty body.
		assertEquals("", http(now, "wrong", "method=setGroupTop&groupId=http1&isTop=1"));
		// A correct sign over an old timestamp is turned away the same way, and the check after it
		// shows isTop stayed 0.
		assertEquals("", http("1700000000000", DigestUtils.sha1Hex("test-secret" + "dev1" + "1700000000000"), "method=setGroupTop&groupId=http1&isTop=1"));
		assertEquals("0", GroupManager.getInstance().getGroup("http1", true).getProperties().get("isTop"));
		// An unknown method with a valid signature gives 404.
		assertEquals("404", http(now, DigestUtils.sha1Hex("test-secret" + "dev1" + now), "method=noSuchMethod"));
	}

	/**
	 * Clears the search columns, turns on the three pinyin properties and restarts the plugin. Its
	 * start-up work refills the columns as "name^pinyin^initials", e.g. "技术部^jishubu^jsb", and
	 * sets each property back to false, which is what the test waits for.
	 */
	@Test
	void pinyinThreadsFillSearchColumnsAndClearTheirProperties() throws Exception {
		String gid = createGroup("1002");
		iq("1002", "group/tag", "set", "{\"method\":\"setTagValue\",\"groupId\":\"" + gid + "\",\"tagValue\":\"项目\"}");
		try (Connection con = DbConnectionManager.getConnection()) {
			con.createStatement().executeUpdate("update ofGroup set searchGroupName = null");
			con.createStatement().executeUpdate("update ofgrouptag set searchTagValue = null");
		}
		for (String property : new String[] { "GroupNameToPinyin", "GroupTagToPinyin", "UserNameToPinyin" }) {
			JiveGlobals.setProperty(property, "true");
		}
		PluginManager plugins = XMPPServer.getInstance().getPluginManager();
		// Destroying and initializing again reruns the plugin's start-up, which reads the
		// properties that were just set.
		plugins.getPlugin("group").destroyPlugin();
		plugins.getPlugin("group").initializePlugin(plugins, null);
		for (String property : new String[] { "GroupNameToPinyin", "GroupTagToPinyin", "UserNameToPinyin" }) {
			await(() -> "false".equals(JiveGlobals.getProperty(property)));
		}
		assertEquals("张三^zhangsan^zs", column("select searchname from ofUser where username = '1001" + udid + "'"));
		assertEquals("技术部^jishubu^jsb", column("select searchGroupName from ofGroup where groupName = '" + gid + "'"));
		assertEquals("项目^xiangmu^xm", column("select searchTagValue from ofgrouptag where groupName = '" + gid + "'"));
	}

	/**
	 * Returns the first column of the first row, and fails if there is no row or the value is
	 * null.
	 */
	private static String column(String sql) throws Exception {
		try (Connection con = DbConnectionManager.getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
			assertTrue(rs.next(), sql);
			assertNotNull(rs.getString(1));
			return rs.getString(1);
		}
	}
}
