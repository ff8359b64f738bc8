package com.zalmevel.multirouter.msgpushutil;

/**
 * A user's mobile push setting: pushStatus "1" turns push off, within the daily window startTime to endTime (HH:mm) when one is given.
 */
public class MsgPushBean {

	/**
	 * Only "1" turns push off; any other value, null included, leaves push on.
	 */
	private String pushStatus;

	/**
	 * Must be zero-padded HH:mm, since checkUserPush compares it as a string.
	 */
	private String startTime;

	private String endTime;

	public String getPushStatus() {
		return pushStatus;
	}

	public void setPushStatus(String pushStatus) {
		this.pushStatus = pushStatus;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
