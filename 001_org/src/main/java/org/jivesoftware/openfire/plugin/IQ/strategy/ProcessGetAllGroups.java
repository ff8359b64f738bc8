package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.jivesoftware.openfire.plugin.util.GetAllGroupsUtil;
import org.xmpp.packet.JID;

/**
 * Pages through the caller's groups (allGroups, totalCount, pageNumber, pageSize), optionally
 * filtered as the group list search is: groupName (matching group or member names), groupType,
 * groupAdmin, createUser, tagValue, groupPropType, isTop. pageNumber defaults to 1, pageSize to 20.
 */
public class ProcessGetAllGroups implements IQStrategy {

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
		Integer pageNumber = json.getInteger("pageNumber");
		Integer pageSize = json.getInteger("pageSize");
		// pageSize comes before pageNumber in this argument list, so swapping them pages wrongly.
		// Absent createTimeStart or createTimeEnd pass as null.
		result.putAll(new GetAllGroupsUtil().searchGroupMessage(fromJID.getNode(), json.getString("groupName"),
				json.getString("groupType"), pageSize == null ? 20 : pageSize, pageNumber == null ? 1 : pageNumber,
				json.getString("groupAdmin"), json.getLong("createTimeStart"), json.getLong("createTimeEnd"),
				json.getString("createUser"), json.getString("tagValue"), true, json.getString("groupPropType"),
				null, json.getString("isTop")));
		return result;
	}
}
