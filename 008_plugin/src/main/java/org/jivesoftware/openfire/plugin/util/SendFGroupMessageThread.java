/*
 * Sends one chat message to each group listed in a comma-separated id string. For each group,
 * getMessage adds the group's member ids, minus the sender, to the JSON content's
 * extra.receiverids when that key is absent. It then addresses the message from the sender to the
 * group service domain, and run() hands it to MessageService.sendMessageToGroup.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.action.MessageService;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 
 * 推送群组消息：按逗号拆分群组ID，逐个发送群消息
 *      
 */
public class SendFGroupMessageThread implements Runnable {
	private static final Logger Log = LoggerFactory
			.getLogger(SendFGroupMessageThread.class);
	private String fromUserId;
	private String toGroupId;
	private String content;
	private String resource;
	private String XMPPDomain;

	public SendFGroupMessageThread(String fromUserId, String toGroupId,
			String content,String resource) {  
		this.fromUserId = fromUserId;
		this.toGroupId = toGroupId;
		this.content = content;
		
		this.resource = resource;
		this.XMPPDomain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
	}

	@Override
	public void run() {	
		
			// Ids are split on commas without trimming, so "g1, g2" looks up " g2" for the second
			// group.
			String[] groupIds =  toGroupId.split(",");
			for(int i=0;i<groupIds.length;i++){
				String groupId = groupIds[i];
				// 防止赋值变化
				String seContent = new String(content);
				Message message = this.getMessage(groupId,seContent);
				MessageService ms = new MessageService();
				ms.sendMessageToGroup(message);
				Log.info("SendFGroupMessageThread.success.message:{}", new Object[] {message.toString()});
			}		
	}

	private Message getMessage(String groupId,String content) {
		Log.info("getMessage groupId:{} ,content :{} ", new Object[] {groupId, content});
		
		/**
		 * userids 用于填写ext对象(receiverids)用
		 */
		List<String> userIds = new ArrayList<String>();
		try {
			GroupManager groupManager = GroupManager.getInstance();
			Group group = groupManager.getGroup(groupId);
			// If the group lookup throws, the catch below leaves userIds empty and receiverids
			// becomes "".
			Collection<JID> groupMembers = group.getAll();
			Iterator<JID> it = groupMembers.iterator();
		
			while (it.hasNext()) {
				JID jid = it.next();
				String username = jid.getNode();
				userIds.add(this.getRealIdByUsername(username));
			}
		} catch (Exception e) {
			Log.error("getMessage ERROR :{} ", new Object[] {e.getMessage()});
		}
        // 删除掉自己
		if(userIds.contains(this.getRealIdByUsername(fromUserId))){
			userIds.remove(this.getRealIdByUsername(fromUserId));
		}
		String userids = "";
		for (String userid : userIds) {
			userids += (userid + ",");
		}
		// Drops the trailing comma, so ["1","2"] becomes "1,2".
		if (userids.endsWith(",")) {
			userids = userids.substring(0, userids.length() - 1);
		}
		
		// extras里面存着userIds，按规范手机端引用，@功能是取json.extra.receiverids的参数来取值
		try {
			JSONObject json = JSONObject.parseObject(content);
			if(json != null && json.containsKey("extra")){
				String extra = json.getString("extra");
				JSONObject extraJSON = JSONObject.parseObject(extra);
				// An existing receiverids is kept. Otherwise to_users, if present, is copied in as
				// given; if not, the joined member ids are used.
				if(extraJSON != null  && !extraJSON.containsKey("receiverids")){
					if(extraJSON.containsKey("to_users")){
						String to_users = extraJSON.getString("to_users");
						extraJSON.put("receiverids", to_users);
					}else{
						extraJSON.put("receiverids", userids);
					}
				}
				json.put("extra", extraJSON);
			}
			// Content that is not JSON throws here, and the catch sends it unchanged.
			content = JSON.toJSONString(json).toString();
		} catch (Exception e) {
			Log.error("getMessage json error :{} ", new Object[] {e.getMessage()});
		}
				
		Log.info("getMessage groupId:{} ,content :{} ", new Object[] {groupId, content});
		
		Message message = new Message();
        message.setType(Message.Type.chat);
        // 需要判断该用户是IOS还是PC,中间增加resource字段
        if(resource != null && !resource.isEmpty()){
        	message.setFrom(new JID(fromUserId,XMPPDomain,resource,true));
        }else{
        	message.setFrom(new JID(fromUserId,XMPPDomain,null,true));
        } 
        // The recipient is the group id under the "group." subdomain of the server domain.
        message.setTo(new JID(groupId,"group."+ XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
        message.setBody(content);
        message.setID(StringUtils.randomString(8));
        
		return message;
	}
	/**
	 * Returns the part before the first "|": "123|abc" gives "123". Push accounts ("push|…") and
	 * names starting with "|" give "-1", and a name with no "|" is returned whole.
	 */
	private String getRealIdByUsername(String username) {
		// 推送帐号返回-1
		if (username.startsWith("push|")) {
			return "-1";
		}
		int i = username.indexOf("|");
		if (i > 0) {
			return username.substring(0, i);
		} else if (i == 0) {
			return "-1";
		} else {
			return username;
		}
	}
}
