/*
 * Removes a list of users from a group at a client's request. process checks permission,
 * lower-cases the usernames and calls deleteGroupUsers. That method drops them from the stored
 * groupManagers JSON list, works out which of them really are members or admins, and removes
 * those. If no admin remains it promotes one member, then submits a pool task that sends a notice
 * to the group plus a copy to each removed user. How visible the notice is depends on the
 * groupKickOutNotice property (default 1) and on whether GroupNoticeUtil reports the group as
 * active. The reply echoes the groupId and the lower-cased list, however many users were actually
 * removed.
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
import java.util.StringJoiner;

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
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessDeleteGroupUsers implements IQStrategy{
	private static final Logger Log = LoggerFactory.getLogger(ProcessDeleteGroupUsers.class);
	private GroupManager groupManager = GroupManager.getInstance();
	private UserManager userManager = UserManager.getInstance();
	
	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
		// members must be a JSON array of strings, since each element is cast to String below.
		JSONArray members = json.getJSONArray("members");
		String groupId = (String)json.get("groupId");
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(),groupId, "deleteGroupUsers","client");
		if(!propUpdate) {
			result.put("error", "not allowed to change.");
			return result;
		}
		List<String> mems = new ArrayList<>();
		for(Object obj : members.toArray()) {
			String username = (String)obj;
			// Names are lower-cased before the user lookup and before the groupManagers
			// comparison, so an input of "UserA" is handled as "usera".
			mems.add(username.toLowerCase());
		}
		String content = null;
		if(json != null && json.containsKey("content")) {
			content = json.getString("content");
		}
		this.deleteGroupUsers(fromJID.getNode(), groupId, mems,content);
	
		result.put("groupId", groupId);
		result.put("members", mems);
		return result;
	}
	
	private void deleteGroupUsers(String operater,String groupId,List<String> users, String content) {
		try {
			// The true flag asks GroupManager to load the group afresh rather than serve it from
			// its cache.
			Group group = groupManager.getGroup(groupId,true);
			User user = null;
			// Collects the UIDs of users who will really be removed, joined by commas, e.g.
			// "u1,u2"; this becomes the notice extension.
			StringJoiner extension = new StringJoiner(",");
			List<String> userNamesList = new ArrayList<>();
			String operaterName= "";
			PersistableMap<String, String> groupProp = group.getProperties();
			String groupManagers = null;
			if(groupProp != null && groupProp.containsKey("groupManagers")) {
				groupManagers = groupProp.get("groupManagers");
			}
			JSONArray jsonManagers = null;
			if(groupManagers != null) {
				// The groupManagers property holds JSON array text of usernames; it is parsed
				// once, edited in memory and written back only if an entry was removed.
				jsonManagers = JSON.parseArray(groupManagers);
			}
			boolean needRemoveManager = false;
			List<JID> userlist = new ArrayList<JID>();
			for(String username: users) {
				try {
					user = userManager.getUser(username);
					// Display names are collected for every user that exists, whether or not they
					// belong to the group.
					userNamesList.add(UsernameUtil.getUserName(operater, user.getName()));
					if(jsonManagers!= null && jsonManagers.contains(username)) {
						jsonManagers.remove(username);
						Log.info("user:{},is group manager.not delete from group:{}", username, groupId);
						needRemoveManager = true;
					}
					if(user != null) {
						// Membership is matched on a bare JID built from the user's UID at the
						// server domain, not on the username.
						JID jid = new JID(user.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true);
						Collection<JID> groupMembers = group.getMembers();
						Collection<JID> groupAdmins = group.getAdmins();
						if(groupMembers != null && (groupMembers.contains(jid) || groupAdmins.contains(jid))) {
							userlist.add(jid);
							extension.add(user.getUID());
						}
					}
				} catch (UserNotFoundException e) {
					Log.error("deleteGroupUsers,user {} not found.",username);
				}
				
			}
			if(needRemoveManager) {
				// The edited manager list is saved once after the loop, not once per user.
				groupProp.put("groupManagers", jsonManagers.toString());
			}
			try {
				// This reuses user, so from here on it refers to the operator, and the task sends
				// the notice under the operator's UID.
				user = userManager.getUser(operater);
				operaterName = UsernameUtil.getUserName(operater, user.getName());
			} catch (UserNotFoundException e) {
				Log.error("deteleGroupUsers,user {} not found.",operater);
			}
			// The method returns before tags, rosters and the notice are touched; any
			// groupManagers change above has already been saved.
			if(userlist.size() <= 0 || "".equals(extension)){
				Log.info("deleteGroupUsers.user not found.or user is not group member.groupName:{},users:{}",groupId,users);
				return ;
			}
			//生成请描述信息
			if(content == null || content.isEmpty()) {
				StringBuilder contentSbld = new StringBuilder();
				contentSbld.append(operaterName);
				contentSbld.append(LocaleUtils.getLocalizedString("group.iq.deletejiang", "group"));
				// Example: with 6 names the text is the operator, the deletejiang string, the
				// first name, the etc string, "6", delete.people and delete.group; with 3 names,
				// all three are joined by commas.
				if(userNamesList.size() > 4) {
					contentSbld.append(userNamesList.get(0));
					contentSbld.append(LocaleUtils.getLocalizedString("group.iq.etc", "group"));
					contentSbld.append(userNamesList.size());
					contentSbld.append(LocaleUtils.getLocalizedString("group.iq.delete.people", "group"));
				}else {
					contentSbld.append(String.join(",", userNamesList));
				}
				
				contentSbld.append(LocaleUtils.getLocalizedString("group.iq.delete.group", "group"));
				content = contentSbld.toString();
			}
			GroupTagUtil gtu = new GroupTagUtil();
			// Tags are removed for every requested username, not only for those found in the
			// group.
			gtu.delUserGroupTags(groupId,users);
			final User usertemp = user;
			final String extensiontemp = extension.toString();
			final Group grouptemp = group;
			final List<JID> userlisttemp = userlist;
			final String finalContent = content;
			// Each JID is removed from both collections because a user may sit in either one.
			for(JID jid : userlisttemp) {
				grouptemp.getMembers().remove(jid);
				grouptemp.getAdmins().remove(jid);
			}
			//没有管理员时,将第一个成员设为管理员
			if(grouptemp.getAdmins().size() == 0 && grouptemp.getMembers().size()>0) {
				// The loop moves the first member in iteration order to the admins, and the break
				// right after remove keeps the iterator from advancing over a modified collection.
				for(JID jid : grouptemp.getMembers()) {
					grouptemp.getMembers().remove(jid);
					grouptemp.getAdmins().add(jid);
					break;
				}
			}
			
			ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					Message infoMessage = new Message();
					infoMessage.setID(StringUtils.randomString(8));
					infoMessage.setType(Message.Type.chat);
					infoMessage.setFrom(new JID (usertemp.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
					infoMessage.setTo(new JID (grouptemp.getName(),"group."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"all",true));
					DizMessage diz = new DizMessage(4,  usertemp.getUID(), extensiontemp);
					diz.setContent(finalContent);
					// The property is read each time a notice is built.
					int groupKickOutNotice = JiveGlobals.getIntProperty("groupKickOutNotice", 1);
					//判断群聊是否活跃
					if(GroupNoticeUtil.checkGroupJudgtActiveDay(grouptemp.getName())) {
						if(0 == groupKickOutNotice) {
							diz.setShow_userIds("-1");//全不显示直接返回-1
							diz.setNo_conv("1");
							diz.setNo_db("1");//不存数据库
						} else if(1 == groupKickOutNotice) {
							//只有管理员收到提醒，管理员看见，群成员不可见
							String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
							diz.setShow_userIds(show_userIds);
							diz.setTo_users(show_userIds);
						} else if(2 == groupKickOutNotice) {
							diz.setShow_userIds("0");//全部显示
						}
					}else {
						diz.setNo_conv("1");
						if(0 == groupKickOutNotice) {
							diz.setShow_userIds("-1");//全不显示直接返回-1
							diz.setNo_db("1");//不存数据库
						} else if(1 == groupKickOutNotice) {
							String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
							diz.setShow_userIds("-1");
							diz.setTo_users(show_userIds);
						} else if(2 == groupKickOutNotice) {
							diz.setShow_userIds("-1");
						}
					}
					infoMessage.setBody(diz.toString());
					GroupPlugin.groupPlugin.sendMessage(infoMessage);
					// Each removed user gets a copy addressed directly to their JID, sent from
					// admin at the group subdomain with the group name as resource.
					for(JID userJID : userlisttemp) {
						Message newMessage = infoMessage.createCopy();
						newMessage.setTo(userJID);
						newMessage.setFrom(new JID("admin","group."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(),grouptemp.getName(),true));
						GroupPlugin.groupPlugin.sendMessage(newMessage);
					}
				}
			});
		} catch (GroupNotFoundException e) {
			Log.error("deleteGroupUsers,group {} not fount.",groupId);
		}
	}
}
