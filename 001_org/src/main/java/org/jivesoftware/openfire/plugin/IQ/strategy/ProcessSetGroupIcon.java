/*
 * Handles a client request that changes a group's icon. process reads groupId, checks permission
 * with GroupPropUtil.checkPropUpdate, and passes the URL and optional content to setGroupIcon.
 * setGroupIcon answers with a status code, which process turns into result entries. On success it
 * stores the icon URL and icon type in the group's persisted properties. It also queues on a
 * shared thread pool a DizMessage of type 7, carrying the URL, to the whole group.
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

public class ProcessSetGroupIcon implements IQStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessSetGroupIcon.class);
	
	private GroupManager groupManager = GroupManager.getInstance();
	
	private UserManager userManager = UserManager.getInstance();

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String,Object> result) {
		String groupId = (String)json.get("groupId");
		// 判断是否允许修改群属性
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(),groupId,"setGroupIcon","client");
		if(!propUpdate){
			result.put("error", "not allowed to change.");
			return result;
		}
		// The URL is stored as given. A missing key yields null, which is passed on unchanged.
		String url = (String)json.get("groupIconUrl");
		
		String content = null;
		if(json != null && json.containsKey("content")){
			content = json.getString("content");
		}
		
		// 设置群属性并发送消息
		int temp = setGroupIcon(fromJID,groupId,url,content);
		if(temp == 0){
			result.put("groupId", groupId);
			result.put("groupIconUrl", url);
		}else if(temp == 1){
			result.put("error", "group not found");
		}else if(temp == 2){
			result.put("error", "error in service");
		}else if(temp == 3){
			result.put("error", "user is not admin");
		}
		return result;
	}

	/**
	 * The group is looked up first, then the operator. Either exception returns before any
	 * property is written or any message is queued.
	 */
	private int setGroupIcon(JID operater,String groupName, final String imageUrl, String content) {
		final Group group;
		final User user;
		String operaterName="";
		try {
			group = groupManager.getGroup(groupName,true);
			user = userManager.getUser(operater.getNode());
			// The operator's display form feeds the default notice text built below.
			operaterName = UsernameUtil.getUserName(operater.getNode(),user.getName());
		} catch (UserNotFoundException e) {
			return 2;//用户不存在
		} catch (GroupNotFoundException e1) {
			return 1;//群组不存在
		}
		
		final PersistableMap<String, String> groupPropMap = group.getProperties();
		// Both properties are written together. groupIconType is always set to "2" here, whatever
		// the URL.
		groupPropMap.put("groupIconUrl", imageUrl);
		groupPropMap.put("groupIconType", "2");
		
		// Default text: the operator's display name followed by the localized
		// "group.iq.updategroupicon" entry.
		if(content == null || content.isEmpty()){
			
			String updategroupicon = LocaleUtils.getLocalizedString("group.iq.updategroupicon", "group");
			content = operaterName+updategroupicon;

		}
		final Group grouptemp = group;
		final User  usertemp = user;
		final String extensiontemp = imageUrl;
		final String finalContent = content;
		// The notice is sent asynchronously. The method returns 0 once it is queued, not once it
		// is delivered.
		ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				Message infoMessage = new Message();
				infoMessage.setID(StringUtils.randomString(8));
				infoMessage.setType(Message.Type.chat);
				// From is the operator's UID at the server's XMPP domain. To is the group at
				// "group." plus the domain, with resource "all".
				infoMessage.setFrom(new JID(usertemp.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null, true));
				infoMessage.setTo(new JID(grouptemp.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all",true));
				
				// Type code 7, with the new icon URL as extension.
				DizMessage diz = new DizMessage(7, usertemp.getUID(),extensiontemp);
				diz.setContent(finalContent);
				
				infoMessage.setBody(diz.toString());
				GroupPlugin.groupPlugin.sendMessage(infoMessage);		
			}
		});
		return 0;
	}

}
