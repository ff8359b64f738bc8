/*
 * Answers IQ queries in the getMsgReadInfo namespace. The query element's text is parsed as JSON,
 * and its comma-separated "msgids" value is split into a set. That set and the id built from the
 * sender's node go to DatabaseUtil.getMsgReadInfo. The returned map is written back as JSON text
 * inside the reply's query element.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class MsgReadInfoIQHandler extends IQHandler {
	private static final Logger Log = LoggerFactory.getLogger(MsgReadInfoIQHandler.class);
	private static final String MSGREAD_NAMESPACE = "http://zalmevel.com.cn/getMsgReadInfo";
	private IQHandlerInfo info;

	public MsgReadInfoIQHandler() {
		super("MsgReadInfoIQHandler");
		// getInfo returns this element name and namespace pair, which routes matching IQs to this
		// handler.
		info = new IQHandlerInfo("query", MSGREAD_NAMESPACE);
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		Map<String, Object> result = new HashMap<String, Object>();
		JID fromJID = packet.getFrom();
	
		IQ reply = IQ.createResultIQ(packet);
		Element elementReply = reply.getElement();
	    //设置返回包里的查询元素  
		Element ele = elementReply.addElement("query");
		// Without a sender there is no user id to look up, so the reply carries plain error text
		// instead of JSON.
		if (fromJID == null) {
			ele.addText("fromJID is null");
			Log.error("MsgReadInfoIQHandler,fromJID is null,packt ={}",packet.toString());//获取不到对象ID
		} else {
			JSONObject json = JSONObject.parseObject(packet.getElement().elementText("query"));//获取到请求体
			String method = (String)json.get("method");//获取到请求方法 
			
			DatabaseUtil du = new DatabaseUtil();
			// For any other IQ type, or when msgids is absent, result stays empty and the reply
			// text is "{}".
			if(IQ.Type.get.equals(packet.getType())) {//只接受get方法
				String userid=JIDUtil.conNodeToID(fromJID.getNode());//获取到登录对象id
				Set<String> msgids=new HashSet<String>();
				Object msgidsFromJson=json.get("msgids");
				if(msgidsFromJson!=null) {//如果获取到的消息id不为空
					// Splitting does not trim, so "a,b,a" gives the set {a, b}, while "a, b" gives
					// "a" and " b".
					msgids.addAll(Arrays.asList(json.get("msgids").toString().split(",")));
					result = du.getMsgReadInfo(msgids,userid);
				}
			}
			ele.addText(JSON.toJSONString(result).toString());//拼接到返回消息中
			// The property defaults to false, so this log line appears only when it is switched
			// on.
			if(JiveGlobals.getBooleanProperty("xmpp.recordMsgLog.enable", false)){
				Log.info("MsgReadInfoIQHandler,msgids:{},result:{}.from:{},Completed", String.valueOf(json.get("msgids")), result , fromJID);
			}
		}
		return reply;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}

}
