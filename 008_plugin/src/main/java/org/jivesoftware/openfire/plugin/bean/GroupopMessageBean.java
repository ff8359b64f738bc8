/*
 * Holds three strings and serializes them with fastjson through the getters. toString therefore
 * gives a JSON object with objectName, content and extra, and fastjson omits null fields by
 * default.
 */
package org.jivesoftware.openfire.plugin.bean;

import com.alibaba.fastjson.JSON;

/**
 * 群操作消息(如群图标变化)，消息体为json：objectName、content、extra
 */
public class GroupopMessageBean {

	private String objectName;
	private String content;
	private String extra;

	public GroupopMessageBean(String objectName, String content, String extra) {
		this.objectName = objectName;
		this.content = content;
		this.extra = extra;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getContent() {
		return content;
	}

	public String getExtra() {
		return extra;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
