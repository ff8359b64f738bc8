/*
 * Returns one conversation record per requested target for the sending user, reading Redis first
 * and the database on a miss. handleIQ reads comma-separated targetIds from the query JSON. For
 * each target it builds a Redis hash key from the derived conversation id and the user id.
 * getConver derives that id, and getConverItem uses the same id in its SQL lookup. The per-target
 * maps are collected under their target ids and returned as JSON text in the result IQ; any
 * exception during handling is logged and yields null.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.ConverIDUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

/**
 * 单个会话的查询接口
 *
 */
public class ConversationItemIQHandler extends IQHandler {

	/**
	 * NAMESPACE is a compile-time constant, so using it above its declaration still gives this
	 * field its value.
	 */
	private IQHandlerInfo info = new IQHandlerInfo("query", NAMESPACE);
	private static final String NAMESPACE = "http://zalmevel.com.cn/getConversationItem";
	private static final Logger Log = LoggerFactory
			.getLogger(ConversationItemIQHandler.class);

	public ConversationItemIQHandler() {
		super("ConversationItemIQHandler");
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		JID from = packet.getFrom();
		if (from == null) {
			Log.error(
					"ConversationItemIQHandler,iq from is null .Packet:{}",
					packet.toString());
			return null;
		}
		// Only get requests are served; any other type is logged and answered with null.
		if (IQ.Type.get.equals(packet.getType())) {
			try {
				String data = packet.getElement().elementText("query");
				JSONObject json = JSON.parseObject(data);
				// Query text that parses to no JSON object is rejected with null.
				if (json == null) {
					Log.error(
							"ConversationItemIQHandler ,iq param is null .packet:{}",
							packet.toString());
					return null;
				}
				String targetIds = null;
				if (json.containsKey("targetIds")) {
					targetIds = json.getString("targetIds");
				}
				Map<String, Object> resultList = new HashMap<String, Object>();
				// 先去redis查询，查询不到再去数据库
				String userId = getUserIDByUsername(from.getNode());
				// For example "12,bing_7" runs two lookups, and the reply keys the results "12"
				// and "bing_7".
				String[] list = targetIds.split(",");
				for (String targetId : list) {
					Map<String, String> resultMap = new HashMap<String, String>();
					String redisKey = getRedisKey(userId, targetId);
					// When no pool manager is available, resultMap stays the empty map and the
					// database is queried.
					RedisPoolMgr mgr = RedisPoolMgr.getInstance();
					if (mgr != null) {
						resultMap = mgr.hgetall(redisKey);
					}
					// A null or empty Redis hash counts as a miss. The database result may itself
					// be null, and it is stored under the target id as is.
					if (resultMap == null || resultMap.isEmpty()) {
						resultMap = getConverItem(userId, targetId);
					}
					resultList.put(targetId, resultMap);
				}
				IQ reply = IQ.createResultIQ(packet);
				Element elereply = reply.getElement();
				Element ele = elereply.addElement("query");
				String str = JSON.toJSONString(resultList).toString();
				ele.addText(str);
				Log.info(
						"ConversationItemIQHandler ,result :{} ,json :{} ",
						str, json);
				return reply;
			} catch (Exception e) {
				// Only the exception message is logged, and the caller gets null instead of a
				// partial result.
				Log.error(
						"ConversationItemIQHandler ,error : {} ,packet :{} ",
						e.getMessage(), packet.toString());
				return null;
			}
		} else {
			Log.error(
					"ConversationItemIQHandler,iq type is not get .packet:{}",
					packet.toString());
			return null;
		}
	}

	/**
	 * 根据userId and targetId 查询单个会话用户
	 */
	private Map<String, String> getConverItem(String userId, String targetId) {
		// obMap stays null when no row passes the filters or the query fails; when several rows
		// pass, the map built for the last one is returned.
		Map<String, String> obMap = null;
		// 根据用户和目标计算会话ID
		String groupId = getConver(userId, targetId);
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			// Joins conversations to the recent-conversation rows and the group table by target
			// id, limited to the derived conversation id and to recent rows owned by userId.
			pstmt = con
					.prepareStatement("select t2.userid,t2.targetid,targettype,"
							+ "targetname,t1.istop,t1.isdel,t1.unreadcount,lasttime,isopenfire,msgcontent,"
							+ "msgid,t3.description as groupName,t3.groupIconUrl as groupIconUrl "
							+ "from social_IMConversation t2 left join social_IMRecentConver t1 on "
							+ "t2.targetid = t1.targetid left join ofgroup t3 on t1.targetId = t3.groupName "
							+ "where t2.targetid = ? AND t1.userid = ? ");
			pstmt.setString(1, groupId);
			pstmt.setString(2, userId);
			rs = pstmt.executeQuery();
			// 设置HashMap的key值为targetid的比较方法
			while (rs.next()) {
				String targetid = rs.getString("targetid");
				if (targetid == null || targetid.isEmpty()) {
					targetid = "";
				}
				// Rows whose targettype is not "1" are kept only if userId is one of the
				// comma-separated parts of targetid or targetid is "bing_" plus userId. For
				// example, userId "7" keeps "5,7" and "bing_7" but skips "5,8".
				if (!"1".equals(rs.getString("targettype"))) {
					if (!(Arrays.asList(targetid.split(",")).contains(userId) || targetid
							.equals("bing_" + userId))) {
						continue;
					}
				}
				// Equality for this map compares only the "targetid" entries; a non-map argument
				// or a missing key yields false.
				obMap = new HashMap<String, String>() {
					@Override
					public boolean equals(Object o) {
						try {
							return this.get("targetid").equals(
									((Map) o).get("targetid"));
						} catch (Exception e) {
							return false;
						}
					}
				};
				String userid = rs.getString("userid");
				if (userid == null || userid.isEmpty()) {
					userid = "";
				}
				obMap.put("userid", userid);
				obMap.put("targetid", targetid);
				String targettype = rs.getString("targettype");
				if (targettype == null || targettype.isEmpty()) {
					targettype = "";
				}
				obMap.put("targettype", targettype);
				String targetname = rs.getString("targetname");
				if (targetname == null || targetname.isEmpty()) {
					targetname = "";
				}
				obMap.put("targetname", targetname);
				// Missing flags and counts default to "0", and missing text fields default to "".
				String istop = rs.getString("istop");
				if (istop == null || istop.isEmpty()) {
					istop = "0";
				}
				obMap.put("istop", istop);
				String isdel = rs.getString("isdel");
				if (isdel == null || isdel.isEmpty()) {
					isdel = "0";
				}
				obMap.put("isdel", isdel);
				String lasttime = rs.getString("lasttime");
				if (lasttime == null || lasttime.isEmpty()) {
					continue;
				}
				obMap.put("lasttime", lasttime);
				String msgcontent = rs.getString("msgcontent");
				if (msgcontent == null || msgcontent.isEmpty()) {
					msgcontent = "";
				}
				obMap.put("msgcontent", msgcontent);
				String unreadcount = rs.getString("unreadcount");
				if (unreadcount == null || unreadcount.isEmpty()) {
					unreadcount = "0";
				}
				obMap.put("unreadcount", unreadcount);

				String groupName = rs.getString("groupName");
				if (groupName == null || groupName.isEmpty()) {
					groupName = "";
				}
				obMap.put("groupName", groupName);

				String groupIconUrl = rs.getString("groupIconUrl");
				if (groupIconUrl == null || groupIconUrl.isEmpty()) {
					groupIconUrl = "";
				}
				obMap.put("groupIconUrl", groupIconUrl);
			}
		} catch (Exception e) {
			// Errors are logged rather than thrown, so handleIQ sees whatever obMap holds.
			Log.error(
					"getConverItem ,error :{} ,userId : {} ,targetId : {} ",
					e.getMessage(), userId, targetId);
		} finally {
			// Releases the result set, statement and connection whether or not the query failed.
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return obMap;
	}

	/**
	 * For example, userId "7" and targetId "bing_9" give "conversation:itmes:bing_9:7".
	 */
	private static String getRedisKey(String userId, String targetId) {
		return "conversation:itmes:" + getConver(userId, targetId) + ":"
				+ userId;
	}

	private static String getConver(String userId, String targetId) {
		String result = null;
		// A target containing "bing_" is used unchanged. Targets starting with the listed
		// prefixes, or made only of digits, are converted by ConverIDUtil.genaralTargetId with the
		// user id. Anything else, including null, passes through.
		if (targetId != null && targetId.contains("bing_")) {
			result = targetId;
		} else if (targetId != null
				&& (targetId.startsWith("s_notice")
						|| targetId.startsWith("s_assist")
						|| targetId.startsWith("s_phone")
						|| targetId.startsWith("a_") || isNumber(targetId))) {
			result = ConverIDUtil.genaralTargetId(userId, targetId);
		} else {
			result = targetId;
		}
		Log.info("getConver,userId:{},targetId:{},result:{}", userId, targetId,
				result);
		return result;
	}

	/**
	 * Scans from the last character backwards with Character.isDigit; an empty string returns true
	 * because the loop never runs.
	 */
	public static boolean isNumber(String str) {
		int i = str.length();
		while (--i >= 0) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}

	/**
	 * Keeps the text before the first "|", so "1001|web" gives "1001"; a node without "|" is
	 * returned whole.
	 */
	private String getUserIDByUsername(String username) {
		if (username.contains("|")) {
			int index = username.indexOf("|");
			return username.substring(0, index);
		} else {
			return username;
		}
	}

}
