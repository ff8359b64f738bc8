/*
 * Handles a client request that switches a group's message-read setting. process reads
 * isDisableMsgRead and groupId from the JSON and asks GroupPropUtil.checkPropUpdate whether the
 * sender may change it; only then does it call setDisableMsgRead. That helper loads the group and
 * the sender, stores the flag in the group's persisted properties, and builds a default notice
 * text when none was given. It then hands the notice to a shared fixed thread pool, which sends it
 * to the group as a DizMessage of type 12. The helper returns nothing, so a failed group or user
 * lookup shows only in the log.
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

public class ProcessSetDisableMsgRead implements IQStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessSetDisableMsgRead.class);
	
	private GroupManager groupManager = GroupManager.getInstance();
	
	private UserManager userManager = UserManager.getInstance();

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String,Object> result) {
		// The flag stays a raw string. Only the exact value "false" selects the read-enabled
		// default text below; any other value, null included, selects the disabled text.
		String isDisableMsgRead = json.getString("isDisableMsgRead");
		String groupId = json.getString("groupId");
		// The check gets the sender's node, the group id, the action name and the source "client".
		// A false answer returns a result holding only "error" and leaves the property unchanged.
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(),groupId,"setDisableMsgRead","client");
		if(!propUpdate){
			result.put("error", "not allowed to change.");
			return result;
		}
		
		// Optional. When null or empty, setDisableMsgRead builds a text from the sender's name.
		String content = json.getString("content");
		
		// 设置群属性并发送消息
		setDisableMsgRead(isDisableMsgRead,groupId,fromJID,content);
		// These entries are added once setDisableMsgRead returns, whether or not it found the
		// group and user.
		result.put("groupId", groupId);
		result.put("isDisableMsgRead", isDisableMsgRead);
		return result;
	}

	/**
	 * Both lookups run before anything changes, so a missing group or user leaves the properties
	 * untouched and sends no notice.
	 */
	private void setDisableMsgRead(final String isDisableMsgRead,String groupName, final JID fromJID, String content) {
		final Group group;
		final User user;
		try {
			group = groupManager.getGroup(groupName);
			user = userManager.getUser(fromJID.getNode());
		} catch (GroupNotFoundException e) {
			Log.error("setDisableWords,group is not found.groupName:{},isDisableMsgRead:{},fromJID:{},content:{}",
					groupName, isDisableMsgRead,fromJID,content);
			return;
		}  catch (UserNotFoundException e) {
			Log.error("setDisableWords,user is not found.groupName:{},isDisableMsgRead:{},fromJID:{},content:{}",
					groupName, isDisableMsgRead,fromJID,content);
			return;
		}
		
		
		final PersistableMap<String, String> groupPropMap = group.getProperties();
		// Writing into the PersistableMap is what stores the flag. This happens on the calling
		// thread, before the notice is queued, so the property is set even if sending fails.
		groupPropMap.put("isDisableMsgRead", isDisableMsgRead);
		if(content == null || content.isEmpty()){
			// The default text is UsernameUtil.getUserName(node, display name) followed by the
			// localized "group.iq.MsgRead" entry for "false", or by "group.iq.disableMsgRead"
			// otherwise.
			if("false".equals(isDisableMsgRead)){
				content = UsernameUtil.getUserName(fromJID.getNode(),user.getName())+LocaleUtils.getLocalizedString("group.iq.MsgRead", "group");
			}else{
				content = UsernameUtil.getUserName(fromJID.getNode(),user.getName())+LocaleUtils.getLocalizedString("group.iq.disableMsgRead", "group");
			}
		}
		// Final copies let the anonymous Runnable capture these values.
		final Group grouptemp = group;
		final User  usertemp = user;
		final String extensiontemp = isDisableMsgRead;
		final String finalContent = content;
		// The notice goes out on the shared pool, so process returns before it is sent, and any
		// exception in run stays on the pool thread.
		ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				// 设置群属性后，发送通知消息
				Message infoMessage = new Message();
				infoMessage.setID(StringUtils.randomString(8));
				infoMessage.setType(Message.Type.chat);
				// The sender address uses the user's UID at the server's XMPP domain, not the node
				// from fromJID. The recipient is the group name at "group." plus that domain, with
				// resource "all".
				infoMessage.setFrom(new JID(usertemp.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null, true));
				infoMessage.setTo(new JID(grouptemp.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all",true));

				// Type code 12 carries the user's UID and the flag string as extension;
				// DizMessage.toString becomes the message body.
				DizMessage diz = new DizMessage(12, usertemp.getUID(),extensiontemp);
				diz.setContent(finalContent);

				infoMessage.setBody(diz.toString());
				Log.info("setDisableWords infoMessage:{}",infoMessage.toString());
				GroupPlugin.groupPlugin.sendMessage(infoMessage);							
			}
		});
	}

}
