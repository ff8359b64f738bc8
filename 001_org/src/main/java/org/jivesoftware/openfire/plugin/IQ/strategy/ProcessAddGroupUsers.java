/*
 * Handles a client request to add members to a group. After a permission check and a member-limit
 * check, process routes each requested user either straight into the group through addGroupUsers
 * or into a pending invitation through GroupInviterUtil.saveInvitationInfo. Which path a user
 * takes depends on whether the inviter-threshold, designated-inviter or friend-check setting
 * applies. addGroupUsers adds the new JIDs to the group's member collection, may record
 * history-visibility rows, builds a default notice text, and then sends a DizMessage notice to the
 * group from a shared thread pool. The caller's result map gets groupId, members (added users) and
 * inviterMems (users held for invitation).
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.emobile.groupinviter.GroupInviterUtil;
import com.zalmevel.util.ThreadPoolFactory;
import com.zalmevel.util.emservertutil.FriendUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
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

/**
 * 群组添加成员的策略
 * 
 */
public class ProcessAddGroupUsers implements IQStrategy {
	private static final Logger Log = LoggerFactory.getLogger(ProcessAddGroupUsers.class);

	private GroupManager groupManager = GroupManager.getInstance();
	private UserManager userManager = UserManager.getInstance();

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, final Map<String, Object> result) {
		// "members" is a JSON array of usernames; each element is cast to String below, so a
		// non-string element throws ClassCastException.
		JSONArray members = json.getJSONArray("members");
		String groupId = (String) json.get("groupId");
		// The permission check runs first; on refusal only "error" is set and no group member is
		// touched.
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "addGroupUsers", "client");
		if (!propUpdate) {
			result.put("error", "not allowed to change.");
			return result;
		}
		String shareCoder = null; // 分享人
		if (json.containsKey("shareCoder")) {
			shareCoder = json.getString("shareCoder");
		}
		// mems keeps the request order and any duplicates, so a name listed twice counts twice
		// toward the limits below.
		List<String> mems = new ArrayList<>();
		for (Object obj : members.toArray()) {
			String username = (String) obj;

			mems.add(username);
		}

		// 封装消息体内容
		String content = null; // 消息内容
		if (json != null && json.containsKey("content")) {
			content = json.getString("content");
		}
        //查询群聊的相关属性信息 并判断群聊的人数如果超过了最大加群人数则提示
        int maxM=-1;
        Group group=null;
        try {
            group = GroupManager.getInstance().getGroup(groupId);
            PersistableMap<String, String> groupPropMap = group.getProperties();

            /**
             如果这个群是后加的业务则使用properties中的人数
             如果这个群不是后加的业务 则使用配置文件中的人数

             */
            //是否是后加的属性
            if(groupPropMap!=null&&groupPropMap.containsKey("maxGroupMember")) {
                String maxMembers = groupPropMap.get("maxGroupMember");
                // A non-numeric "maxGroupMember" value throws here; the catch below only logs it,
                // and the add flow continues with no limit applied.
                maxM =Integer.parseInt(maxMembers);
            }

            // maxM of -1 means the group has no own limit, so the server-wide "maxGroupMembers"
            // setting (default 2000) applies. Example: 1995 current members plus 10 requested is
            // 2005 > 2000, so code 403 is returned. 1990 plus 10 equals the limit exactly and is
            // allowed.
            if(maxM==-1&&JiveGlobals.getIntProperty("maxGroupMembers", 2000) < group.getAll().size()+mems.size()) {
                Log.error("addGroupUser error groupMembers more than maxGroupMembers more than maxGroupMembers . groupId :{} ,maxGroupMembers :{} ,nowGroupMembers :{} ,newGroupMembers :{} ",
                        groupId,JiveGlobals.getIntProperty("maxGroupMembers", 2000),group.getAll().size(),mems.size());
                result.put("code", "403");
                result.put("errorMsg", "group members is too more ");
                return result;
            }
            if(maxM!=-1&&maxM < group.getAll().size()+mems.size()){
                Log.error("addGroupUser error groupMembers more than maxGroupMembers . groupId :{} ,maxM :{} ,nowGroupMembers :{} ,newGroupMembers :{} ",
                        groupId,maxM,group.getAll().size(),mems.size());
                result.put("code", "403");
                result.put("errorMsg", "group members is too more ");
                return result;
            }
        }catch (Exception e){
                Log.error("addGroupUsers e :{} ",e);
        }
		/******************************************逻辑分割点***************************************************************/
		GroupInviterUtil groupInviterUtil = GroupInviterUtil.getInstance();
		
		// 判断群成员是否达到上限，若达到，则提交邀请人
		if (groupInviterUtil.isGroupInviterEnable() && !JiveGlobals.getBooleanProperty("groupInviterUserEnable", false)) { // 存在群成员上限阀值
			
			// This is the group size from which further additions need an invitation; 0 sends
			// every requested user to invitation.
			int inviterMembers = groupInviterUtil.getGroupMemberSize();			// 群成员上限阀值
			if (inviterMembers == 0) { // 所有成员都要经过邀请人
				groupInviterUtil.saveInvitationInfo(fromJID.getNode(), mems, groupId, mems, true, "0"); // 保存邀请人信息
				result.put("inviterMems", mems);
				result.put("groupId", groupId);
			} else {
				int memsSize = mems.size();										// 邀请群成员大小
				int oldGroupMembersSize = group.getAll().size();			// 现有群成员大小
				// The test is strict: with a threshold of 10, 5 members plus 5 requested is not
				// below 10, so it falls through to the split branch.
				if ((oldGroupMembersSize + memsSize) < inviterMembers) {		// 直接添加，无需邀请人
					addGroupUsers(fromJID.getNode(), groupId, mems, content, shareCoder);
					
					result.put("groupId", groupId);
					result.put("members", mems);
					
				} else if (oldGroupMembersSize >= inviterMembers) {				// 保存邀请人信息
					groupInviterUtil.saveInvitationInfo(fromJID.getNode(), mems, groupId, mems, true, "0"); // 保存邀请人信息
					result.put("groupId", groupId);
					result.put("inviterMems", mems);
					
				} else {
					// Users are taken in request order while the group stays below the threshold.
					// Example: threshold 10, 8 members, 5 requested: the first two are added (8+0
					// and 8+1 are below 10), the last three are saved as invitations, and both
					// keys are set.
					List<String> newMems = new ArrayList<>();
					List<String> inviterMems = new ArrayList<>();
					for (String mem : mems) {
						if ((newMems.size() + oldGroupMembersSize) < inviterMembers) {
							newMems.add(mem);
						} else {
							inviterMems.add(mem);
						}
					}
					if (newMems.size() > 0) {
						addGroupUsers(fromJID.getNode(), groupId, newMems, content, shareCoder);
						
						result.put("groupId", groupId);
						result.put("members", newMems);
					}
					if (inviterMems.size() > 0) { // 保存邀请人信息
						groupInviterUtil.saveInvitationInfo(fromJID.getNode(), inviterMems,  groupId, inviterMems, true, "0"); // 保存邀请人信息
						result.put("groupId", groupId);
						result.put("inviterMems", inviterMems);
					}
				}
			}
		/******************************************逻辑分割点***************************************************************/	
		// 判断群用户是否需要经过邀请人处理
		} else if (JiveGlobals.getBooleanProperty("groupInviterUserEnable", false)) {
			// Requested users who appear in the designated inviter-user list are held for
			// invitation and everyone else is added. With no such list, all are added and the
			// method returns at once.
			List<String> list = GroupInviterUtil.getGroupInviterUserIds();
			if (list == null || list.size() == 0) { // 没有群邀请人
				addGroupUsers(fromJID.getNode(), groupId, mems, content, shareCoder);
				
				result.put("groupId", groupId);
				result.put("members", mems);
				return result;
			}
			List<String> newMems = new ArrayList<>();
			List<String> inviterMems = new ArrayList<>();
			for (String mem : mems) {
				if (list.contains(mem)) {
					inviterMems.add(mem);
				} else {
					newMems.add(mem);
				}
			}
			// This runs even when newMems is empty; addGroupUsers then adds nothing and sends no
			// notice.
			addGroupUsers(fromJID.getNode(), groupId, newMems, content, shareCoder);
			
			result.put("groupId", groupId);
			result.put("members", newMems);
			if (inviterMems.size() > 0) { // 保存邀请人信息
				groupInviterUtil.saveInvitationInfo(fromJID.getNode(), inviterMems, groupId, inviterMems, true, "0");
				result.put("groupId", groupId);
				result.put("inviterMems", inviterMems);
			}
		/******************************************逻辑分割点***************************************************************/	
		// 判断是否需要检验好友关系
		} else if (JiveGlobals.getBooleanProperty("groupCheckFirend", false)) {
			
	        // Non-friends of the requester, as reported by FriendUtil.checkFirend, always go to
	        // invitation. Friends are added directly only when the requester is a group admin or
	        // manager; otherwise they are also saved as invitations with the group's
	        // admins/managers and type "5".
	        boolean isAdminOrManager = groupInviterUtil.checkUserIsAdminOrManager(groupId, fromJID.getNode());
	        
	        List<String> adminOrManagerList = new ArrayList<String>();
	        if (!isAdminOrManager) {
	        	adminOrManagerList = groupInviterUtil.getAdminOrManager(groupId);
	        }
	        
	        // 参数是否都为好友关系
			List<String> notFriendList = FriendUtil.checkFirend(fromJID.getNode(), mems);
			Log.info("fromJID :{} ,mems :{} ,notFriendList :{} ",fromJID,mems,notFriendList);
			List<String> friendList = new ArrayList<String>(mems);
			
			if ((notFriendList != null) && (notFriendList.size() > 0)) {
				for(String userId : notFriendList) {
					friendList.remove(userId);
				}
				if (isAdminOrManager) {
					// An admin or manager passes the non-friends themselves as the fourth argument
					// with flag true and type "0". Anyone else passes the admin/manager list with
					// flag false and type "4".
					groupInviterUtil.saveInvitationInfo(fromJID.getNode(), notFriendList, groupId, notFriendList, true, "0");
					result.put("inviterMems", notFriendList);
				} else {
	    			groupInviterUtil.saveInvitationInfo(fromJID.getNode(), notFriendList, groupId, adminOrManagerList, false, "4");
	    			result.put("inviterMems", notFriendList);
	    		}
			}
			
			// 处理剩余好友关系
			if ((friendList != null) && (friendList.size() > 0)) {
		        if (isAdminOrManager) {
		        	addGroupUsers(fromJID.getNode(), groupId, friendList, content, shareCoder);
		        	
		        	result.put("groupId", groupId);
					result.put("members", friendList);
		        } else {
		        	groupInviterUtil.saveInvitationInfo(fromJID.getNode(), friendList, groupId, adminOrManagerList, false, "5");
		        	result.put("inviterMems", mems);
		        }
		    }
		/******************************************逻辑分割点***************************************************************/	
		// 直接添加，无需邀请人和好友验证
		} else {
			// None of the inviter or friend settings is on, so every requested user is added
			// directly.
			addGroupUsers(fromJID.getNode(), groupId, mems, content, shareCoder);
			
			result.put("groupId", groupId);
			result.put("members", mems);
		}
		return result;
	}

	/**
	 * 群添加成员
	 * 
	 * @param operater
	 *            操作人
	 * @param groupName
	 *            群id
	 * @param users
	 *            被邀请人
	 * @param content
	 *            消息内容
	 * @param shareCoder
	 *            分享人
	 */
	@SuppressWarnings("unchecked")
	private void addGroupUsers(String operater, String groupName, List<String> users, String content, String shareCoder) {
		// Members are added first, then the operator is resolved, then the notice text is built,
		// and finally the notice is sent asynchronously.
		Group group;
		try {
			group = groupManager.getGroup(groupName);
			User user = null;
			String extension = "";
			String failedExtension = "";
			String operaName = "";
			String userNames = "";
			String groupAdmin = null; // 群管理员
			Map<String, Boolean> userMap = new HashMap<String, Boolean>();
			// Each known user becomes a JID from their UID and the server domain, and is added
			// only if they are neither a member nor an admin. The add result goes into userMap and
			// the UID into extension. Example: u1 new and u2 already a member gives extension
			// "uid1," and later "uid1".
			for (String username : users) {
				try {
					user = userManager.getUser(username);
					userNames += (UsernameUtil.getUserName(operaName, user.getName()) + ",");
					if (user != null) {
						Collection<JID> groupMembers = group.getMembers();

						// 系统保存添加至群的成员
						Collection<JID> groupAdmins = group.getAdmins(); // 群管理员数据
						// groupAdmin ends as the node of the last admin this iteration yields, and
						// is recomputed for every user.
						for (JID jid : groupAdmins) {
							groupAdmin = jid.getNode();
						}
						JID jid = new JID(user.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
						if ((groupMembers != null) && (!groupMembers.contains(jid)) && (!groupAdmins.contains(jid))) { // 群员和群管理员均没有当前用户
							boolean needDelete = groupMembers.add(jid);
							userMap.put(username, needDelete);
							extension += user.getUID() + ",";
						}
					}
				} catch (UserNotFoundException e) {
					// Unknown usernames are still added as member JIDs built from the raw name.
					// They stay out of extension and userMap, so they get no notice text and no
					// history row.
					JID jid = new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
					group.getMembers().add(jid);
				}
			}
			try {
				// The operator is resolved only after members were added; if not found, the method
				// returns with the additions kept and no notice sent.
				user = userManager.getUser(operater);
				operaName = UsernameUtil.getUserName(operater, user.getName());
			} catch (UserNotFoundException e) {
				Log.error("addGroupUsers,user is {} not found.", operater);
				return;
			}

			if ("".equals(extension)) {
				// 若添加的用户都无法添加（可能都是群成员），就不做通知
				Log.info("addGroupUsers.User not found.or User is already group user.groupName:{},users:{}", groupName,
						users);
				return;
			}
			if (extension.endsWith(",")) { // 去除extension最后的','
				extension = extension.substring(0, extension.length() - 1);
			}
			if (failedExtension.endsWith(",")) { // 去除failedExtension最后的','
				failedExtension = failedExtension.substring(0, failedExtension.length() - 1);
			}
			// 当漫游包中不存在content的值时，系统指定的内容
			if (content == null || content.isEmpty()) {
				if (shareCoder != null && !shareCoder.isEmpty()) {// 用于区分加群和通过分享加群
					String shareUserName = "";
					String operaUserName = "";
					try {
						// Share case: the text is the first listed user's name, the "tongguo"
						// text, the sharer's name and the share text. A failed lookup leaves that
						// name and any later one empty.
						User shareCoderUser = userManager.getUser(shareCoder);
						shareUserName = shareCoderUser.getName();
						User opearUser = userManager.getUser(users.get(0));
						operaUserName = opearUser.getName();
					} catch (UserNotFoundException e) {
						Log.error("shareCoder is not a user.shareCoder:{}", shareCoder);
					}
					String tongguo = LocaleUtils.getLocalizedString("group.iq.tongguo", "group");
					String shareCoderGroup = LocaleUtils.getLocalizedString("group.iq.shareCoder", "group");
					content = operaUserName + tongguo + shareUserName + shareCoderGroup;
				} else {
					// <群主>邀请<成员>加入了群组
					if (userNames.endsWith(",")) {
						userNames = userNames.substring(0, userNames.length() - 1);
					}
					String invite = LocaleUtils.getLocalizedString("group.iq.invite", "group");
					String invitePerson = LocaleUtils.getLocalizedString("group.iq.invite.person", "group");
					String invitePersons = LocaleUtils.getLocalizedString("group.iq.invite.persons", "group");
					// For more than 10 users the notice shows a count instead of names. Example:
					// 12 users gives operaName + invite + "12" + invitePersons.
					if (users.size() > 10) {
						content = operaName + invite + users.size() + invitePersons;
					} else {
						content = operaName + invite + userNames + invitePerson;
					}
				}
			}
			
			// 如果查看历史记录选项打开，才插入群和成员关系表
			PersistableMap<String,String> groupProp = group.getProperties(); // 获取群属性
			// A missing or "0" seeHistoryMsg skips history recording. A non-numeric value throws
			// NumberFormatException, which this method does not catch.
			int seeHisotryMsg = 0;
			if (groupProp != null && groupProp.containsKey("seeHistoryMsg")) {
				String str = groupProp.get("seeHistoryMsg");
				seeHisotryMsg = Integer.parseInt(str);
			}
			if (seeHisotryMsg != 0) {
				// 群与群员的对应关系
				GroupDatabaseUtil gdb = new GroupDatabaseUtil();
				gdb.seeHistoryMsg(groupName, userMap, seeHisotryMsg, operater, groupAdmin);
			}
			
			// 线程池实现加群发送消息
			final String extensionFinal = extension;
			final String failedExtensionFinal = failedExtension;
			final User userFinal = user;
			final String finalContent = content;
			final String sharecoder = shareCoder;
			ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
				public void run() {
					Message infoMessage = new Message();
					infoMessage.setID(StringUtils.randomString(8));
					infoMessage.setType(Message.Type.chat);
					infoMessage.setFrom(new JID(userFinal.getUID(),
							XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
					// The notice goes from the operator's UID JID to the group's name at "group."
					// plus the server domain, with resource "all".
					infoMessage.setTo(new JID(group.getName(),
							"group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all", true));
					DizMessage diz = null;
					if (sharecoder != null && !sharecoder.isEmpty()) {// 1为加群，12为扫一扫加群
						diz = new DizMessage(12, sharecoder, extensionFinal, failedExtensionFinal);
					} else {
						diz = new DizMessage(1, userFinal.getUID(), extensionFinal, failedExtensionFinal);
					}
					diz.setContent(finalContent);
					// The message body is the DizMessage's string form, carrying the type, the
					// sender id, the comma-joined UIDs and the content text.
					infoMessage.setBody(diz.toString());
					Log.info("addGroupUsers,infoMessage:{}", infoMessage.toString());
					GroupPlugin.groupPlugin.sendMessage(infoMessage);
				}
			});
		} catch (GroupNotFoundException e) {
			Log.error("addGroupUsers,group {} not found.", groupName);
		}
	}
}
