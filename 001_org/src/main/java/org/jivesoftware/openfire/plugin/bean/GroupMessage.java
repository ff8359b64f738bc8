/*
 * Holds a group together with its latest message text and that message's time as a string;
 * searchGroupList filters on the group and copies msgContent and lasttime into each result row.
 */
package org.jivesoftware.openfire.plugin.bean;

import org.jivesoftware.openfire.group.Group;

public class GroupMessage {
	private Group group;//群对象
	
	private String msgContent;//消息内容
	
	private String lasttime;//最后消息发送时间戳

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getLasttime() {
		return lasttime;
	}

	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;
	}

}
