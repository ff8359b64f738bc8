/*
 * Handles a client request that adds group managers. process checks permission with
 * GroupPropUtil.checkPropUpdate and passes the requested ids to setGroupManager. setGroupManager
 * loads the group and operator and collects the node names of members and admins. It then merges
 * or replaces the JSON list kept under the group property "groupManagers", choosing one of three
 * paths by what that property holds. It also builds a notice naming the managers, and queues on a
 * shared thread pool a DizMessage of type 8 to the whole group. The status code it returns decides
 * whether process reports the group and managers or "set error".
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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

public class ProcessSetManager implements IQStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessSetManager.class);
	
	private GroupManager groupManager = GroupManager.getInstance();
	
	private UserManager userManager = UserManager.getInstance();

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
		String groupId = json.getString("groupId");
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId,"setGroupManager", "client");
		if(!propUpdate){
			result.put("error", "not allowed to change.");
			return result;
		}
		// Passed on without a null check; setGroupManager reads its size and entries.
		JSONArray managers = json.getJSONArray("groupManagers");
		String content = null;
		if(json != null && json.containsKey("content")){
			content = json.getString("content");
		}
		
		// Codes: 0 success, 1 property map null, 2 group not found, 3 operator not found. Every
		// non-zero code becomes "set error".
		int setResult = setGroupManager(fromJID,groupId,managers,content);
		if(setResult == 0){
			result.put("groupId", groupId);
			// The result echoes the requested ids, not the list that was stored.
			result.put("groupManagers", managers);
		}else {
			result.put("error", "set error");
		}
		return result;

	}
	
	/**
	 * 
	 * @param operater 操作人
	 * @param groupId 群组ID 
	 * @param managersArray 群管理员ID集合
	 * @param content 操作描述
	 */
	private int setGroupManager(JID operater, String groupId, JSONArray managersArray, String content){
		final Group group;
		final User user;
		String operaterName = "";
		String managersName = "";
		try {
			group = groupManager.getGroup(groupId);
			user = userManager.getUser(operater.getNode());
			operaterName = UsernameUtil.getUserName(operater.getNode(),user.getName());
			//获取群组成员ID列表
			Collection<JID> members = group.getMembers();
			List<String> member = new ArrayList<String>();
			for (JID jid : members) {
				member.add(jid.getNode());
			}
			//获取群主、群管理员ID列表
			Collection<JID> admins = group.getAdmins();
			List<String> admin = new ArrayList<String>();
			for (JID jid : admins) {
				admin.add(jid.getNode());
			}
			
			final PersistableMap<String, String> groupPropMap = group.getProperties();

			// Three paths: the key holds a value (merge), the key holds null (store the request as
			// is), or the map is null or lacks the key (build a fresh list).
			if(groupPropMap != null && groupPropMap.containsKey("groupManagers")){
				String groupManager = (String) groupPropMap.get("groupManagers");
				
				if(groupManager != null){//群组已设置过群管理员，保留原有的管理员，并把新的管理员插入
					JSONArray groupManagerArray = JSON.parseArray(groupManager);//原有群管理员集合
					if(groupManagerArray == null){
						groupManagerArray = new JSONArray();
					}
					for (int i = 0; i < managersArray.size(); i++) {
						// Ids are lowercased before every check and before storing, and the stored
						// list is lowercased again at the end, so contains compares lowercase ids.
						String manager = managersArray.getString(i).toLowerCase();
						try {//校验用户是否存在
							userManager.getUser(manager);
							// On this merge path the name is recorded before the member and admin
							// checks, so users skipped just below still appear in the notice.
							managersName += UsernameUtil.getUserName(operater.getNode(),userManager.getUser(manager).getName())+",";//记录要添加的管理员的姓名及工号
							if(!member.contains(manager)){//判断要添加的用户是否是群成员否则不处理
								Log.warn("manager is not group member .can not to set to manager.group:{},manager:{}", group, manager);
								continue;
							}
							if(admin.contains(manager)){//判断要添加的用户是否是群主或者已经是群管理员
								Log.warn("manager is group admins.can not to set to manager.group:{},manager:{}", group, manager);
								continue;
							}
						}catch (Exception e) {
							Log.warn("manager is not a user.manager:{}",manager);
							continue;
						}
						// Existing entries are kept, and a repeat id is only logged, so the merged
						// list has no duplicate added here.
						if(groupManagerArray != null && groupManagerArray.contains(manager)){//已经是群管理员，不添加
							Log.warn("setGroupManager.userid :{} is manager already.",manager);
						}else{//添加用户为群管理员
							Log.info("setGroupManager .userid :{} success.",manager);
							groupManagerArray.add(manager);
						}
					}
					groupPropMap.put("groupManagers", groupManagerArray.toString().toLowerCase());//更新用户数据
				}else{//群组未设置过群管理员
					Log.info("group :{}  has not manager.now set group managers :{} .",groupId,managersArray);
					// Stores the request string unchanged: no lowercasing, no member or admin
					// checks, and no names are collected for the notice.
					groupPropMap.put("groupManagers", managersArray.toString());
				}
			}else{
				Log.info("groupPropMap is null . or groupPropMap not contains groupManagers .");
				// On this path only existing users who are group members and not admins are
				// stored and named in the notice.
				JSONArray newManagerArray = new JSONArray();
				for (int i = 0; i < managersArray.size(); i++) {
					String manager = managersArray.getString(i).toLowerCase();
					try {//校验用户是否存在
						User managerUser = userManager.getUser(manager);
						if(!member.contains(manager) || admin.contains(manager)){//非群成员或已是群主/群管理员，不处理
							Log.warn("manager is not group member or is group admins.can not to set to manager.group:{},manager:{}", group, manager);
							continue;
						}
						managersName += UsernameUtil.getUserName(operater.getNode(),managerUser.getName())+",";//记录要添加的管理员的姓名及工号
						newManagerArray.add(manager);
					} catch (UserNotFoundException e) {
						Log.info("setGroupManager.error user :{} not found .",manager);
					}
				}
				
				// The null check comes after the loop, so the names are gathered but nothing is
				// stored, and code 1 skips the notice.
				if(groupPropMap == null){
					Log.error("get groupPropMap is null.can not set managers. groupId:{},managers:{}",groupId,managersArray);
					return 1;
				}
				Log.info("group :{},managers:{},update success.",groupId,newManagerArray);
				// Replaces any earlier value with only the ids that passed the checks.
				groupPropMap.put("groupManagers", newManagerArray.toString().toLowerCase());
			}
		} catch (GroupNotFoundException e) {// group不存在
			Log.error("setGroupManager.group is not found.groupId:{},operater:{},managers:{}", groupId, operater,managersArray);
			return 2;
		} catch (UserNotFoundException e) {// user不存在
			Log.error("setGroupManager.operater is not found.groupId:{},operater:{},managers:{}", groupId, operater,managersArray);
			return 3;
		}
		
		
		if(content == null || content.isEmpty()){//构建消息内容
			// The names were joined with a trailing comma each, so the last one is dropped before
			// use.
			if(managersName.endsWith(",")){//去除操作内容末尾的逗号
				managersName = managersName.substring(0,managersName.length() - 1);
			}
			// The size counts requested IDs, not names actually collected. Skipped users can leave
			// fewer than two commas, and then the whole name list is kept.
			if(managersArray.size() > 4){//群管理员数量大于4，只提示前两个
				String etc = LocaleUtils.getLocalizedString("group.iq.etc", "group");
				String people = LocaleUtils.getLocalizedString("group.iq.delete.people", "group");
				String delete = LocaleUtils.getLocalizedString("group.iq.deletejiang", "group");
				String setManager = LocaleUtils.getLocalizedString("group.iq.setManager", "group");
				// Position of the second comma. For "A,B,C,D,E" the first comma is at 1 and the
				// second at 3, so substring(0,3) gives "A,B". A value of -1 keeps the whole list.
				int cut = managersName.indexOf(",", managersName.indexOf(",") + 1);
				// For five requested ids this reads: operator name, "deletejiang" text, "A,B",
				// "etc" text, 5, "people" text, "setManager" text.
				content = operaterName + delete + (cut < 0 ? managersName : managersName.substring(0,cut)) + etc + managersArray.size() + people + setManager;
			}else{
				String delete = LocaleUtils.getLocalizedString("group.iq.deletejiang", "group");
				String setManager = LocaleUtils.getLocalizedString("group.iq.setManager", "group");
				content = operaterName + delete + managersName + setManager;
			}
		}
		final Group grouptemp = group;
		final User  usertemp = user;
		// The extension carries the requested array as received, not the stored list.
		final String extensiontemp = managersArray.toString();
		final String finalContent = content;
		// Queued only after the property is written. The method returns 0 without waiting for
		// delivery.
		ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				// 设置群属性后，发送通知消息
				Message infoMessage = new Message();
				infoMessage.setID(StringUtils.randomString(8));
				infoMessage.setType(Message.Type.chat);
				// From is the operator's UID at the XMPP domain; To is the group name at "group."
				// plus the domain, with resource "all".
				infoMessage.setFrom(new JID(usertemp.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null, true));
				infoMessage.setTo(new JID(grouptemp.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all",true));

				// Type code 8, with the operator's UID and the requested manager ids.
				DizMessage diz = new DizMessage(8, usertemp.getUID(),extensiontemp);
				diz.setContent(finalContent);

				infoMessage.setBody(diz.toString());
				Log.info("set group manager infoMessage:{}",infoMessage.toString());
				GroupPlugin.groupPlugin.sendMessage(infoMessage);								
			}
		});
		return 0;
	}

	
	
}
