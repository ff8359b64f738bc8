/*
 * Lets the requesting user leave a group. process checks permission; exitGroup then drops the user
 * from the groupManagers list and removes their bare JID from the members and admins. It promotes
 * the first member if no admins remain, saves the manager list, and deletes the user's
 * conversation and tags for the group. Last, it submits a pool task that broadcasts a notice to
 * the group. Visibility follows the groupSignOutNotice property (default 1) and the group's
 * activity, and the notice also carries the remaining admins as a comma-separated list of node
 * names.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.GroupNoticeUtil;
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
import org.jivesoftware.openfire.plugin.util.GroupDatabaseUtil;
import org.jivesoftware.openfire.plugin.util.GroupPropUtil;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessExitGroup implements IQStrategy{
	private static final Logger Log = LoggerFactory.getLogger(ProcessExitGroup.class);
	private GroupManager groupManager = GroupManager.getInstance();
	private UserManager userManager = UserManager.getInstance();
	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result ) {
		
		// groupId is cast straight to String, so a non-string value in the JSON would throw here.
		String groupId = (String)json.get("groupId");
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "exitGroup","client");
		if(!propUpdate) {
			result.put("error", "not allowed to change.");
			return result;
		}
		//xmpp退出群
		String content = null;
		if(json != null && json.containsKey("content")) {
			content = json.getString("content");
		}
		this.exitGroup(fromJID.getNode(), groupId,content);
		result.put("groupId", groupId);
		return result;
	}
	
	/**
	 * Returns early with no changes when the operator does not exist or is neither a member nor an
	 * admin; otherwise it changes the roster and then sends the notice.
	 */
	public void exitGroup(String operater,String groupName, String content) {
		try {
			Group group = groupManager.getGroup(groupName,true);
			User user = null;
			PersistableMap<String, String> groupProp = group.getProperties();
			String groupManagers = null;
			if(groupProp != null && groupProp.containsKey("groupManagers")) {
				groupManagers = groupProp.get("groupManagers");
			}
			JSONArray jsonManagers = null;
			if(groupManagers != null) {
				jsonManagers = JSON.parseArray(groupManagers);
			}
			boolean needRemoveManager = false;
			String operaterName = null;
			try {
				user = userManager.getUser(operater);
				operaterName = UsernameUtil.getUserName(operater, user.getName());
			} catch (UserNotFoundException e) {
				Log.error("exitGroup,user {} not found.",operater);
				// Because an unknown operator ends the call here, user is non-null for the rest of
				// the method.
				return;
			}
			// The manager entry is removed only in memory; if the user then turns out not to be in
			// the group, the early return discards this edit unsaved.
			if(jsonManagers!= null && jsonManagers.contains(operater)) {
				Log.info("exitGroup.user is manager:{},group:{}", operater, groupName);
				jsonManagers.remove(operater);
				needRemoveManager = true;
			}
			if(user != null) {
				JID jid = new JID(user.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true);
				// The user must be in at least one of the two collections to leave.
				if(!group.getMembers().contains(jid) && !group.getAdmins().contains(jid)) {
					Log.warn("exitGroup.user is not group member or admin.user:{},groupName:{}",operater, groupName);
					return;
				}
				group.getMembers().remove(new JID(user.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
				group.getAdmins().remove(new JID(user.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
				
			}
			//没有管理员时,将第一个成员设为管理员
			if(group.getAdmins().size() == 0 && group.getMembers().size() > 0) {
				// The first member in iteration order becomes admin; breaking right after remove
				// avoids advancing the iterator over the changed collection.
				for(JID memJid : group.getMembers()) {
					group.getMembers().remove(memJid);
					group.getAdmins().add(memJid);
					break;
				}
			}
			if(needRemoveManager) {
				groupProp.put("groupManagers", jsonManagers.toString());
			}
			//删除会话,查询此群聊时设置为已退出
			GroupDatabaseUtil gdb = new GroupDatabaseUtil();
			List<String> users = new ArrayList<String>();
			users.add(operater);
			gdb.deleteConversationByExitGroup(groupName, users);
			GroupTagUtil gtu = new GroupTagUtil();
			gtu.delUserGroupTags(groupName,users);
			//生成请描述信息
			if(content == null || content.isEmpty()) {
				String exitGroup = LocaleUtils.getLocalizedString("group.iq.exitGroup", "group");
				// The default text is the operator's display name followed by the localized
				// group.iq.exitGroup string.
				content = operaterName + exitGroup;
			}
			final User usertemp = user;
			final Group grouptemp = group;
			final String finalContent = content;
			ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// The extension carries only the leaving user's UID.
					String extension = usertemp.getUID();
					Message infoMessage = new Message();
					infoMessage.setID(StringUtils.randomString(8));
					infoMessage.setType(Message.Type.chat);
					infoMessage.setFrom(new JID(usertemp.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
					infoMessage.setTo(new JID(grouptemp.getName(),"group."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"all",true));
					DizMessage diz = new DizMessage(2, usertemp.getUID(), extension);
					diz.setContent(finalContent);
					// Admins are read inside the task, after any promotion, so a newly promoted
					// member is included.
					Collection<JID> admins = grouptemp.getAdmins();
					StringBuilder adminsArray = new StringBuilder("");
				 	for(JID admin : admins) {
				      adminsArray.append(admin.getNode());
				      adminsArray.append(",");
				    }
				 	int groupSignOutNotice = JiveGlobals.getIntProperty("groupSignOutNotice", 1);
				 	//判断群聊是否活跃
					if(GroupNoticeUtil.checkGroupJudgtActiveDay(grouptemp.getName())) {
						if(0 == groupSignOutNotice) {
							diz.setShow_userIds("-1");//全不显示直接返回-1
							diz.setNo_conv("1");
							diz.setNo_db("1");//不存数据库
						} else if(1 == groupSignOutNotice) {
							//只有管理员收到提醒，管理员看见，群成员不可见
							String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
							diz.setShow_userIds(show_userIds);
							diz.setTo_users(show_userIds);
						} else if(2 == groupSignOutNotice) {
							diz.setShow_userIds("0");//全部显示
						}
					}else {
						diz.setNo_conv("1");
						if(0 == groupSignOutNotice) {
							diz.setShow_userIds("-1");//全不显示直接返回-1
							diz.setNo_conv("1");
							diz.setNo_db("1");//不存数据库
						} else if(1 == groupSignOutNotice) {
							String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
							diz.setShow_userIds("-1");
							diz.setTo_users(show_userIds);
						} else if(2 == groupSignOutNotice) {
							diz.setShow_userIds("-1");
						}
					}
				 	// The trailing comma is dropped, e.g. "a,b," becomes "a,b"; when no admins
				 	// remain, the admins field is left unset.
				 	if (adminsArray.length() > 1) {
				 		diz.setAdmins(adminsArray.toString().substring(0,adminsArray.toString().length() - 1));
				 	}
					infoMessage.setBody(diz.toString());
					GroupPlugin.groupPlugin.sendMessage(infoMessage);
				}
			});
			
		} catch (GroupNotFoundException e) {
			Log.error("exitGroup,group {} not found.",groupName);
		}
		
	}
	
}
