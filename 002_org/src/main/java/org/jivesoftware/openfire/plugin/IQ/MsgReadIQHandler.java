/*
 * Answers get IQs that ask for the read state of messages. The query text is parsed as a JSON
 * array and passed whole to DatabaseUtil.getMsgRead. The map it returns goes back as JSON text in
 * the result's query element. On success, the sender, the parameters and the elapsed time are
 * logged.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class MsgReadIQHandler extends IQHandler {	
	private static final Logger Log = LoggerFactory.getLogger(MsgReadIQHandler.class);
	private static final String MSGREAD_NAMESPACE = "http://zalmevel.com.cn/getMsgRead";
	private IQHandlerInfo info = new IQHandlerInfo("query", MSGREAD_NAMESPACE);
	
	public MsgReadIQHandler() {
		super("MsgReadIQHandler");
	}
	
	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		
		JID fromJID = packet.getFrom();
		if (packet.getFrom() == null) {
			Log.warn("MsgReadIQHandler from is null.packet:{}",packet.toString());
			return null;
		}

		// A missing sender or a type other than get is logged as a warning and answered with null,
		// so no result is built.
		if (!IQ.Type.get.equals(packet.getType())) {
			Log.warn("MsgReadIQHandler type is not get.packet:{}",packet.toString());
			return null;
		}
		
		long startTime = System.currentTimeMillis();
		String data = packet.getElement().elementText("query");
		// Here the text must be a JSON array, not the JSON object that the history handlers
		// expect.
		JSONArray jsonMsgIdArray = JSON.parseArray(data);
		DatabaseUtil db = new DatabaseUtil();
		Map<String,Object> result = db.getMsgRead(jsonMsgIdArray);
				
		// 生成响应体
		IQ reply = IQ.createResultIQ(packet);
		Element elereply = reply.getElement();
		Element ele = elereply.addElement("query");
		// 返回组装好的响应体
		String str = JSON.toJSONString(result).toString() ;
		ele.addText(str);
		long endTime = System.currentTimeMillis();
		// Cost is measured from after the checks to just before returning, so it covers parsing,
		// the lookup and serialization.
		Log.info("MsgReadIQHandler success.fromJID:{},params:{},cost:{} ms",fromJID,jsonMsgIdArray,endTime - startTime);
		return reply;
	}
	
	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}
}
