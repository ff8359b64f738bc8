/*
 * Checks that the caller may change maxGroupMember, normalises the requested number, stores it
 * among the group's properties and announces it through GroupDizMessageUtil. It answers with
 * groupId and the stored value, or with an error string when the permission check or a lookup
 * fails.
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
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * Sets the group's member limit (group property maxGroupMember): -1 (no limit of its own) for a value
 * that is not a number or below 0, and at most the server's maxGroupMembers (2000), as at creation.
 * The change is announced with notice type 20 (not stored).
 */
public class ProcessMaxGroupMember implements IQStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessMaxGroupMember.class);

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
		String groupId = json.getString("groupId");
		if (!GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "maxGroupMember", "client")) {
			result.put("error", "not allowed to change.");
			return result;
		}
		// A missing or non-numeric value makes parseInt throw, giving -1; any negative value also
		// becomes -1; then the server cap applies. For example, "abc" and "-3" give -1, "150"
		// stays 150, and "5000" becomes 2000 under the default cap. Math.min keeps -1, since it is
		// below any positive cap.
		int maxM;
		try {
			maxM = Integer.parseInt(json.getString("maxGroupMember"));
		} catch (NumberFormatException e) {
			maxM = -1;
		}
		if (maxM < 0) {
			maxM = -1;
		}
		maxM = Math.min(maxM, JiveGlobals.getIntProperty("maxGroupMembers", 2000));
		String maxGroupMember = String.valueOf(maxM);
		try {
			// Both lookups happen before the property write, so an unknown group or caller leaves
			// the stored limit unchanged and answers "set error".
			Group group = GroupManager.getInstance().getGroup(groupId);
			User user = UserManager.getInstance().getUser(fromJID.getNode());
			group.getProperties().put("maxGroupMember", maxGroupMember);
			GroupDizMessageUtil.sendGroupDizMessageUtil(maxGroupMember, null, user, maxGroupMember, null, 20, group, true, true);
		} catch (GroupNotFoundException | UserNotFoundException e) {
			Log.error("setMaxGroupMember,groupId:{},fromJID:{},error:{}", groupId, fromJID, e.getMessage());
			result.put("error", "set error");
			return result;
		}
		result.put("groupId", groupId);
		result.put("maxGroupMember", maxGroupMember);
		return result;
	}
}
