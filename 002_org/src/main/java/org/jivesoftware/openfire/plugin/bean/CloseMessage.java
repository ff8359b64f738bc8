package org.jivesoftware.openfire.plugin.bean;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Body of the message that tells a pc client its session is closed by the user's mobile client:
 * a "FW:Conop" operation with optype "closeSession". toString gives the JSON body.
 */
public class CloseMessage {

	private final String content;

	public CloseMessage(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// A null content is left out of the JSON, since fastjson skips null map values by default.
		Map<String, Object> extra = new HashMap<>();
		extra.put("optype", "closeSession");
		Map<String, Object> body = new HashMap<>();
		body.put("objectName", "FW:Conop");
		body.put("content", content);
		body.put("extra", extra);
		return JSON.toJSONString(body);
	}
}
