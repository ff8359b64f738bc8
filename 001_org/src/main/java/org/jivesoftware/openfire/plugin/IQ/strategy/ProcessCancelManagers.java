/*
 * Handles a client request to remove users from a group's manager list. process checks permission,
 * then cancelManager edits the "groupManagers" group property and returns a status code. Only code
 * 0 makes process echo groupId and groupManagers back; any other code sets "error". On success, a
 * DizMessage of type 9 carrying the requested list is sent to the group from a shared thread pool.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.ThreadPoolFactory;

import java.util.Map;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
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

/**
 * 群组取消群管理的策略
 * 
 */
public class ProcessCancelManagers implements IQStrategy {
	private static final Logger Log = LoggerFactory.getLogger(ProcessCancelManagers.class);

	private GroupManager groupManager = GroupManager.getInstance();
	private UserManager userManager = UserManager.getInstance();

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
		String groupId = (String) json.get("groupId");
		// The permission action is "cancelManager"; a refusal returns before any property is read
		// or written.
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "cancelManager", "client");
		if (!propUpdate) {
			result.put("error", "not allowed to change.");
			return result;
		}
		JSONArray managers = json.getJSONArray("groupManagers");
		String content = null;							// 消息内容
		if (json != null && json.containsKey("content")) {
			content = json.getString("content");
		}
		// Codes: 0 success, 1 no "groupManagers" property, 2 group not found, 3 operator or a
		// listed manager not found as a user.
		int cancel = cancelManager(fromJID, groupId, managers, content);
		if (0 == cancel) {
			// 封装消息返回到客户端的内容
			result.put("groupId", groupId);
			result.put("groupManagers", managers);
		} else {
			// cancel有错误 把错误信息返回给客户端
			result.put("error", "cancel error");
		}
		return result;
	}

	/**
	 * 取消群管理员操作
	 * 
	 * @param operater
	 *            操作人
	 * @param groupId
	 *            群id
	 * @param managers
	 *            管理员数组
	 * @param content
	 *            消息内容
	 */
	private int cancelManager(JID operater, String groupId, JSONArray managers, String content) {
		Group group = null;
		User user = null;
		String operaterName = "";
		String managersName = "";
		try {
			group = groupManager.getGroup(groupId);
			user = userManager.getUser(operater.getNode());
			operaterName = UsernameUtil.getUserName(operater.getNode(), user.getName());
			// 判断所要取消的用户是否为群管理数据
			PersistableMap<String, String> groupPropMap = group.getProperties();
			// A group that never had managers returns 1 and sends no notice.
			if (groupPropMap == null || !groupPropMap.containsKey("groupManagers")) {
				Log.warn("cancelManager.group :{} has not managers .can not to cancel.manager:{},operater:{}", groupId,
						managers,operater);
				return 1;
			}
			String groupManager = groupPropMap.get("groupManagers").toLowerCase();
			if (groupManager == null) {
				Log.warn("group:{} no managers.can not to cancel manager.", groupId);
				return 4;
			}
			// The stored value is a JSON array of usernames; lowercasing the whole string matches
			// the lowercased requested names, so the comparison ignores case.
			JSONArray groupManagerArray = JSON.parseArray(groupManager);
			JSONArray managersArray = managers;
			// 将群管理员变成小写判断
			for (int i = 0; i < managersArray.size(); i++) {
				String manager = managersArray.getString(i).toLowerCase();
				// getUser throws UserNotFoundException for an unknown name, which jumps to the
				// code-3 return before the property is saved, so no manager is removed at all.
				managersName += (UsernameUtil.getUserName(operater.getNode(), userManager.getUser(manager).getName()) + ",");
				// A requested name that is not a current manager is only logged; the request still
				// returns 0 and it still appears in the notice.
				if (groupManagerArray.contains(manager)) { // 去除当前用户
					groupManagerArray.remove(manager);
					Log.info("group:{},cancelManager:{}", group, manager);
				} else {
					Log.warn("user:{},is not group:{}, manager.can not to cancel", manager, groupId);
				}
			}
			// 保存更新后的群管理员列表
			groupPropMap.put("groupManagers", groupManagerArray.toString());
		} catch (GroupNotFoundException e) {
			Log.error("setGroupManager.group is not found.groupId:{},operater:{},managers:{}", groupId, operater,
					managers);
			return 2;
		} catch (UserNotFoundException e) {
			Log.error("setGroupManager.operater is not found.groupId:{},operater:{},managers:{}", groupId, operater,
					managers);
			return 3;
		}
		
		// 当漫游包中不存在content的值时，系统指定的内容
		if (content == null || content.isEmpty()) {
			// <群主>取消<成员>等的群管理员
			if (managersName.endsWith(",")) {
				managersName = managersName.substring(0, managersName.length() - 1);
			}
			// For more than 4 managers only the first two names are kept. Example: "A,B,C,D,E" has
			// commas at 1 and 3, giving "A,B", followed by etc, "5" and the people text.
			if (managers.size() > 4) {
				String etc = LocaleUtils.getLocalizedString("group.iq.etc", "group");
				String people = LocaleUtils.getLocalizedString("group.iq.delete.people", "group");
				String delete = LocaleUtils.getLocalizedString("group.iq.deletejiang", "group");
				String concelManager = LocaleUtils.getLocalizedString("group.iq.concelManager", "group");
				content = operaterName + delete + managersName.substring(0, managersName.indexOf(",", managersName.indexOf(",")+1)) +
						etc + managers.size() + people + concelManager;
			} else {
				String delete = LocaleUtils.getLocalizedString("group.iq.deletejiang", "group");
				String concelManager = LocaleUtils.getLocalizedString("group.iq.concelManager", "group");
				content = operaterName + delete + managersName + concelManager;
			}
			Log.info("content:{}", content);
		}
		
		// 线程池实现设置（取消）群管理发送指令消息
		final Group grouptemp = group;
		final User usertemp = user;
		// The extension is the request's array as JSON text, in its original case, not the
		// lowercased names.
		final String extensiontemp = managers.toString();
		final String finalContent = content;
		ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
			public void run() {
				Message infoMessage = new Message();
				infoMessage.setID(StringUtils.randomString(8));
				infoMessage.setType(Message.Type.chat);
				infoMessage.setFrom(new JID(usertemp.getUID(), XMPPServer.getInstance().getServerInfo()
						.getXMPPDomain(), null, true));
				infoMessage.setTo(new JID(grouptemp.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all", true));
				// The notice goes from the operator's UID to the group's "all" resource on a pool
				// thread, so cancelManager returns 0 before it is sent.
				DizMessage diz = new DizMessage(9, usertemp.getUID(), extensiontemp);
				diz.setContent(finalContent);
				infoMessage.setBody(diz.toString());
				Log.info("cancel manager infoMessage:{}", infoMessage.toString());
				GroupPlugin.groupPlugin.sendMessage(infoMessage);
			}
		});
		return 0;
	}
}
