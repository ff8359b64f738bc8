package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jivesoftware.openfire.plugin.util.GroupDatabaseUtil;
import org.xmpp.packet.JID;

/**
 * The secret chat of the caller with another user (targetId, a user name): the group of exactly
 * the two of them whose secretGroupType is "1", created (as by createGroup) when there is none.
 * Answers groupId (and the created group's fields) and secretGroupTargetId, the other user's id.
 */
public class ProcessGetSecretChat implements IQStrategy {

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
		// A missing targetId throws NullPointerException here. The id is lower-cased before both
		// the search and the creation.
		String targetId = json.getString("targetId").toLowerCase();
		List<String> users = Arrays.asList(fromJID.getNode(), targetId);
		// Only the first page of 100 groups shared by the two users is scanned for a secret chat.
		Map<String, Object> found = new GroupDatabaseUtil().searchGroupUser(fromJID.getNode(), users, 100, 1);
		List<Map<String, String>> groups = (List<Map<String, String>>) found.get("allGroups");
		if (groups != null) {
			for (Map<String, String> group : groups) {
				if ("1".equals(group.get("secretGroupType"))) {
					result.put("groupId", group.get("groupId"));
					result.put("groupName", group.get("groupName"));
					break;
				}
			}
		}
		if (!result.containsKey("groupId")) {
			JSONObject create = new JSONObject();
			create.put("members", new JSONArray(Arrays.<Object>asList(targetId)));
			create.put("secretGroupType", "1");
			// The new group has the caller as creator and the target as its only other member.
			new ProcessCreateGroup().process(fromJID, create, result);
		}
		int i = targetId.indexOf('|');
		// "1004|abc" gives "1004". An id with no '|', or one that starts with it, is kept whole.
		result.put("secretGroupTargetId", i > 0 ? targetId.substring(0, i) : targetId);
		return result;
	}
}
