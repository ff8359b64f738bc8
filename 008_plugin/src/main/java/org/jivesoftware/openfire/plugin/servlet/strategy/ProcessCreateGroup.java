/*
 * Creates a group named by a fresh lowercase random UUID. GroupService.createGroup gets the
 * description, the parsed user list and the two disable flags, and fills the members list passed
 * to it. The group name and that members list go into the result map. When needSendMsg is "true",
 * an invite notice naming the invited ids is then sent to the new group as a chat message through
 * ServerPlugin.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.action.GroupService;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.plugin.servlet.ServerPlugin;
import org.jivesoftware.openfire.plugin.util.ActionType;
import org.jivesoftware.openfire.plugin.util.WeaverStringUtil;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 创建群组
 */
public class ProcessCreateGroup implements ServletStrategy {

	private final static Logger Log = LoggerFactory
			.getLogger(ProcessCreateGroup.class);

	@Override
	public Map process(Map result, HttpServletRequest request,
			String requestIp, ExecutorService fixedThreadPool) {
		// fromUserId must be present, since toLowerCase is called on it directly. The lowercased
		// id becomes the sender named in the invite notice.
		String fromUserId = request.getParameter("fromUserId").toLowerCase();

		String userIds = request.getParameter("userIds");
		String description = request.getParameter("description");
		String isDisableMsgRead = request.getParameter("isDisableMsgRead");
		String isDisableAddUser = request.getParameter("isDisableAddUser");

		List<String> users = WeaverStringUtil.getList(userIds);
		GroupService gs = new GroupService();
		String groupName = UUID.randomUUID().toString().toLowerCase();
		// Starts empty and serves as an output of createGroup; whatever it holds afterwards is
		// returned under members.
		List<String> members = new ArrayList<String>();
		gs.createGroup(groupName, description, users, isDisableMsgRead,
				isDisableAddUser, members);

		result.put("groupName", groupName);
		result.put("members", members);

		// 发送邀请人提示
		String needSendMsg = request.getParameter("needSendMsg");

		// The notice is sent only after createGroup has run, so the group already exists when it
		// arrives.
		if ("true".equalsIgnoreCase(needSendMsg)) {
			sendActionMsgToGroup(groupName, fromUserId, users,
					ActionType.ActionInviteUser);
		}
		return result;
	}

	/**
	 * Sends from admin at the domain with the group name as resource, to the group on the "group."
	 * subdomain. The body is a DizMessage of the action ordinal, the sender and an extension. For
	 * an invite, the extension is the comma-joined invited ids.
	 */
	private void sendActionMsgToGroup(String groupName, String fromUid,
			List<String> uidList, ActionType actionType) {
		ServerPlugin sp = ServerPlugin.serverPlugin;
		String msgid = StringUtils.randomString(8);

		String extension = null;
		if (ActionType.ActionRenameGroup == actionType) {
			extension = uidList.get(0);
		} else {
			extension = makeExtension(uidList);
		}
		Message infoMessage = new Message();
		infoMessage.setID(msgid);
		infoMessage.setType(org.xmpp.packet.Message.Type.chat);
		infoMessage.setFrom(new JID("admin", XMPPServer.getInstance()
				.getServerInfo().getXMPPDomain(), groupName, true));
		infoMessage.setTo(new JID(groupName, "group."
				+ XMPPServer.getInstance().getServerInfo().getXMPPDomain(),
				null, true));
		DizMessage diz = new DizMessage(actionType.ordinal(), fromUid, extension);
		infoMessage.setBody(diz.toString());
		sp.sendMessageToGroup(infoMessage);
	}

	/**
	 * For example, [u1, u2] gives "u1,u2" and an empty list gives "". The 16-chars-per-id size is
	 * only a starting capacity.
	 */
	private String makeExtension(List<String> uidList) {
		if (uidList.isEmpty()) {
			return "";
		}

		int size = uidList.size();
		StringBuffer stringBuffer = new StringBuffer(16 * size);

		for (int i = 0; i < size; i++) {
			stringBuffer.append(uidList.get(i));
			if (i != size - 1) {
				stringBuffer.append(",");
			}
		}
		return stringBuffer.toString();
	}
}
