/*
 * Serves get IQs that ask for one conversation's message history. The query element's text is a
 * JSON object. It names the target, a lastTime, and either an endTime or a pageSize. DatabaseUtil
 * fetches the raw list for that range or page, then reprocesses it for the requesting user. The
 * result goes back as JSON text inside a query element of the result IQ.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
import org.xmpp.packet.JID;

public class HistoryIQHandle extends IQHandler {
	private static final Logger Log = LoggerFactory.getLogger(HistoryIQHandle.class);

	private IQHandlerInfo info;
	/**
	 * Together with the query element name, this namespace routes IQs to this handler through
	 * getInfo.
	 */
	private String HISTORY_XMLNS = "http://zalmevel.com.cn/history"; // 历史消息 接口名称

	public HistoryIQHandle() {
		super("HistoryIQHandle");
		info = new IQHandlerInfo("query", HISTORY_XMLNS);
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		JID fromJID = packet.getFrom();
		if (fromJID == null) {
			Log.debug("invalid iq request, from is null, id:{}", packet.getID());
			return null;
		}

		long startTime = System.currentTimeMillis();
		String username = fromJID.getNode();
		String fromUserId = JIDUtil.conNodeToID(username); // 获取iq请求的源用户id
		Long lastTime = 0L;
		Long endTime = 0L;
		Integer targetType = 1;
		String targetId = null;
		int pageSize = 10;
		Map<String, Object> map = null;
		Map<String, Object> result = new HashMap<String, Object>();

		// 生成响应体(返回)
		IQ reply = IQ.createResultIQ(packet);
		Element elereply = reply.getElement();
		Element ele = elereply.addElement("query");
		// Every key used below comes from the query element's text, parsed as one JSON object.
		String data = packet.getElement().elementText("query");
		JSONObject json = JSON.parseObject(data);
		// 判断iq类型是否为get
		if (packet.getType().equals(IQ.Type.get)) {
			targetType = json.getIntValue("targetType");
			// Only the presence of isEM7 counts, so a value of false still yields true.
			boolean isEM7 = json.get("isEM7") != null ? true : false;
			targetId = json.getString("targetId");
			// Example: targetType 102 with a targetId containing s_assist is queried here as type
			// 0.
			if(targetId != null && targetId.contains("s_assist") && targetType == 102) {
				targetType = 0;
			}
			// lastTime is required; a missing or non-numeric value makes Long.parseLong throw.
			lastTime = Long.parseLong(json.getString("lastTime"));

			// An endTime selects a time-range query. Without it, pageSize is read instead, and
			// getIntValue turns a missing pageSize into 0.
			if (json.containsKey("endTime")) {
				endTime = Long.parseLong(json.getString("endTime"));
			} else {
				pageSize = json.getIntValue("pageSize");
			}

			DatabaseUtil du = new DatabaseUtil();
			if (json.containsKey("endTime")) {
				map = du.getHisttroyMsgList(targetType, fromUserId, targetId, lastTime, endTime);
			} else {
				map = du.getHisttroyMsgList(targetType, fromUserId, targetId, lastTime, pageSize);
			}
			// The reply carries only the lastTime reported by the query and the history list after
			// it is reprocessed for the caller.
			result.put("lastTime", map.get("lastTime"));
			result.put("history", du.reprocessHistoryMsgList(fromUserId, (List<Map<String, String>>) map.get("history"),isEM7));

			// 返回组装好的响应体
			ele.addText(JSON.toJSONString(result).toString());
			long endTime1 = System.currentTimeMillis();
			return reply;
		} else {
			Log.error("invalid iq type ,packet:{}", packet.toString());
			return null;
		}
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}

}
