/*
 * Holds one collected message as text: who collected it, the message id and content, its class
 * name, when and from where; setters fill every field, and only msgid can be read back.
 */
package org.jivesoftware.openfre.plugin.msgcollect;

/**
 * A row of ofMsgCollect: a message a user collected, and when and from where.
 */
public class CollectMsgBean {

	private String username;

	private String msgid;

	private String msgContent;

	private String className;

	/**
	 * The time is kept as a string, so no format is checked here.
	 */
	private String createTime;

	private String collectSource;

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setCollectSource(String collectSource) {
		this.collectSource = collectSource;
	}
}
