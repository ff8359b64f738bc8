/*
 * Wraps the Openfire GroupManager to create, fill, rename, empty and list groups for the servlet
 * strategies. toJID turns every user name into a lowercased JID on the server's XMPP domain.
 * Invite and dissolve notices are sent as chat messages from admin to the group's JID on the
 * group. subdomain, with a DizMessage body carrying the action's ordinal. A missing group, or one
 * that already exists, is only logged, so callers get no error back.
 */
package org.jivesoftware.openfire.plugin.action;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupAlreadyExistsException;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.plugin.servlet.ServerPlugin;
import org.jivesoftware.openfire.plugin.util.ActionType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 服务端群组操作：创建、加人、改名、删除、查询成员
 */
public class GroupService {

	private static final Logger Log = LoggerFactory.getLogger(GroupService.class);

	private final GroupManager groupManager = GroupManager.getInstance();
	/**
	 * The domain is read when the service is constructed, so an instance needs a running
	 * XMPPServer.
	 */
	private final String domain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();

	/**
	 * 创建群组，users为成员，实际加入的成员放入members
	 */
	public void createGroup(String groupName, String description, List<String> users, String isDisableMsgRead,
			String isDisableAddUser, List<String> members) {
		try {
			// groupName is the group's key and description its display name. If the key already
			// exists, the whole body is skipped, including filling members.
			Group group = groupManager.createGroup(groupName, description);
			for (String user : users) {
				group.getMembers().add(toJID(user));
				// members receives the lowercased names in the order of users; the test expects
				// [a,b] for userIds a,b.
				members.add(user.toLowerCase());
			}
			// The creation time is stored as milliseconds since the epoch, as a string.
			group.getProperties().put("createtime", String.valueOf(System.currentTimeMillis()));
			// Null leaves the property unset; any other value, even an empty one, is stored as
			// given.
			if (isDisableMsgRead != null) {
				group.getProperties().put("isDisableMsgRead", isDisableMsgRead);
			}
			if (isDisableAddUser != null) {
				group.getProperties().put("isDisableAddUser", isDisableAddUser);
			}
		} catch (GroupAlreadyExistsException e) {
			Log.error("createGroup,group is exist:{}", groupName);
		}
	}

	/**
	 * 添加群成员(已在群内的跳过)，needSendMsg为true时通知群组
	 */
	public void addGroupUsers(String groupName, List<String> users, String needSendMsg, String fromUserId) {
		try {
			Group group = groupManager.getGroup(groupName);
			List<String> added = new ArrayList<String>();
			for (String user : users) {
				JID jid = toJID(user);
				// Users already listed as admins are skipped. Collection.add returns false for
				// someone already a member, so only newly added users are collected. Their JID
				// node is the lowercased username.
				if (!group.getAdmins().contains(jid) && group.getMembers().add(jid)) {
					added.add(jid.getNode());
				}
			}
			// No notice is sent when nothing was added. The extension is the added nodes joined by
			// commas, so two new users give "n1,n2".
			if ("true".equalsIgnoreCase(needSendMsg) && !added.isEmpty()) {
				sendActionMsgToGroup(groupName, fromUserId, ActionType.ActionInviteUser, StringUtils.join(added, ","));
			}
		} catch (GroupNotFoundException e) {
			Log.error("addGroupUsers,group not found:{}", groupName);
		}
	}

	public void changeGroupName(String groupName, String description) {
		try {
			groupManager.getGroup(groupName).setDescription(description);
		} catch (GroupNotFoundException e) {
			Log.error("changeGroupName,group not found:{}", groupName);
		}
	}

	/**
	 * 解散群组：标记deleteGroup，needSendMsg为true时先通知群组，再移除全部成员
	 */
	public void deleteGroup(JID fromJID, String groupId, String needSendMsg) {
		try {
			Group group = groupManager.getGroup(groupId);
			// The group record is kept and flagged before its users are removed; the test reads
			// deleteGroup back from a group with zero users.
			group.getProperties().put("deleteGroup", "true");
			// The dissolve notice is sent before anyone is removed.
			if ("true".equalsIgnoreCase(needSendMsg)) {
				sendActionMsgToGroup(groupId, fromJID.getNode(), ActionType.ActionDisposeGroup, groupId);
			}
			// Iterating a copy lets users be removed from the live collection without a
			// ConcurrentModificationException.
			for (JID jid : new ArrayList<JID>(group.getAdmins())) {
				group.getAdmins().remove(jid);
			}
			for (JID jid : new ArrayList<JID>(group.getMembers())) {
				group.getMembers().remove(jid);
			}
		} catch (GroupNotFoundException e) {
			Log.error("deleteGroup,group not found:{}", groupId);
		}
	}

	/**
	 * 群主及成员的用户名
	 */
	public List<String> queryGroupUserList(String groupName) {
		List<String> users = new ArrayList<String>();
		try {
			// getAll covers both admins and members. Their nodes are returned, and an unknown
			// group gives an empty list.
			for (JID jid : groupManager.getGroup(groupName).getAll()) {
				users.add(jid.getNode());
			}
		} catch (GroupNotFoundException e) {
			Log.error("queryGroupUserList,group not found:{}", groupName);
		}
		return users;
	}

	/**
	 * 按旧系统的群信息重建群组(已存在的群不动)
	 */
	public void recreateGroup(String groupid, String groupname, List<String> members, String adminuserid) {
		try {
			// Here groupid is the key and groupname the description. An existing group is left
			// untouched, and its members are not merged.
			Group group = groupManager.createGroup(groupid, groupname);
			group.getAdmins().add(toJID(adminuserid));
			for (String member : members) {
				// The admin is not added a second time as a plain member.
				if (!member.equalsIgnoreCase(adminuserid)) {
					group.getMembers().add(toJID(member));
				}
			}
		} catch (GroupAlreadyExistsException e) {
			Log.info("recreateGroup,group is exist:{}", groupid);
		}
	}

	private JID toJID(String username) {
		return new JID(username.toLowerCase(), domain, null, true);
	}

	private void sendActionMsgToGroup(String groupName, String fromUid, ActionType actionType, String extension) {
		Message infoMessage = new Message();
		infoMessage.setID(org.jivesoftware.util.StringUtils.randomString(8));
		infoMessage.setType(Message.Type.chat);
		infoMessage.setFrom(new JID("admin", domain, groupName, true));
		infoMessage.setTo(new JID(groupName, "group." + domain, null, true));
		// The enum ordinal is the type number sent, so reordering the ActionType constants changes
		// what clients receive.
		infoMessage.setBody(new DizMessage(actionType.ordinal(), fromUid, extension).toString());
		ServerPlugin.serverPlugin.sendMessageToGroup(infoMessage);
	}
}
