/*
 * Sends one chat message to each listed recipient in turn, on a thread of its own. getMessage
 * builds a template carrying the sender, the body and one random id. run() copies it for each
 * recipient, sets the lowercased recipient at the server domain, and sends it through
 * MessageService.
 */
package org.jivesoftware.openfire.plugin.util;

import java.util.List;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.action.MessageService;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 
 * 发布消息处理类：单独起一个线程，逐个向接收人发送消息
 *      
 */
public class SendPublishMessageThread implements Runnable {
	private static final Logger Log = LoggerFactory.getLogger(SendPublishMessageThread.class);
	private List<String> tousers;
	private String content;
	private String fromUserId;
	private String XMPPDomain;

	private String resource;

	
	public SendPublishMessageThread(List<String> tousers, String content,String fromUserId,String resource) {
		this.tousers = tousers;
		this.content = content;
		this.fromUserId = fromUserId;

		this.resource = resource;
		this.XMPPDomain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();			
		Message message = this.getMessage();

		MessageService ms = new MessageService();
		if(tousers!=null && tousers.size()>0){
			for(int i=0; i<tousers.size(); i++){
				// Throttling: after every 200 sends it pauses 100 ms. With 450 recipients it
				// pauses before the sends at indexes 200 and 400. An interrupt is only logged, and
				// sending goes on.
				if(i!=0 && i%200 ==0){
					Log.info("SendPublishMessageThread,sendMessageNumber is {} ,and now thread sleep,msgid={}",i,message.getID());
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.error("SendPublishMessageThread,sendMessageThread sleep msgid={}, error={},",message.getID(),e.getMessage());
					}
				}
				// Each recipient gets a fresh copy that keeps the template's id, so setTo never
				// changes a packet already handed to sendMessage.
				message = message.createCopy();
				String toUserId = tousers.get(i).toLowerCase();
		        message.setTo (new JID (toUserId,XMPPDomain,null,true));
		        ms.sendMessage(message);
			}
		} 
        long endTime = System.currentTimeMillis();
        // Logs the id of the last copy, which equals the template id. An empty or null list sends
        // nothing.
        Log.info("done SendPublishMessageThread,fromUserId = {},toUser={},msgid={},cost time={}ms",fromUserId,tousers,message.getID(),(endTime-startTime));
	}

	private Message getMessage() {
		
		Message message = new Message();
        message.setType(Message.Type.chat);
        // 需要判断该用户是IOS还是PC,中间增加resource字段
        if(resource != null && !resource.isEmpty()){
        	message.setFrom(new JID(fromUserId,XMPPDomain,resource,true));
        }else{
        	message.setFrom(new JID(fromUserId,XMPPDomain,null,true));
        } 
        message.setBody(content);
        message.setID(StringUtils.randomString(8));
        
		return message;
	}

	

}
