/*
 * Answers XMPP IQ requests about a user's saved message collection, reading its parameters from
 * JSON text inside the query element. A get request reads filter, paging and time-range fields and
 * replaces the reply map with what MsgCollectUtil.getMsgCollectFromDb returns. A set request
 * switches on the "method" field to save one entry or delete entries, echoing the inputs back on
 * success. Every path except a missing sender writes the map as JSON into a query child of a
 * result IQ, so rejected input still gets a result whose text is "{}".
 */
package org.jivesoftware.openfre.plugin.msgcollect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

/**
 * 查询、保存和删除用户的消息收藏
 */
public class MsgCollectIQHandler extends IQHandler {
	private static final Logger Log = LoggerFactory
			.getLogger(MsgCollectIQHandler.class);
	private String namespace = "http://zalmevel.com.cn/msg/collect";
	private IQHandlerInfo info;

	public MsgCollectIQHandler() {
		super("MsgCollectIQHandler");
		// The handler is registered by element name and namespace through getInfo, so only query
		// elements in this namespace reach handleIQ.
		this.info = new IQHandlerInfo("query", this.namespace);
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		JID fromJID = packet.getFrom();

		// 检查from字段
		if (fromJID == null) {
			Log.debug("invalid iq request, from is null, id:{}", packet.getID());
			// No reply IQ is built for a sender-less packet.
			return null;
		}

		long startTime = System.currentTimeMillis();
		// The local part of the sender's JID is the only user key passed to MsgCollectUtil; a
		// domain-only JID yields null here.
		String username = fromJID.getNode();
		Map<String, Object> result = new HashMap<String, Object>();
		IQ reply = IQ.createResultIQ(packet);
		Element elereply = reply.getElement();
		Element ele = elereply.addElement("query");
		// If the query has no text or the text is empty, json ends up null, so each field read
		// below checks it and keeps its default.
		String data = packet.getElement().elementText("query");
		JSONObject json = JSON.parseObject(data);

		// 获取消息收藏
		if (IQ.Type.get.equals(packet.getType())) {
			String className = null;
			if (json != null && json.containsKey("className")) {
				className = json.getString("className");
			}

			String msgContent = null;
			if (json != null && json.containsKey("msgContent")) {
				msgContent = json.getString("msgContent");
			}

			// Defaults are page 1 of size 10 with orderBy 0; a key that is present but null, such
			// as {"pageSize":null}, gives 0 rather than 10.
			int pageSize = 10;
			if (json != null && json.containsKey("pageSize")) {
				pageSize = json.getIntValue("pageSize");
			}

			int pageNumber = 1;
			if (json != null && json.containsKey("pageNumber")) {
				pageNumber = json.getIntValue("pageNumber");
			}

			int orderBy = 0;
			if (json != null && json.containsKey("orderBy")) {
				orderBy = json.getIntValue("orderBy");
			}

			// 开启时间
			Long searchStartTime = null;
			if (json != null && json.containsKey("startTime")) {
				searchStartTime = json.getLong("startTime");
			}

			// 结束时间
			Long searchEndTime = null;
			if (json != null && json.containsKey("endTime")) {
				searchEndTime = json.getLong("endTime");
			}

			result = MsgCollectUtil.getMsgCollectFromDb(username, className,
					msgContent, pageSize, pageNumber, searchStartTime,
					searchEndTime, orderBy);
		} else if (IQ.Type.set.equals(packet.getType())) { // 保存/删除消息收藏
			String method = null;
			if (json != null && json.containsKey("method")) {
				method = json.getString("method");
			}

			// 保存消息收藏
			if ("saveMsgCollect".equals(method)) {
				String msgId = null;
				if (json != null && json.containsKey("msgId")) {
					msgId = json.getString("msgId");
				}
				// 会话别名
				String className = null;
				if (json != null && json.containsKey("className")) {
					className = json.getString("className");
				}
				// 收藏的消息内容
				String msgContent = null;
				if (json != null && json.containsKey("msgContent")) {
					msgContent = json.getString("msgContent");
				}

				// 收藏的消息来源
				String collectSource = null;
				if (json != null && json.containsKey("collectSource")) {
					collectSource = json.getString("collectSource");
				}

				// All four fields are required; if any is missing the request is only logged and
				// the reply carries "{}".
				if (msgContent == null || className == null || msgId == null
						|| collectSource == null) {
					Log.error("MsgCollect saveMsgCollect ERROR param error,msgContent:{},className:{},msgId:{},collectSource:{}",
									msgContent, className, msgId, collectSource);
				} else {
					MsgCollectUtil.saveMsgCollect(username, msgId, msgContent,
							className, collectSource);
					result.put("username", username);
					result.put("msgContent", msgContent);
					result.put("msgId", msgId);
					result.put("className", className);
					result.put("collectSource", collectSource);
				}
			} else if ("deleteMsgCollect".equals(method)) { // 删除消息收藏
				String msgIds = null;
				if (json != null && json.containsKey("msgIds")) {
					// The ids stay one string that is passed unchanged to deleteMsgCollect.
					msgIds = json.getString("msgIds");
				}

				// An empty string is rejected just like an absent key.
				if (msgIds == null || msgIds.isEmpty()) {
					Log.error("MsgCollect deleteMsgCollect ERROR param error,msgIds:{}",
							msgIds);
				} else {
					MsgCollectUtil.deleteMsgCollect(username, msgIds);
					result.put("username", username);
					result.put("msgIds", msgIds);
				}
			}
		}

		// Requests of other IQ types or with an unknown method fall through to here with an empty
		// map.
		ele.addText(JSON.toJSONString(result).toString());
		long endTime = System.currentTimeMillis();
		// The cost covers parsing, the database call and serialization, measured from startTime.
		Log.info("MsgCollect.success:fromUserId:{},params:{},result:{},cost:{} ms",
						fromJID, json, JSON.toJSONString(result).toString(),
						(endTime - startTime));
		return reply;
	}

	public IQHandlerInfo getInfo() {
		return this.info;
	}

}
