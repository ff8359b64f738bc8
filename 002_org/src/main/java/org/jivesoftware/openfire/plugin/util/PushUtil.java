/*
 * Feeds outgoing messages to a pool of push worker threads and composes the notification text each
 * push carries. pushMessage first checks the "pushSet" property and the PushMessageInitUtil
 * running flag. It then submits worker tasks when no thread with the push prefix is alive, and
 * appends the message to the shared MultiRouterPlugin.pushMessage queue up to a configured length.
 * getPushContent builds a map of notice text, display content, share type and mentioned user ids
 * from the sender JID and the message JSON, choosing wording by objectName and by whether
 * targetType calls for the sender's name, then capping lengths from server properties. Command
 * messages get their text from getPushContentFormFWCMDMSG.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.ThreadPoolFactory;
import com.zalmevel.util.ThreadPrefix;
import com.zalmevel.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.MultiRouterPlugin;
import org.jivesoftware.openfire.plugin.bean.PushDevice;
import org.jivesoftware.openfire.plugin.push.PushMessageThread;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class PushUtil {
	
    private final static Logger Log = LoggerFactory.getLogger(PushUtil.class);	
    
    private  UserManager userManager;
    private  GroupManager groupManager;    
    
    /**
     * The one-argument form leaves groupManager null; getPushContent reads that field for senders
     * whose domain starts with "group.".
     */
    public PushUtil(UserManager userManager) {        
        this.userManager = userManager;    
    }

    public PushUtil(UserManager userManager,GroupManager groupManager) {        
        this.userManager = userManager;    
        this.groupManager = groupManager;    
    }    
    
	/**
	 * Returns early without queuing when "pushSet" is true or the init flag says the push threads
	 * are not running; past those checks the message is dropped, with a warning, only when the
	 * queue is missing or too long.
	 */
	public  void pushMessage(Message message){
		boolean pushSet = JiveGlobals.getBooleanProperty("pushSet");
		if(pushSet) {
			return;
		}
		if(!PushMessageInitUtil.isPushMessageThreadRunning) {
			return;
		}
        // Threads are found by name prefix, so worker tasks are submitted only when none named
        // with PUSH_THREAD is alive; each call that finds none submits another batch.
        boolean checkThread = ThreadUtil.checkThreadByName(ThreadPrefix.PUSH_THREAD.toString());
        if(!checkThread) {
        	openPushThread();
        }
		// The size check runs before the add, so with the default limit of 4000 a queue holding
		// exactly 4000 still accepts one more; the check and the add are separate calls on the
		// shared queue.
		if(MultiRouterPlugin.pushMessage != null 
				&& MultiRouterPlugin.pushMessage.size() <= JiveGlobals.getIntProperty("pushMessageQueueLength", 4000)) {
			MultiRouterPlugin.pushMessage.add(message);
		}else {
			Log.warn("pushMessageQueueLength to more ,message :{}", message.getID());
		}
	}
	
    /**
     * Submits 20 PushMessageThread tasks to the shared fixed pool, naming each with the push
     * prefix, its index 0 to 19, a dash and the runtime class's simple name; how many run at once
     * depends on that pool's size.
     */
    private  void openPushThread() {
        ExecutorService fixedThreadPool =ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool();
          for (int i = 0; i < 20; i++) {
              fixedThreadPool.execute(new PushMessageThread(ThreadPrefix.PUSH_THREAD.toString() + i + "-" + this.getClass().getSimpleName()));
          }

    }

	/**
	 * 
	 * 名称:getPushContent
	 * 用途:通过用户ID和消息内容获取推送内容
	 * @param fromJID
	 * @param json
	 * @param targetType
	 * @return
	 */
	public  Map<String, String > getPushContent(JID fromJID,JSONObject json,String targetType) {
		// Starts empty rather than null so the default branch near the end fills it when no
		// objectName block matched, or when a block produced an empty string.
		String pushContent = "";
		// 初始化
		DatabaseUtil db = new DatabaseUtil();
		// pd is null when the sender has no registered push device; language then stays null for
		// formatMultiLang and the command-message helper.
		PushDevice pd = db.getRegisterPush(fromJID);
		String objectName = json.getString("objectName");
		String msgContent = json.getString("content");
		Map<String, String> result = new HashMap<String, String>();
		String sharetypename = null;
		String shareType = null;

		// Decides for each type below whether the text is prefixed with the sender label and a
		// colon, e.g. "Ann:hello" versus "hello".
		boolean isNeedpushBeforeText = ConversationUserUtil.isNeedUserName(targetType);
		
		try {
			// A null user makes the whole method return null, while UserNotFoundException is
			// caught at the end and still yields a result map.
			User user = userManager.getUser(fromJID.getNode());
			if(user==null) return null ;
			String name = user.getName();
			String pushBeforeText = name;
			String language = null;
			if(pd != null){
				language = pd.getLanguage();
			}
			// The label becomes whatever formatMultiLang returns for the name and device language,
			// superseding the plain name set just above.
			pushBeforeText = MultilingualUtil.formatMultiLang(name, language);
			
			// For senders in a "group." domain the resource part is taken as the group id and the
			// group description is appended in brackets, e.g. "Ann" and "Sales" give "Ann(Sales)";
			// an unknown group is logged and the label stays the name alone.
			if(fromJID.getDomain().startsWith("group.")){
				String groupId = fromJID.getResource();
				try{
					Group group = groupManager.getGroup(groupId);
					pushBeforeText = pushBeforeText + "(" + group.getDescription() + ")";
				}catch(GroupNotFoundException e){
					Log.error("getPushContent,group {} not found.",groupId);
				}
			}
			
			// The type checks are separate ifs, not else-ifs, but each compares against a
			// different objectName, so at most one of them writes pushContent. Text is cut to 100
			// characters before the prefix is added; the property-based limit near the end cuts
			// again.
			if (objectName.equals("RC:TxtMsg")) {
				String content = json.getString("content");
				if (content != null && content.length() > 100) {
					content = content.substring(0, 100);
				}
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" + content;					
				}else{
					pushContent = content ;
				}
			}

			if (objectName.equals("RC:VcMsg")) { //融云官方 语音
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" +   LocaleUtils.getLocalizedString("push.notice.Vc", "multirouter");
				}else{
					pushContent = LocaleUtils.getLocalizedString("push.notice.Vc", "multirouter");
				}
				
				// msgContent is swapped for the localized placeholder so the voice payload is not
				// passed on as display text; the location, unite, expression, image and extension
				// blocks below do the same with their own keys.
				msgContent = LocaleUtils.getLocalizedString("push.notice.Vc", "multirouter");
			}
			if (objectName.equals("RC:LBSMsg")) {
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" +  LocaleUtils.getLocalizedString("push.notice.lbs", "multirouter");
				}else{
					pushContent = LocaleUtils.getLocalizedString("push.notice.lbs", "multirouter");
				}
				msgContent = LocaleUtils.getLocalizedString("push.notice.lbs", "multirouter");
			}
			if (objectName.equals("FW:UniteMsg")) {
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" +  LocaleUtils.getLocalizedString("push.notice.uniteMsg", "multirouter");
				}else{
					pushContent = LocaleUtils.getLocalizedString("push.notice.uniteMsg", "multirouter");
				}
				msgContent = LocaleUtils.getLocalizedString("push.notice.uniteMsg", "multirouter");
			}
			if ("RC:ExpMsg".equals(objectName)) {
				//表情
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" +  LocaleUtils.getLocalizedString("push.notice.ExpMsg", "multirouter");
				}else{
					pushContent = LocaleUtils.getLocalizedString("push.notice.ExpMsg", "multirouter");
				}				
				msgContent = LocaleUtils.getLocalizedString("push.notice.ExpMsg", "multirouter");
			}

			// Unlike the other types, the sender label is prefixed here whatever
			// isNeedpushBeforeText says, and with no colon between label and text.
			if ("FW:CMDNtf".equals(objectName)) {
				//自定义命令通知消息
				//当前只有钉钉消息
				pushContent = pushBeforeText + LocaleUtils.getLocalizedString("push.confirm.ding", "multirouter");;				
				msgContent = LocaleUtils.getLocalizedString("push.confirm.ding", "multirouter");;				
			}

			if (objectName.equals("RC:ImgMsg")) {
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" +  LocaleUtils.getLocalizedString("push.notice.img", "multirouter");
				}else{
					pushContent = LocaleUtils.getLocalizedString("push.notice.img", "multirouter");
				}
				msgContent = LocaleUtils.getLocalizedString("push.notice.img", "multirouter");
			}
			
			// Only custom messages whose extra JSON has pushType "weaver_shakeMsg" get the shake
			// wording; any other custom message leaves pushContent empty and so falls to the
			// default text.
			if (objectName.equals("FW:CustomMsg")) {
				String extrastr = json.getString("extra");
				JSONObject extra = JSON.parseObject(extrastr);
				if(extra != null && "weaver_shakeMsg".equals(extra.getString("pushType"))) {
					if(isNeedpushBeforeText){
						pushContent = pushBeforeText + ":" +  LocaleUtils.getLocalizedString("push.notice.shake", "multirouter");
					}else{
						pushContent = LocaleUtils.getLocalizedString("push.notice.shake", "multirouter");
					}	
					msgContent = LocaleUtils.getLocalizedString("push.notice.shake", "multirouter");		
				}
				
			}

			// Rich text and attachment notices join the localized label and the raw content
			// directly, and msgContent stays the raw content.
			if (objectName.equals("FW:richTextMsg")) {//富文本
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.richText", "multirouter") +     json.getString("content");
				}else{
					pushContent =   LocaleUtils.getLocalizedString("push.notice.richText", "multirouter") +     json.getString("content");
				}
				msgContent = json.getString("content");
			}
			
			if (objectName.equals("FW:attachmentMsg")) {//附件
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.attachment", "multirouter") +     json.getString("content");
				}else{
					pushContent =   LocaleUtils.getLocalizedString("push.notice.attachment", "multirouter") +     json.getString("content");
				}
				msgContent = json.getString("content");
			}
			
			// A non-empty sharetypename wins over sharetype; without it, sharetype picks a
			// localized label for workflow, doc, voting, crm, meeting or workplan, and any other
			// value uses the content alone. With a name and no sender prefix the name is
			// bracketed, e.g. "[Report]Q3 plan", but with the prefix it is not, e.g. "Ann:ReportQ3
			// plan". msgContent keeps the original content here.
			if(objectName.equals("FW:CustomShareMsg") || objectName.equals("FW:CustomShareMsgVote")) {
				//工作流,公文等的分享消息 
				String extrastr = json.getString("extra");
				JSONObject extra = JSON.parseObject(extrastr);
				if(extra != null && extra.containsKey("sharetypename")) {
					sharetypename = extra.getString("sharetypename");
				}
				if(extra != null && extra.containsKey("sharetype")) {
					shareType = extra.getString("sharetype");
				}
				if(sharetypename != null && !sharetypename.isEmpty()) { //有分享类型名称,则直接显示
					if(isNeedpushBeforeText){
						pushContent = pushBeforeText + ":" +     sharetypename + json.getString("content");
					}else{
						pushContent = "[" + sharetypename + "]"  + json.getString("content");
					}
				}else {//如果没有分享类型名称
					if("workflow".equals(shareType)){//工作流
						if(isNeedpushBeforeText){
							pushContent = pushBeforeText + ":" +    LocaleUtils.getLocalizedString("push.notice.shareWorkflow", "multirouter") +     json.getString("content");
						}else{
							pushContent = LocaleUtils.getLocalizedString("push.notice.shareWorkflow", "multirouter") + json.getString("content");
						}
					}else if("doc".equals(shareType)){//公文
						if(isNeedpushBeforeText){
							pushContent = pushBeforeText + ":" +    LocaleUtils.getLocalizedString("push.notice.shareDoc", "multirouter") +     json.getString("content");
						}else{
							pushContent = LocaleUtils.getLocalizedString("push.notice.shareDoc", "multirouter") +   json.getString("content");
						}
					}else if("voting".equals(shareType)){//投票
						if(isNeedpushBeforeText){
							pushContent = pushBeforeText + ":" +    LocaleUtils.getLocalizedString("push.notice.sharetypevote", "multirouter") +     json.getString("content");
						}else{
							pushContent = LocaleUtils.getLocalizedString("push.notice.sharetypevote", "multirouter") +   json.getString("content");
						}
					}else if("crm".equals(shareType)){//客户
						if(isNeedpushBeforeText){
							pushContent = pushBeforeText + ":" +    LocaleUtils.getLocalizedString("push.notice.crm", "multirouter") +     json.getString("content");
						}else{
							pushContent = LocaleUtils.getLocalizedString("push.notice.crm", "multirouter") +   json.getString("content");
						}
					}else if("meeting".equals(shareType)){//会议
						if(isNeedpushBeforeText){
							pushContent = pushBeforeText + ":" +    LocaleUtils.getLocalizedString("push.notice.meeting", "multirouter") +     json.getString("content");
						}else{
							pushContent = LocaleUtils.getLocalizedString("push.notice.meeting", "multirouter") +   json.getString("content");
						}
					}else if("workplan".equals(shareType)){//工作计划
						if(isNeedpushBeforeText){
							pushContent = pushBeforeText + ":" +    LocaleUtils.getLocalizedString("push.notice.workplan", "multirouter") +     json.getString("content");
						}else{
							pushContent = LocaleUtils.getLocalizedString("push.notice.workplan", "multirouter") +   json.getString("content");
						}
					}else{
						if(isNeedpushBeforeText){
							pushContent = pushBeforeText + ":" +    json.getString("content");
						}else{
							pushContent = json.getString("content");
						}
					}
				}
				
			}
			// Notification shares push the content as is, without the sender label.
			if("FW:CustomShareNtfMsg".equals(objectName)){//通知消息,直接推送内容
				pushContent = json.getString("content");
			}
			// Discussion and group notices use the content for both fields, with no sender label.
			if ("RC:DizNtf".equals(objectName) || "RC:CommNtf".equals(objectName)) {//discussion/group create and join
				pushContent = json.getString("content");
				msgContent = json.getString("content");
			}
			if("FW:CMDMsg".equals(objectName)) {//从FW:CMDMsg提取关键信息构建pushContent
				// May return null, which leaves pushContent null; the fallback below then
				// uses the plain content instead.
				pushContent = getPushContentFormFWCMDMSG(fromJID, json,language) ;
			}
			
			if("FW:VoIPMsg".equals(objectName)) {//自定义音视频消息体
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.VoIPMsg", "multirouter") +   json.getString("content");
				}else{
					pushContent =   LocaleUtils.getLocalizedString("push.notice.VoIPMsg", "multirouter") +   json.getString("content");
				}
				// msgContent becomes the whole message JSON serialized, which the length cap below
				// then cuts like any other text.
				msgContent = json.toJSONString();
			}
			
			if("FW:Extension_Msg".equals(objectName)) {//扩展自定义消息体
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" + LocaleUtils.getLocalizedString("push.notice.Extension_Msg", "multirouter") ;
				}else{
					pushContent = LocaleUtils.getLocalizedString("push.notice.Extension_Msg", "multirouter");
				}
				msgContent = LocaleUtils.getLocalizedString("push.notice.Extension_Msg", "multirouter");
			}
			
			if (objectName.equals("RC:PublicNoticeMsg")) {//公告
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" +    LocaleUtils.getLocalizedString("push.notice.PublicNotice", "multirouter") + json.getString("content");
				}else{
					pushContent =  LocaleUtils.getLocalizedString("push.notice.PublicNotice", "multirouter") + json.getString("content");
				}
				msgContent = json.getString("content");			
			}
			
			if (objectName.equals("FW:PersonCardMsg")) {//个人名片
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" +    LocaleUtils.getLocalizedString("push.notice.PersonCard", "multirouter") + json.getString("content") ;
				}else{
					pushContent = LocaleUtils.getLocalizedString("push.notice.PersonCard", "multirouter") + json.getString("content") ;
				}
				msgContent = json.getString("content");
			}
			
			//默认
			if(pushContent == null || pushContent.isEmpty()){
				// Same 100-character cut as the plain text case; this covers unknown types and
				// types whose block left pushContent empty.
				String content = json.getString("content");
				if (content != null && content.length() > 100) {
					content = content.substring(0, 100);
				}
				if(isNeedpushBeforeText){
					pushContent = pushBeforeText + ":" + content;
				}else{
					pushContent = content;
				}
				
			}
			
			//如果是公众号 只推送txt
			if(fromJID.getNode().startsWith("a_")||fromJID.getNode().startsWith("s_")){
				// For senders whose node starts with "a_" or "s_", the text computed above is
				// replaced by content without a sender label: the listed types get their localized
				// label, every other type the raw content cut to 100 characters. msgContent and
				// the share fields keep the values set earlier.
				String content = json.getString("content");
				if (content != null && content.length() > 100) {
					content = content.substring(0, 100);
				}
				if (objectName.equals("RC:VcMsg")) { //融云官方 语音
					content = LocaleUtils.getLocalizedString("push.notice.Vc", "multirouter");
				}
				if (objectName.equals("RC:LBSMsg")) {
					content =  LocaleUtils.getLocalizedString("push.notice.lbs", "multirouter");
				}
				if (objectName.equals("FW:UniteMsg")) {
					content = LocaleUtils.getLocalizedString("push.notice.uniteMsg", "multirouter");
				}
				if (objectName.equals("RC:ImgMsg")) {
					content =  LocaleUtils.getLocalizedString("push.notice.img", "multirouter");
				}
				if ("RC:ExpMsg".equals(objectName)) {					
					content =  LocaleUtils.getLocalizedString("push.notice.ExpMsg", "multirouter");
				}				
				if (objectName.equals("FW:CustomMsg")) {
					String extrastr = json.getString("extra");
					JSONObject extra = JSON.parseObject(extrastr);
					if(extra != null && "weaver_shakeMsg".equals(extra.getString("pushType"))) {
						content = LocaleUtils.getLocalizedString("push.notice.shake", "multirouter");;					
					}					
				}

				if (objectName.equals("FW:richTextMsg")) {//富文本
					content = LocaleUtils.getLocalizedString("push.notice.richText", "multirouter") + json.getString("content");
				}
				
				if (objectName.equals("FW:attachmentMsg")) {//附件
					content =  LocaleUtils.getLocalizedString("push.notice.attachment", "multirouter")  ;
				}
				
				
				if (objectName.equals("RC:PublicNoticeMsg")) {//公告
					content =  LocaleUtils.getLocalizedString("push.notice.PublicNotice", "multirouter"); 
				}
				
				if (objectName.equals("FW:PersonCardMsg")) {//个人名片
					content = LocaleUtils.getLocalizedString("push.notice.PersonCard", "multirouter") + json.getString("content") + "]"; 
				}
				
				
				pushContent = content;
			}

		} catch (UserNotFoundException e) {
			// A missing user is only logged; the method goes on with what it has, so the map still
			// comes back with an empty pushContent and with the type, content and extra-derived
			// fields filled in.
			Log.error("getPushContent,user {} not found.,error:{} ",fromJID.getNode(),e);
		}	
		
		//pushContent 最大长度限制
		int maxPushContent = JiveGlobals.getIntProperty("maxPushContent",50);		
		// The configured limit (default 50) cannot exceed the server maximum (default 100): with
		// maxPushContent set to 150 the limit becomes 100.
		if(maxPushContent> JiveGlobals.getIntProperty("maxServerAllowedPushContent",100)){
			maxPushContent =  JiveGlobals.getIntProperty("maxServerAllowedPushContent",100);
		}
		// A cut adds "..." after the kept characters, so a 120-character text with limit 50 comes
		// out as 53 characters; text at or under the limit is left whole.
		if(pushContent != null && pushContent.length() > maxPushContent){
			pushContent = pushContent.substring(0, maxPushContent);
		   	pushContent= pushContent +"...";
		}
		//msgContent 最大长度限制
		if(msgContent != null && msgContent.length() > maxPushContent){
			// msgContent is held to the same limit and gets the same "..." suffix.
			msgContent = msgContent.substring(0, maxPushContent);
			msgContent = msgContent + "...";
		}
		result.put("pushContent", pushContent);
		result.put("objectName", objectName);
		result.put("msgContent", msgContent);		
		result.put("sharetypename", sharetypename); 
		result.put("sharetype", shareType);  
		
		//解析at人员消息
		String msg_at_userid = "";
		// msg_at_userid is read from the extra JSON string and stays empty when there is no extra
		// or no such key, so the returned map carries this key in every case that reaches here.
		if (json != null && json.containsKey("extra")) {
			String extra = json.getString("extra");
			JSONObject extraJ = JSONObject.parseObject(extra);
			if(extraJ != null && extraJ.containsKey("msg_at_userid")) {
				msg_at_userid = extraJ.getString("msg_at_userid");
			}
		}
		result.put("msg_at_userid", msg_at_userid);  
		
		return result;
	
	

	}

	
	/**
	 * Digs the ding text out of JSON nested as strings: content is parsed, then its "para" string,
	 * then that one's "ding" string, whose "displayedContent" is joined to the localized ding
	 * label with a colon. Empty content, para or displayedContent returns null.
	 */
	private String getPushContentFormFWCMDMSG(JID fromJID ,JSONObject json,String language) {
		String pushContent = null;
		String dingContent = null;
		String content = null;
		if (json != null && json.containsKey("content")) {
			content = json.getString("content");
		}
		
		try {	
			if(content == null || content.isEmpty()) {
				return null ;
			}
			JSONObject jsonContent = JSON.parseObject(content);			
			if(jsonContent != null && jsonContent.containsKey("para")) {
				String para =  jsonContent.getString("para");
				if(para == null || para.isEmpty()) {
					return null ;
				}
	            JSONObject jsonPara = JSON.parseObject(para);
	            if(jsonPara != null && jsonPara.containsKey("ding")) {
	            	String ding = jsonPara.getString("ding");
		        	JSONObject jsonDing = JSON.parseObject(ding);
		        	if(jsonDing != null && jsonDing.containsKey("displayedContent")) {
		        		dingContent = jsonDing.getString("displayedContent");
		        		if(dingContent == null || dingContent.isEmpty()) {
		        			return null ;
		        		}
		        	}
	            }				
	        }
			pushContent =LocaleUtils.getLocalizedString("push.notice.ding", "multirouter") + ":" + dingContent;	
			
		}catch(Exception e) {
			// Any parse failure is logged with only the exception message and returns null.
			Log.error("getPushContentFormFWCMDMSG.fromJID:{},json:{},error:{}",fromJID,json,e.getMessage());
			return null ;
		}
		
		// The finished text is held to 100 characters before getPushContent applies its
		// property-based cap.
		if (pushContent != null && pushContent.length() > 100) {
			pushContent = pushContent.substring(0, 100);
		}		
		return pushContent;
	
	}

}
