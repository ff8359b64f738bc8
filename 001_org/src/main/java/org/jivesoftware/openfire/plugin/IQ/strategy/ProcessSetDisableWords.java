/*
 * Handles a client request that switches a group's word-restriction flag. process reads
 * isDisableWords and groupId, asks GroupPropUtil.checkPropUpdate for permission, and on success
 * calls setDisableWords. That helper loads the group and sender, writes the flag into the group's
 * persisted properties, and fills in a default notice when none is given. It then queues on a
 * shared thread pool a DizMessage of type 13 addressed to the whole group. Failed lookups are only
 * logged, because the helper returns nothing to process.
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

public class ProcessSetDisableWords implements IQStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessSetDisableWords.class);
	
	private GroupManager groupManager = GroupManager.getInstance();
	
	private UserManager userManager = UserManager.getInstance();

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String,Object> result) {
		// Kept as the raw string. Only the exact value "true" picks the "group.iq.Words" default
		// text; everything else, null included, picks "group.iq.disableWords".
		String isDisableWords = json.getString("isDisableWords");
		String groupId = json.getString("groupId");
		// Permission is checked under the action name "setDisableWords" with source "client". A
		// refusal returns only an "error" entry and changes nothing.
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(),groupId,"setDisableWords","client");
		if(!propUpdate){
			result.put("error", "not allowed to change.");
			return result;
		}
		
		// Optional notice text. When null or empty, a default is built from the sender's name.
		String content = json.getString("content");
		
		// 设置群属性并发送消息
		setDisableWords(isDisableWords,groupId,fromJID,content);
		// Filled after setDisableWords returns, whatever happened inside it.
		result.put("groupId", groupId);
		result.put("isDisableWords", isDisableWords);
		return result;
	}

	/**
	 * The group and user lookups come first, so either missing object ends the call before the
	 * property is written or a notice is queued.
	 */
	private void setDisableWords(final String isDisableWords,String groupName, final JID fromJID, String content) {
		final Group group;
		final User user;
		try {
			group = groupManager.getGroup(groupName);
			user = userManager.getUser(fromJID.getNode());
		} catch (GroupNotFoundException e) {
			Log.error("setDisableWords,group is not found.groupName:{},isDisableWords:{},fromJID:{},content:{}",
					groupName, isDisableWords,fromJID,content);
			return;
		}  catch (UserNotFoundException e) {
			Log.error("setDisableWords,user is not found.groupName:{},isDisableWords:{},fromJID:{},content:{}",
					groupName, isDisableWords,fromJID,content);
			return;
		}
		
		
		final PersistableMap<String, String> groupPropMap = group.getProperties();
		// Stored synchronously into the group's PersistableMap, before the notice is queued.
		groupPropMap.put("isDisableWords", isDisableWords);
		if(content == null || content.isEmpty()){
			// The default text is UsernameUtil.getUserName(node, display name) followed by the
			// localized text chosen by the flag.
			if("true".equals(isDisableWords)){
				content = UsernameUtil.getUserName(fromJID.getNode(),user.getName())+LocaleUtils.getLocalizedString("group.iq.Words", "group");
			}else{
				content = UsernameUtil.getUserName(fromJID.getNode(),user.getName())+LocaleUtils.getLocalizedString("group.iq.disableWords", "group");
			}
		}
		// Final copies let the anonymous Runnable capture these values.
		final Group grouptemp = group;
		final User  usertemp = user;
		final String extensiontemp = isDisableWords;
		final String finalContent = content;
		// Sending runs asynchronously, so the response can reach the client before the group sees
		// the notice.
		ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				// 设置群属性后，发送通知消息
				Message infoMessage = new Message();
				infoMessage.setID(StringUtils.randomString(8));
				infoMessage.setType(Message.Type.chat);
				// From is the user's UID at the XMPP domain; To is the group name at "group." plus
				// the domain, with resource "all", which addresses the whole group.
				infoMessage.setFrom(new JID(usertemp.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null, true));
				infoMessage.setTo(new JID(grouptemp.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all",true));

				// Type code 13, with the user's UID and the flag string as extension.
				DizMessage diz = new DizMessage(13, usertemp.getUID(),extensiontemp);
				diz.setContent(finalContent);

				infoMessage.setBody(diz.toString());
				Log.info("setDisableWords infoMessage:{}",infoMessage.toString());
				GroupPlugin.groupPlugin.sendMessage(infoMessage);							
			}
		});
	}

}
