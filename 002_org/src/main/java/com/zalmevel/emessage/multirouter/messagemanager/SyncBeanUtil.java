package com.zalmevel.emessage.multirouter.messagemanager;

/**
 * A history message read for the statistics backfill: its id, conversation (GroupId), sender and
 * targetType.
 */
public class SyncBeanUtil {

	/**
	 * Plain holder with no checks: fields stay null, and targetType 0, until set.
	 */
	private String msgId;

	private String groupId;

	private String fromUserId;

	private int targetType;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}
}
