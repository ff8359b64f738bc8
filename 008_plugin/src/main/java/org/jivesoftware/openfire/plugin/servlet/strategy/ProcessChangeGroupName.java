/*
 * Renames a group, with the new name arriving in the description parameter and stored through
 * GroupService.changeGroupName. When needSendMsg is "true" in any letter case, a chat notice
 * carrying the new name is sent to the group through ServerPlugin first. That notice goes out
 * before the rename is stored. The caller's result map is returned unchanged.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.action.GroupService;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.plugin.servlet.ServerPlugin;
import org.jivesoftware.openfire.plugin.util.ActionType;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 
 * 重命名群名
 */
public class ProcessChangeGroupName implements ServletStrategy {

	private final static  Logger Log = LoggerFactory.getLogger(ProcessChangeGroupName.class);
	
	@Override
	public Map process(Map result, HttpServletRequest request,String requestIp,ExecutorService fixedThreadPool) {
		String fromUserId = request.getParameter("fromUserId");
		String userIds = request.getParameter("userIds");
		String groupName = request.getParameter("groupName");
		String description = request.getParameter("description");
		String needSendMsg = request.getParameter("needSendMsg");		
		// Any other value, including a missing parameter, skips the notice.
		if ("true".equalsIgnoreCase(needSendMsg)) {
			// 发送修改群名提示
			List<String> extension = new ArrayList<String>();
			// The new name is wrapped in a one-element list because sendActionMsgToGroup takes a
			// list. For a rename it reads only element 0.
			extension.add(description);
			sendActionMsgToGroup(groupName, fromUserId, extension,ActionType.ActionRenameGroup);
		}
		
		GroupService gs = new GroupService();
		gs.changeGroupName(groupName, description);
		
		return result;
	}
	
	/**
	 * Builds a chat message from admin at the server domain, with the group name as resource, to
	 * the group's JID on the "group." subdomain. Its body is a DizMessage holding the action, the
	 * acting user and an extension string, and ServerPlugin delivers it. Each message gets a
	 * random 8-character id.
	 */
	private void sendActionMsgToGroup(String groupName,String fromUid,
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
		infoMessage.setFrom(new JID("admin",XMPPServer.getInstance().getServerInfo().getXMPPDomain(),groupName,true));
		infoMessage.setTo(new JID(groupName,"group."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
		// The action is sent as its enum ordinal, so reordering the ActionType constants changes
		// the number receivers see.
		DizMessage diz = new DizMessage(actionType.ordinal(), fromUid, extension);
		infoMessage.setBody(diz.toString());
		sp.sendMessageToGroup(infoMessage);
	}

	/**
	 * Joins ids with commas and no trailing separator, so [a, b, c] gives "a,b,c". An empty list
	 * gives an empty string.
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
