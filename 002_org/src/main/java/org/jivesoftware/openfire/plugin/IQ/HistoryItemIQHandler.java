/*
 * Answers get IQs that ask for specific messages by id. The query text is a JSON object whose
 * msgIds value is a comma-separated list of ids. Each id is looked up through
 * DatabaseUtil.getMsgById for the requesting user. The messages found are returned as a history
 * array in the JSON text of the result's query element, and other IQ types get no reply.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;

public class HistoryItemIQHandler extends IQHandler{
	
	private static final Logger Log = LoggerFactory.getLogger(HistoryItemIQHandler.class);
	private IQHandlerInfo info;
	private final String HistoryItemNAMESPACE = "http://zalmevel.com.cn/historyitem"; // 根据msgId来请求消息的索引名称 接口名称
	public HistoryItemIQHandler() {
		super("HistoryItemIQHandler");
		info = new IQHandlerInfo("query", HistoryItemNAMESPACE);
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		
		if (packet.getFrom() == null) {
			Log.debug("invalid iq request, from is null, id:{}", packet.getID());
			return null;
		}
		
		String data = packet.getElement().elementText("query");
		if(IQ.Type.get.equals(packet.getType())) {
			JSONObject json = JSON.parseObject(data);
			String userId = JIDUtil.conNodeToID(packet.getFrom().getNode());
			String msgIds = null;
			// A null parse result or a missing msgIds key leaves msgIds null.
			if (null != json && json.containsKey("msgIds")) {
				msgIds = json.getString("msgIds");
			}
			List<String> msgIdList = new ArrayList<String>();
			// Example: "a,b" yields two ids. A value without a comma, including null, becomes the
			// only entry in the list.
			if (null != msgIds && msgIds.contains(",")) {
				String[] jsonList = msgIds.split(",");
				for (String s : jsonList) {
					msgIdList.add(s);
				}
			} else {
				msgIdList.add(msgIds);
			}
			DatabaseUtil db = new DatabaseUtil();
			List<Map<String ,String>> msgList = new ArrayList<Map<String ,String>>();
			for (String msgId : msgIdList) {
				Map<String, String> resultMap = db.getMsgById(msgId, userId, true);
				// Null or empty lookups are dropped, so history can be shorter than the id list,
				// or empty.
				if (null != resultMap && !resultMap.isEmpty()) {
					msgList.add(resultMap);
				}
			}
			IQ reply = IQ.createResultIQ(packet);
			Element elereply = reply.getElement();
			Element ele = elereply.addElement("query");
			Map<String,Object> result = new HashMap<String,Object>();
			result.put("history", msgList);
			ele.addText(JSON.toJSONString(result).toString());
			return reply;
		}else {
			return null;
		}
	}
	
	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}

}
