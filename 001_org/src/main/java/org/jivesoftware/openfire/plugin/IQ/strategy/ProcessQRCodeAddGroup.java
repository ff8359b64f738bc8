/*
 * Checks that the caller may change the QR-code join setting, reduces the request to "true" or
 * "false", stores it on the group and sends notice 15. It answers with groupId and the stored
 * value, or with an error string.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.util.GroupDizMessageUtil;
import org.jivesoftware.openfire.plugin.util.GroupPropUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * Sets whether users may join the group by its QR code (group property isDRCodeAddGroupUser, any
 * value but "false" is stored as "true"), then announces it (notice type 15, not stored).
 */
public class ProcessQRCodeAddGroup implements IQStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessQRCodeAddGroup.class);

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
		String groupId = json.getString("groupId");
		// Only the exact string "false" turns the setting off; null, a missing field, "False" or
		// "0" all give "true".
		String isDRCodeAddGroupUser = "false".equals(json.getString("isDRCodeAddGroupUser")) ? "false" : "true";
		// Permission is asked for under the key setDisableDRCodeAddGroupUser, while the property
		// written below is isDRCodeAddGroupUser.
		if (!GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "setDisableDRCodeAddGroupUser", "client")) {
			result.put("error", "not allowed to change.");
			return result;
		}
		try {
			// The group and the caller are both looked up before the write, so either failure
			// leaves the property untouched.
			Group group = GroupManager.getInstance().getGroup(groupId);
			User user = UserManager.getInstance().getUser(fromJID.getNode());
			group.getProperties().put("isDRCodeAddGroupUser", isDRCodeAddGroupUser);
			GroupDizMessageUtil.sendGroupDizMessageUtil(isDRCodeAddGroupUser, null, user, null, null, 15, group, true, true);
		} catch (GroupNotFoundException | UserNotFoundException e) {
			Log.error("setQRCodeAddGroupUser,groupId:{},fromJID:{},error:{}", groupId, fromJID, e.getMessage());
			result.put("error", "set error");
			return result;
		}
		result.put("groupId", groupId);
		result.put("isDRCodeAddGroupUser", isDRCodeAddGroupUser);
		return result;
	}
}
