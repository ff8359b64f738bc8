/*
 * Answers the client's ding (tracked-task) queries and actions, which arrive as JSON inside a
 * query element, and writes the outcome back as JSON in the result IQ. A get request reads lists
 * or details through DatabaseUtil, paged by lastTime and pageSize. A set request confirms, replies
 * to or deletes a ding. After a successful confirm or reply, the ding's creator is notified by a
 * chat message built here and sent on a shared thread pool. A confirm also rewrites the stored
 * push payload for the ding's message. The Component callbacks do nothing; all work happens in
 * handleIQ.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.ThreadPoolFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.MultiRouterPlugin;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.DingUtil;
import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.component.Component;
import org.xmpp.component.ComponentException;
import org.xmpp.component.ComponentManager;
import org.xmpp.component.ComponentManagerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;

public class DingIQHandler extends IQHandler implements Component{
	private IQHandlerInfo info;
	private UserManager userManager;
	private ComponentManager componentManager;
	private static final String DING_XMLNS = "http://zalmevel.com.cn/ding";
	private static final Logger Log = LoggerFactory.getLogger(DingIQHandler.class);
	/**
	 * Read once, when the handler is built; it is the domain of every JID this class puts on an
	 * outgoing message.
	 */
	private  String XMPPDomain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();

	public DingIQHandler() {
		super(DingIQHandler.class.getName());
		// Claims the query element in the ding namespace, so the server routes those IQs to
		// handleIQ.
		this.info = new IQHandlerInfo("query", DING_XMLNS);
		this.userManager = UserManager.getInstance();
		this.componentManager = ComponentManagerFactory.getComponentManager();
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		// Stays an empty map for any method name this code does not match, so the reply then
		// carries "{}".
		Map<String,Object> result = new HashMap<String, Object>();
		JID fromJID = packet.getFrom();
		IQ reply = IQ.createResultIQ(packet);
		Element elementReply = reply.getElement();
		Element ele = elementReply.addElement("query");
		// With no sender there is no user id, so the reply goes back with an empty query element
		// and no work is done.
		if(fromJID == null){
			Log.error("DingIQHandler,fromJID is null,packt ={}",packet.toString());
		}else{
			JSONObject json = JSONObject.parseObject(packet.getElement().elementText("query"));
			String method = (String) json.get("method");
			DatabaseUtil du = new DatabaseUtil();
			if(IQ.Type.get.equals(packet.getType())){
				String userid = JIDUtil.conNodeToID(fromJID.getNode());
				Long lastTime ;
				if(json.containsKey("lastTime")){
					// lastTime is the paging cursor and arrives as a string holding a millisecond
					// count.
					lastTime = Long.parseLong(json.getString("lastTime"));
				}else{
					// no lastTime given: use a bound beyond any stored timestamp
					lastTime = System.currentTimeMillis() * 2;
				}
				if("getDingList".equals(method)){
					String content = json.getString("content") == null ? "" : json.getString("content");
					String sendOrReceive = json.getString("sendOrReceive") == null ? "all" : json.getString("sendOrReceive");
					// pageSize falls back to 10 when it is absent or zero, sendOrReceive falls
					// back to "all" and content to "". The confirm filter is passed through as
					// given and may be null.
					result = du.getDingList(userid, lastTime,sendOrReceive,content,json.getString("confirm"),json.getIntValue("pageSize") == 0 ? 10 : json.getIntValue("pageSize"));
				}else if("getDingReplyDetail".equals(method)){
					result =  du.getDingReplyDetailById(json.getString("dingId"), lastTime, json.getIntValue("pageSize") == 0 ? 10 : json.getIntValue("pageSize"));
				}else if("getDingConfirmDetail".equals(method)){
					// Unlike getDingReplyDetail, this method reads dingId as an int.
					result = du.getDingConfirmDetailById(json.getIntValue("dingId")) ;
				}else if("getDingDetail".equals(method)){
					int ding_id = json.getIntValue("ding_id");
					result  =  du.getDingInfoByDingId(ding_id,false);
				}
			}else if(IQ.Type.set.equals(packet.getType())){
				int dingId = json.getIntValue("dingId");
				String userId = JIDUtil.conNodeToID(fromJID.getNode());
				if("confirm".equals(method)){
					// The notification, payload and result steps run only when the database
					// accepts the confirmation; otherwise success is 0 with an empty result.
					if(du.updateDingConfirm(dingId,userId)){
						Map<String,Object> dingMap = du.getDingInfoByDingId(dingId,false);
						dingMap.put("replyUpdate", "false");
						dingMap.put("confirmUpdate", "true");
						String displayedContent = (String) dingMap.get("content");
						String dingSendid = (String)dingMap.get("sendid");
						try {
							User user = UserManager.getInstance().getUser(fromJID.getNode());
							// Fills the localized template with the confirming user's display name
							// and the ding text. If the user is not found, displayedContent keeps
							// the raw ding content.
							displayedContent = String.format(LocaleUtils.getLocalizedString("ding.message.confirm", "multirouter"),  UsernameUtil.getUserName(user.getUsername(), user.getName()), displayedContent);
						} catch (UserNotFoundException e) {
							Log.error("DingIQHandler.confirm: could not find user:{},error:{}",userId, e.getMessage());
						}
						Set<String> receiveridSet = new HashSet<String>();
						receiveridSet.add(userId);
						//发给定创建者
						List<String> toUserIds = new ArrayList<String>();
						String dingsendid = (String) dingMap.get("sendid");
						// The creator is notified only when someone other than the creator
						// confirms, so a creator who confirms their own ding gets no message.
						if(dingsendid != null && dingsendid.equals(userId) == false){
							toUserIds.add(dingSendid);
							sendDingMessage(getMessageByDingConfirm(dingMap, userId),toUserIds,false);
						}
						// A non-empty messageid means the ding has a stored message. Its payload
						// is replaced with the updated ding map under para.ding, using the same
						// vibrate, sound, alert and badge fields as the push format.
						if(!"".equals(dingMap.get("messageid")) && "true".equals(dingMap.get("confirmUpdate"))  ){
							dingMap.put("displayedContent", displayedContent);
							JSONObject contentObject = new JSONObject();
							JSONObject paraObject = new JSONObject();
							contentObject.put("vibrate","1");
							contentObject.put("sound","default");
							contentObject.put("alert","盯办");
							contentObject.put("badge","1");
							paraObject.put("ding",dingMap);
							contentObject.put("para", paraObject);
							new DatabaseUtil().updateDingClassName((String)dingMap.get("messageid"),contentObject.toJSONString());
						}
						// The single-ding view is serialized here, so it appears as a JSON string
						// nested inside the outer result JSON.
						result.put("result", JSON.toJSONString(du.getDingSingleById(userId,dingId)));
						result.put("success", 1);
					}else{
						result.put("result", "");
						result.put("success", 0);
					}
				}else if("reply".equals(method)){
					String content = json.getString("content")== null ? "" : json.getString("content");
					// The reply text defaults to "" when absent; the follow-up steps run only if
					// the database accepts the reply.
					if(du.insertDingReply(dingId,userId,content)){
						Map<String,Object> dingMap = du.getDingInfoByDingId(dingId,false);
						String dingSendid = (String)dingMap.get("sendid");
						String displayedContent = (String) dingMap.get("content");
						try {
							User user = UserManager.getInstance().getUser(fromJID.getNode());
							displayedContent = String.format(LocaleUtils.getLocalizedString("ding.message.reply", "multirouter"), user.getName(), displayedContent);
						} catch (UserNotFoundException e) {
							Log.error("DingIQHandler.confirm: could not find user:{},error:{}",userId, e.getMessage());
						}
						Set<String> receiveridList = new HashSet<String>();
						receiveridList.add(userId);
						Set<String> dingSendidList = new HashSet<String>();
						dingSendidList.add(dingSendid);
						dingMap.put("displayedContent", displayedContent);
						dingMap.put("replyUpdate", "true");
						dingMap.put("confirmUpdate", "false");
						//发给盯办创建者
						List<String> toUserIds = new ArrayList<String>();
						String dingsendid = (String) dingMap.get("sendid");
						if(dingsendid != null && dingsendid.equals(userId) == false){
							toUserIds.add(dingsendid);
							// The message sent to the creator carries the reply text itself, not
							// displayedContent.
							sendDingMessage(getMessageByDingReply(dingMap, userId,content), toUserIds, false);
						}
						if(!"".equals(dingMap.get("messageid")) && "true".equals(dingMap.get("confirmUpdate"))){
							JSONObject contentObject = new JSONObject();
							JSONObject paraObject = new JSONObject();
							contentObject.put("vibrate","1");
							contentObject.put("sound","default");
							contentObject.put("alert","盯办");
							contentObject.put("badge","1");
							paraObject.put("ding",dingMap);
							contentObject.put("para", paraObject);
							new DatabaseUtil().updateDingClassName((String)dingMap.get("messageid"),contentObject.toJSONString());
						}
						result.put("success", 1);
					}else{
						result.put("success", 0);
					}

				}else if("delete".equals(method)){
					// Only the ding's sender may delete it. The && short-circuits, so deleteDing
					// is never called for any other user, and the success flag is 0 in that case.
					if(userId.equals(du.getDingInfoByDingId(dingId,false).get("sendid")) && du.deleteDing(dingId)){
                            DingUtil dingUtil  = new DingUtil();
                            dingUtil.deleteDingUtil(dingId);
						result.put("success",1);
					}else{
						result.put("success",0);
					}
				}
			}
			// Every handled request ends here, whatever its branch, so the client always gets its
			// answer as JSON text in the query element.
			ele.addText(JSON.toJSONString(result).toString());
			Log.info("DingIQHandler，method:{},result:{}.packet:{},Completed",method,JSON.toJSONString(result).toString(),packet.toString());
		}
		return reply;

	}

	/**
	 * Rewrites each entry of the caller's list in place to a full node id, then hands all delivery
	 * to the shared fixed thread pool, so handleIQ returns without waiting for the sends.
	 * isDelDing only chooses the log wording.
	 */
	private void sendDingMessage(Message message, List<String> toUserIds,boolean isDelDing) {
		for (int i=0;i<toUserIds.size();i++){
			toUserIds.set(i, getNodeID(toUserIds.get(i)));
		}
		final List<String> toUserIdsFinal =toUserIds;
		final  Message messageFinal = message;
		ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				if(toUserIdsFinal!=null && toUserIdsFinal.size()>0) {
					int i = 0;
					for (i = 0; i < toUserIdsFinal.size(); i++) {
						// pause briefly after every 200 messages
						if (i != 0 && i % 200 == 0) {
							if(isDelDing){
								Log.info("sendDelMessage,sendMessageNumber is {} ,and now thread sleep,msgid={}", i, messageFinal.getID());
							}else {
								Log.info("sendConfirmMessage,sendMessageNumber is {} ,and now thread sleep,msgid={}", i, messageFinal.getID());
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {

								if(isDelDing) {
									Log.error("sendDelMessage,sendMessageThread sleep msgid={}, error={},", messageFinal.getID(), e.getMessage());
								} else {
									Log.error("sendConfirmMessage,sendMessageThread sleep msgid={}, error={},", messageFinal.getID(), e.getMessage());
								}
							}
						}

						// Each recipient gets its own copy because setTo changes the message, and
						// the packets are handed to the router one after another.
						Message messageCopy = messageFinal.createCopy();
						// Ids are lowercased before they become the JID node.
						String toUserId = toUserIdsFinal.get(i).toLowerCase();
						messageCopy.setTo(new JID(toUserId, XMPPDomain, null, true));
						MultiRouterPlugin.serverPlugin.sendPacket(messageCopy);
					}
				}
			}
		});
	}

	/**
	 * Builds a count-style notice whose body is JSON with objectName FW:CountMsg and the ding id
	 * and messageid in extra. It is addressed as coming from the confirming user's system-device
	 * node, with resource "sys", and gets a random 8-character id.
	 */
	private Message getMessageByDingConfirm(Map<String,Object> dingMap,String userId){
		Message message = new Message();
		JSONObject dingMessage = new JSONObject();
		dingMessage.put("objectName", "FW:CountMsg");
		dingMessage.put("content", "ding");
		Map<String,Object> extra = new HashMap<String,Object>();
		extra.put("ding_id",dingMap.get("id"));
		extra.put("messageid",(String)dingMap.get("messageid"));
		dingMessage.put("extra", extra);
		message.setType(Message.Type.chat);
		message.setBody(dingMessage.toJSONString());
		message.setFrom(new JID(userId  + "|" +ServerInfo.SYSTEM_UDID.toLowerCase(), XMPPDomain, "sys",true));
		message.setID(StringUtils.randomString(8));
		Log.info("getMessageByDingConfirm :{} ",message.toString());
		return message;
	}

	/**
	 * Builds a text message holding the reply content. Its extra carries a fresh UUID msg_id, the
	 * receiver (the ding's sender), the replying user, and a ding_info summary of the ding's id,
	 * content, sender and messageid.
	 */
	private Message getMessageByDingReply(Map<String,Object> dingMap,String userId,String replyContent){
		Message message = new Message();
		JSONObject dingMessage = new JSONObject();
		dingMessage.put("objectName", "RC:TxtMsg");
		dingMessage.put("content", replyContent);
		Map<String,Object> extra = new HashMap<String,Object>();
		extra.put("msg_id", UUID.randomUUID().toString());
		extra.put("receiverid",dingMap.get("sendid"));
		extra.put("senderid",userId);
		Map<String,Object> ding_info = new HashMap<String,Object>();
		ding_info.put("id",dingMap.get("id"));
		ding_info.put("title",dingMap.get("content"));
		ding_info.put("sender",dingMap.get("sendid"));
		ding_info.put("messageid",(String)dingMap.get("messageid"));
		extra.put("ding_info",ding_info);
		dingMessage.put("extra", extra);
		message.setType(Message.Type.chat);
		message.setBody(dingMessage.toJSONString());
		message.setFrom(new JID(userId + "|" + ServerInfo.SYSTEM_UDID.toLowerCase(), XMPPDomain, "sys",true));
		message.setID(StringUtils.randomString(8));
		Log.info("getDingReplyContent,message:{}",message.toString());
		return message;
	}

	/**
	 * Builds a command message whose content is itself a JSON string, marked type "delete" and
	 * carrying the whole ding map. Its sender is the system device's node with the suffix "ding".
	 */
	private Message getDeleteMessage(Map<String,Object> dingMap){
		Message message = new Message();
		JSONObject dingMessage = new JSONObject();
		JSONObject contentObject = new JSONObject();
		JSONObject paraObject = new JSONObject();
		contentObject.put("vibrate","1");
		contentObject.put("sound","default");
		contentObject.put("alert","删除必达");
		contentObject.put("badge","1");
		paraObject.put("ding",dingMap);
		contentObject.put("para", paraObject);
		contentObject.put("type","delete");
		dingMessage.put("objectName", "FW:CMDMsg");
		dingMessage.put("content",contentObject.toJSONString());
		message.setType(Message.Type.chat);
		message.setBody(dingMessage.toJSONString());
		message.setFrom(new JID(ServerInfo.SYSTEM_UDID + "|" + "ding", XMPPDomain, null,true));
		message.setID(StringUtils.randomString(8));
		return message;
	}

	/**
	 * Appends "|" and the system device id when the id has no device part. For example, "alice"
	 * becomes "alice|" plus that id, while "alice|d1" is returned unchanged.
	 */
	private String getNodeID(String userid){
		if (userid.indexOf("|")<0){
			userid=userid+"|"+ServerInfo.SYSTEM_UDID;
		}

		return userid;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return this.info;
	}

	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * Packets delivered through the Component interface are ignored.
	 */
	@Override
	public void processPacket(Packet packet) {

	}

	@Override
	public void initialize(JID jid, ComponentManager componentManager)
			throws ComponentException {

	}

	@Override
	public void shutdown() {

	}

	/**
	 * Cuts the id at the first "|", so "alice|d1" becomes "alice". A "|" at index 0 is not cut,
	 * because the check needs an index above zero.
	 */
	public String getRealUserId(String jidNode) {
		if (jidNode.indexOf("|")>0){
			jidNode= jidNode.substring(0, jidNode.indexOf("|"));
		}
		return jidNode;
	}
}
