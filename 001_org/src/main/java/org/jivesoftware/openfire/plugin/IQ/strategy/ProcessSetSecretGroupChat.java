/*
 * Handles a client request to change a group's secret-chat setting. process reads secretGroupType
 * and groupId from the JSON, asks GroupPropUtil whether the sender may change that property, and
 * for types "0" and "2" calls setSecretGroupChat. That method looks up the group and the sender,
 * writes the type into the group's properties, and builds default notice text when none is given.
 * It then hands the notice to a shared thread pool, so process returns before the message is sent.
 * The result echoes groupId and secretGroupType even when a lookup fails.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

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
 * 设置群组保密
 */
public class ProcessSetSecretGroupChat implements IQStrategy {
	
	private static final Logger Log = LoggerFactory.getLogger(ProcessSetSecretGroupChat.class);
	
	private GroupManager         groupManager  = GroupManager.getInstance();
	private UserManager          userManager   = UserManager.getInstance();
	
	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {

		// 解析
		String secretGroupType = json.getString("secretGroupType");
		String groupId         = json.getString("groupId");
		
		// When this check fails, the request ends here with only an error entry added, so no
		// property is written and no notice is sent.
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(),groupId,"secretGroupType","client");
		if (!propUpdate){
			result.put("error","not allowed to change.");
			return result;
		}
		
		String  content         = json.getString("content");
		
		// Only "0" and "2" change anything; any other value, null included, skips the update, yet
		// it is still echoed back below.
		if ("0".equals(secretGroupType) || "2".equals(secretGroupType)) {
			// 设置群组保密
			setSecretGroupChat(secretGroupType,groupId,fromJID,content);
		}
		
		result.put("groupId", groupId);
		result.put("secretGroupType", secretGroupType);
		return result;
	}
	
	/**
	 * 设置群组保密
	 * @param secretGroupType 保密类型      0-保密，2-不保密
	 * @param groupName    群组id
	 * @param fromJID   操作人
	 * @param content   通知内容，为空时按保密类型生成
	 */
	private void setSecretGroupChat(String secretGroupType, final String groupName, JID fromJID, String content) {
		final Group group;
		final User user;
		// The group is looked up first, so a missing group returns before the user lookup; either
		// failure is logged and nothing is changed or sent.
		try {
			group = groupManager.getGroup(groupName);
			user = userManager.getUser(fromJID.getNode());
		} catch (GroupNotFoundException e) {
			Log.error("setSecretGroupChat,group is not found.groupName:{},secretGroupType:{},fromJID:{},content:{}", 
					    groupName, secretGroupType, fromJID,content);
			return;
		} catch (UserNotFoundException e) {
			Log.error("setSecretGroupChat,user is not found.groupName:{},secretGroupType:{},fromJID:{},content:{}", 
				    groupName, secretGroupType, fromJID,content);
			return;
		}
		
		// 设置群组保密属性
		PersistableMap<String, String> groupPropMap = group.getProperties();
		// This is written synchronously before the notice is queued, so a failure inside the pool
		// task does not undo the setting.
		groupPropMap.put("secretGroupType",secretGroupType);
		// The default text is the sender's name from UsernameUtil followed by a localized phrase
		// from the "group" bundle chosen by type.
		if (null == content || content.isEmpty()) {
			if ("2".equals(secretGroupType)) {
				content = UsernameUtil.getUserName(fromJID.getNode(),user.getName())
        				+LocaleUtils.getLocalizedString("group.iq.secretGroupType.Open", "group");
			}else if ("0".equals(secretGroupType)) {
				content = UsernameUtil.getUserName(fromJID.getNode(),user.getName())
        				+LocaleUtils.getLocalizedString("group.iq.secretGroupType", "group");
			}
		}
		
		// 异步发送通知
		final Group grouptemp = group;
		final User  usertemp = user;
		final String extensiontemp = secretGroupType;
		final String finalContent = content;
		ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
		    @Override
		    public void run() {
				// 发送群保密设置变化的通知信息
				final Message infoMessage = new Message();
				infoMessage.setID(StringUtils.randomString(8));
				infoMessage.setType(Message.Type.chat);
				// The sender is the user's UID at the server domain; the recipient is the group
				// name on the "group." subdomain with resource "all".
				infoMessage.setFrom(new JID(usertemp.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null,true));
				infoMessage.setTo(new JID(grouptemp.getName(),
						"group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all",true));
				// The body is the JSON of a DizMessage carrying type 21, the operator UID and the
				// new secretGroupType as extension.
				DizMessage diz = new DizMessage(21, usertemp.getUID(), extensiontemp);
				diz.setContent(finalContent);// 通知内容
				infoMessage.setBody(diz.toString());
				Log.info("setSecretGroupChat infoMessage:{}",infoMessage.toString());
				GroupPlugin.groupPlugin.sendMessage(infoMessage);
		    }
		});
	}
}
