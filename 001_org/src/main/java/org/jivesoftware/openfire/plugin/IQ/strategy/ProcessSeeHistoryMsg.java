/*
 * Checks that the caller may change seeHistoryMsg, requires the value to parse as an integer,
 * stores it on the group and sends notice 11. The notice text is the client's content or, when
 * that is empty, the caller's name followed by the localized group.iq.seeHistoryMsg text. It
 * answers with groupId and the value, or with "set error".
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;

import java.util.Map;

import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.util.GroupDizMessageUtil;
import org.jivesoftware.openfire.plugin.util.GroupPropUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * Sets how many of the latest messages a new member may see (group property seeHistoryMsg), then
 * announces the change to the group (notice type 11, neither stored nor shown as a conversation).
 */
public class ProcessSeeHistoryMsg implements IQStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessSeeHistoryMsg.class);

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
		String groupId = json.getString("groupId");
		String seeHistoryMsg = json.getString("seeHistoryMsg");
		if (!GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "seeHistoryMsg", "client")) {
			result.put("error", "not allowed to change.");
			return result;
		}
		try {
			// Parsing only validates the value: the result is discarded and the original string is
			// stored. A null value, " 5" or "ten" throws and is caught below, while "-2" passes
			// and is stored as it is.
			Integer.parseInt(seeHistoryMsg);
			Group group = GroupManager.getInstance().getGroup(groupId);
			User user = UserManager.getInstance().getUser(fromJID.getNode());
			group.getProperties().put("seeHistoryMsg", seeHistoryMsg);
			String content = json.getString("content");
			if (content == null || content.isEmpty()) {
				// The fallback text starts with the name that UsernameUtil builds from the
				// caller's node and display name.
				content = UsernameUtil.getUserName(fromJID.getNode(), user.getName())
						+ LocaleUtils.getLocalizedString("group.iq.seeHistoryMsg", "group");
			}
			GroupDizMessageUtil.sendGroupDizMessageUtil(seeHistoryMsg, null, user, content, null, 11, group, true, true);
		} catch (NumberFormatException | GroupNotFoundException | UserNotFoundException e) {
			Log.error("seeHistoryMsg,groupId:{},seeHistoryMsg:{},fromJID:{},error:{}", groupId, seeHistoryMsg, fromJID, e.getMessage());
			result.put("error", "set error");
			return result;
		}
		result.put("groupId", groupId);
		result.put("seeHistoryMsg", seeHistoryMsg);
		return result;
	}
}
