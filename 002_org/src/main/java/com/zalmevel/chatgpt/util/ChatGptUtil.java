package com.zalmevel.chatgpt.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.jivesoftware.openfire.plugin.push.TaibaoPushUtil;
import org.jivesoftware.openfire.plugin.util.UDIDUtil;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ChatGPT users (ids of the property chatgpt.userIds, comma-separated, read at start) and the chat
 * service that answers for them (property chatgpt.url, a chat completion service; chatgpt.model names
 * the model).
 */
public class ChatGptUtil {

	private static final Logger Log = LoggerFactory.getLogger(ChatGptUtil.class);

	/**
	 * Read once when the class loads, so a later change to chatgpt.userIds is not seen here. The
	 * set drops duplicate ids and keeps their order.
	 */
	public static Collection<String> gptUserIds = new LinkedHashSet<>(UDIDUtil.getList(JiveGlobals.getProperty("chatgpt.userIds", "")));

	/** The chat service's answer to the text; "" when it gives none. */
	public static String getChatGptStr(String content) {
		// One user message with no earlier turns, so each call is answered without context.
		Map<String, String> message = new HashMap<>();
		message.put("role", "user");
		message.put("content", content);
		JSONArray messages = new JSONArray();
		messages.add(message);
		JSONObject request = new JSONObject();
		request.put("model", JiveGlobals.getProperty("chatgpt.model", "gpt-3.5-turbo"));
		request.put("messages", messages);
		try {
			// The caller's thread waits for the whole call, up to the read timeout.
			JSONObject answer = JSON.parseObject(TaibaoPushUtil.httpPost(JiveGlobals.getProperty("chatgpt.url", ""), request.toJSONString(),
					5 * 1000, 60 * 1000, "application/json"));
			JSONArray choices = answer == null ? null : answer.getJSONArray("choices");
			if (choices == null || choices.isEmpty()) {
				Log.error("getChatGptStr, no answer:{}", answer);
				return "";
			}
			// A choice without a message throws here and, like a failed call or an unparsable
			// reply, ends in "".
			return choices.getJSONObject(0).getJSONObject("message").getString("content");
		} catch (Exception e) {
			Log.error("getChatGptStr error:{}", e.getMessage());
			return "";
		}
	}
}
