/*
 * Carries one history message as plain strings: sender, target and its type, group, class name,
 * extra, image URI, time, id, content and fullAmount. Each field has a getter and setter that
 * store or return the value with no checks, so nulls pass through; isEmpty decides from msgid
 * alone whether a message was read in.
 */
package org.jivesoftware.openfre.plugin.msgcollect;

/**
 * A row of the history table, as copied into ofcollectmsg for a collected message.
 */
public class HistoryMsgBean {

	private String fromUserId;

	private String targetId;

	private String targetType;

	private String groupId;

	private String classname;

	private String extra;

	private String imageUri;

	/**
	 * The time is text; nothing here parses it or checks its format.
	 */
	private String dateTime;

	private String msgid;

	private String msgContent;

	private String fullAmount;

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getFullAmount() {
		return fullAmount;
	}

	public void setFullAmount(String fullAmount) {
		this.fullAmount = fullAmount;
	}

	/** True when no message was read into the bean (it has no msgid). */
	public boolean isEmpty() {
		// A null or zero-length msgid counts as empty whatever the other fields hold, e.g. msgid
		// "" with msgContent "hi" gives true.
		return msgid == null || msgid.isEmpty();
	}
}
