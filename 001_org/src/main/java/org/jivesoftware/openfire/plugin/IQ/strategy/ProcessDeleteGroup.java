/*
 * Handles a client request to dissolve a group. process checks the sender's right to do this
 * through GroupPropUtil, and deleteGroup then marks the group with a "deleteGroup" property and
 * clears group tags for every member. It then submits a pool task that first broadcasts a notice
 * to the group and then empties the group's admin and member collections. process returns right
 * after the task is submitted, so the reply holds only the groupId and waits for neither the
 * notice nor the removals.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.ThreadPoolFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.plugin.tag.GroupTagUtil;
import org.jivesoftware.openfire.plugin.util.GroupPropUtil;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessDeleteGroup implements IQStrategy{
	private static final Logger Log = LoggerFactory.getLogger(ProcessDeleteGroup.class);
	private GroupManager groupManager = GroupManager.getInstance();
	private UserManager userManager = UserManager.getInstance();
	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json,
			Map<String, Object> result) {
		String groupId = json.getString("groupId");
		// The check is keyed by the sender's node, the action name "deleteGroup" and the origin
		// "client"; a false result adds an error entry and returns before anything is changed.
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "deleteGroup", "client");//群设置功能
		if(!propUpdate) {//不允许修改
			result.put("error", "not allowed to change.");
			return result;
		}
		String content = null;
		// content is optional; when it is absent or empty, deleteGroup builds a localized default
		// text.
		if(json != null && json.containsKey("content")) {
			content = json.getString("content");
		}
		this.deleteGroup(fromJID, groupId, content);
		result.put("groupId", groupId);
		return result;
	}
	
	/**
	 * A missing group is only logged and ends the call, so the caller still gets its groupId
	 * echoed back with no error entry.
	 */
	private void deleteGroup(JID fromJID,String groupId, String content) {
		Group group = null;
		User user = null;
		String operaName = null;
		try {
			group = groupManager.getGroup(groupId);
			user = userManager.getUser(fromJID.getNode());
			operaName = UsernameUtil.getUserName(fromJID.getNode(), user.getName());
		} catch (GroupNotFoundException e) {
			Log.error("deleteGroup.fromJID :{} .groupID:{}.group is not found .", fromJID.toString(), groupId);
			return ;
		} catch (UserNotFoundException e) {
			Log.error("deleteGroup .fromJID :{} .groupID :{} .user is not found .", fromJID.toString() , groupId);
		}
		// These finals exist because the anonymous Runnable may capture only effectively final
		// locals, and group and user are reassigned inside the try block.
		final Group grouptemp = group;
		final User usertemp = user;
		final String extensiontemp = "deleteGroup";
		PersistableMap<String, String> groupPropMap = group.getProperties();
		// The flag is written through the group's PersistableMap before any member is removed.
		groupPropMap.put("deleteGroup", "true");
		List<String> userList = new ArrayList<>();
		// getAll covers both members and admins, so tags are cleared for everyone in the group.
		Collection<JID> jids = group.getAll();
		for(JID jid : jids) {
			userList.add(jid.getNode());
		}
		GroupTagUtil gtu = new GroupTagUtil();
		gtu.delGroupTags(groupId,userList);
		// The default text is the operator's display name followed by the localized
		// group.iq.deleteGroup string.
		if(content == null || content.isEmpty()) {
			String deleteGroup = LocaleUtils.getLocalizedString("group.iq.deleteGroup", "group");
			content = operaName + deleteGroup;
		}
		final String finalContent = content;
		ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Message infoMessage = new Message();
				infoMessage.setID(StringUtils.randomString(8));
				infoMessage.setType(Message.Type.chat);
				infoMessage.setFrom(new JID(usertemp.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
				// The notice goes to the group name at the "group." subdomain with resource "all",
				// and is sent from the operator's UID at the server domain.
				infoMessage.setTo(new JID(grouptemp.getName(),"group."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"all",true));
				DizMessage diz = new DizMessage(10,usertemp.getUID(),extensiontemp);
				diz.setContent(finalContent);
				infoMessage.setBody(diz.toString());
				Log.info("deleteGroup infoMessage:{}", infoMessage.toString());
				GroupPlugin.groupPlugin.sendMessage(infoMessage);
				// Both collections are copied into lists first, because removing from a live
				// collection while iterating over it would throw ConcurrentModificationException.
				try {
					Collection<JID> admins = grouptemp.getAdmins();
					Collection<JID> members = grouptemp.getMembers();
					List<JID> adminsList = new ArrayList<>();
					for(JID jid : admins) {
						adminsList.add(jid);
					}
					List<JID> membersList = new ArrayList<>();
					for(JID jid : members) {
						membersList.add(jid);
					}
					for(JID jid : adminsList) {
						grouptemp.getAdmins().remove(jid);
					}
					for(JID jid : membersList ) {
						grouptemp.getMembers().remove(jid);
					}
				}catch(Exception e){
					Log.error("delete Group.delete groupMembers error:{},groupId:{}", e.getMessage(), grouptemp.getName());
				}
			}
		});
	}
}
