/*
 * Answers one incoming chat message on its own thread with text from ChatGptUtil.getChatGptStr.
 * The body is parsed as JSON, and only RC:TxtMsg messages with non-empty content go on. For a
 * recipient domain starting with "group.", a reply is sent only when an @-mentioned id is in
 * ChatGptUtil.gptUserIds; it is sent into the group as that id and prefixed with an @-mention of
 * the sender. Any other message is answered from the recipient back to the sender's bare JID. Both
 * kinds of reply are built as JSON bodies and sent through ChatGptComponent.
 */
package com.zalmevel.chatgpt.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.ServerInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ChatGptMsgSendThread extends Thread {
	private static final Logger Log = LoggerFactory.getLogger(ChatGptMsgSendThread.class);
	private Message msg;

	public ChatGptMsgSendThread(Message msg) {
		this.msg = msg;
	}

	public void run() {
		JID fromJID = msg.getFrom();
		String fromUserName = msg.getFrom().getNode();
		JID toJID = msg.getTo();
		String toUserName = msg.getTo().getNode();
		String content = msg.getBody();
		JSONObject jsonObject = JSON.parseObject(content);
		String objectName = null;
		String msgcontent = null;
		// Without an objectName key msgcontent stays null, so the message is dropped by the check
		// below.
		if (jsonObject != null && jsonObject.containsKey("objectName")) {
			objectName = jsonObject.getString("objectName");
			if (!"RC:TxtMsg".equals(objectName)) {
				return;
			}
			msgcontent = jsonObject.getString("content");
		}
		if (msgcontent == null || msgcontent.isEmpty()) {
			return;
		}
		String toDomain = toJID.getDomain();
		boolean isGroupMsg = false;
		String groupId = null;
		if (toDomain.startsWith("group.")) {
			isGroupMsg = true;
			groupId = msg.getTo().getNode();
		}
		if (isGroupMsg) {
			String msgAtUserId = msgAtUtil(jsonObject);
			// "0" means no usable mention: none, msg_at_all, no id in gptUserIds, or a parse
			// error.
			if("0".equals(msgAtUserId)) {
				return;
			}
			String replyContent = ChatGptUtil.getChatGptStr(msgcontent);
			// Only an empty reply stops here; a null reply still goes on to be built and sent.
			if(replyContent != null && replyContent.isEmpty()) {
				return;
			}
			String receiverids = null;
			// receiverids from the incoming extra is copied unchanged into the group reply.
			if (jsonObject != null && jsonObject.containsKey("extra")) {
				String extra = jsonObject.getString("extra");
				JSONObject extraJSON = JSON.parseObject(extra);
				if (extraJSON != null && extraJSON.containsKey("receiverids")) {
					receiverids = extraJSON.getString("receiverids");
				}
			}
			Message msg = buildGroupMessage(fromUserName, msgAtUserId,replyContent, receiverids);
			// The reply appears to come from the mentioned id joined with ServerInfo.SYSTEM_UDID
			// by "|", lowercased, on the server's XMPP domain with resource "pc"; the last
			// argument tells JID to skip stringprep.
			msg.setFrom(new JID((msgAtUserId + "|" + ServerInfo.SYSTEM_UDID).toLowerCase(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true));
			msg.setTo(toJID);
			msg.setType(Message.Type.chat);
			Log.info("msg ====== :{}", msg.toString());
			ChatGptComponent.getInstance().sendMessage(msg);
		} else {
			String replyContent = ChatGptUtil.getChatGptStr(msgcontent);
			if(replyContent != null && replyContent.isEmpty()) {
				return;
			}
			String receiverids = null;
			if (jsonObject != null && jsonObject.containsKey("extra")) {
				String extra = jsonObject.getString("extra");
				JSONObject extraJSON = JSON.parseObject(extra);
				if (extraJSON != null && extraJSON.containsKey("receiverids")) {
					receiverids = extraJSON.getString("receiverids");
				}
			}
			// buildSignMessage recomputes receiverids from the two nodes, so the value read above
			// does not reach this body.
			Message msg = buildSignMessage(fromUserName,toUserName, replyContent, receiverids);
			// Roles are swapped: the reply comes from the original recipient with resource "pc"
			// and goes to the sender's bare JID.
			JID msgFromJID = new JID(toJID.getNode(), toJID.getDomain(), "pc");
			msg.setFrom(msgFromJID);
			msg.setTo(fromJID.asBareJID());
			msg.setType(Message.Type.chat);
			Log.info("msg ====== :{}", msg.toString());
			ChatGptComponent.getInstance().sendMessage(msg);
		}
	}

	/**
	 * Builds a body of objectName, content and an extra map in which msg_at_userid is the original
	 * sender's real id and senderid is the mentioned id, so the reply names both sides.
	 */
	private Message buildGroupMessage(String fromNode,String senderId,String content,String receiverids) {
		Message msg = new Message();
		msg.setType(Message.Type.chat);
		String msgid = StringUtils.randomString(14);
		msg.setID(msgid);
		String objectName = "RC:TxtMsg";

		Map<String, String> extra = new HashMap<String, String>();
		extra.put("msg_id", msgid);
		extra.put("receiverids", receiverids);
		extra.put("msg_at_userid", getRealIdByNode(fromNode));
		extra.put("senderid", senderId);

		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("extra", extra);
		bodyMap.put("objectName", objectName);
		
		// Any lookup failure is swallowed and leaves username null.
		String username = null;
		try {
			username = UserManager.getInstance().getUser(fromNode).getName();
		}catch (Exception e) {}
		
		// With username {"zh":"X","en":"Y"} and content "hi", this gives "@X hi".
		String _Atcotent = "@" + getAtContent(username, "zh") + " "+content;
		bodyMap.put("content", _Atcotent);
		msg.setBody(JSONObject.toJSONString(bodyMap));
		return msg;
	}
	/**
	 * The digits are optional, so "", "+" and "-" match as well as "12"; "zh" does not.
	 */
	private static boolean isInteger(String str) {
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		return pattern.matcher(str).matches();
	}

	/**
	 * Reads s as a JSON map from language to display name and picks lang, then "en", then "zh",
	 * then any key; for {"en":"Bob"} with lang "zh" it returns "Bob". If parsing throws, s itself
	 * is returned.
	 */
	private String getAtContent(String s, String lang) {
		if (lang == null || lang.isEmpty() || isInteger(lang)) {
			lang = "zh";
		}
		String langName = null;
		try {
			JSONObject json = JSON.parseObject(s);
			if (json != null) {
				if (json.containsKey(lang)) {
					langName = json.getString(lang);
				}
				if ((langName == null || langName.isEmpty()) && json.containsKey("en")) {
					langName = json.getString("en");
				}
				if ((langName == null || langName.isEmpty()) && json.containsKey("zh")) {
					langName = json.getString("zh");
				}
				if (langName == null || langName.isEmpty()) {
					// Takes whichever key the key set yields first, even if its value is also
					// empty.
					Iterator<String> it = json.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						langName = json.getString(key);
						break;
					}
				}
			}
		} catch (Exception e) {
			langName = s;
		}
		return langName;
	}
	/**
	 * Returns the first comma-separated id in extra.msg_at_userid that is in gptUserIds; for
	 * "12,34" with only 34 listed, it returns "34". Otherwise, or on any exception, it returns
	 * "0".
	 */
	private String msgAtUtil(JSONObject json) {
		try {
			String msg_at_userid = null;
			if (json != null && json.containsKey("extra")) {
				String extra = json.getString("extra");
				JSONObject extraJ = JSONObject.parseObject(extra);
				if (extraJ != null && extraJ.containsKey("msg_at_userid")) {
					msg_at_userid = extraJ.getString("msg_at_userid");
				}
			}
			if (msg_at_userid == null || msg_at_userid.isEmpty()) {
				return "0";
			} else {
				if ("msg_at_all".equals(msg_at_userid)) {
					return "0";
				} else {
					String[] msgAtStr = msg_at_userid.split(",");
					for (int i = 0; i < msgAtStr.length; i++) {
						String s = msgAtStr[i];
						if (s == null) {
							continue;
						}
						if(ChatGptUtil.gptUserIds.contains(s)) {
							return s;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return "0";
	}

	/**
	 * Takes receiverids from both parties, overriding the argument: fromNode "12|abc" and toNode
	 * "34" give "12,34" with senderid "34".
	 */
	private Message buildSignMessage(String fromNode, String toNode, String content, String receiverids) {
		Message msg = new Message();
		msg.setType(Message.Type.chat);
		String msgid = StringUtils.randomString(14);
		msg.setID(msgid);
		String objectName = "RC:TxtMsg";
		receiverids = getRealIdByNode(fromNode) + "," + getRealIdByNode(toNode);
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("msg_id", msgid);
		extra.put("receiverids", receiverids);
		extra.put("senderid", getRealIdByNode(toNode));
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("extra", extra);
		bodyMap.put("objectName", objectName);
		bodyMap.put("content", content);
		msg.setBody(JSONObject.toJSONString(bodyMap));
		return msg;
	}
	/**
	 * Keeps the part before the first "|": "12|dev" gives "12" and "34" gives "34". A node
	 * starting with "push|" or with "|" gives "-1", and a null node throws.
	 */
	private String getRealIdByNode(String node) {
        if (node.startsWith("push|")) {
            return "-1";
        }
        int i = node.indexOf("|");
        if (i > 0) {
            return node.substring(0, i);
        }
        if (i == 0) {
            return "-1";
        }
        return node;
    }

}
