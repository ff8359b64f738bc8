package org.jivesoftware.openfire.plugin.status;

/**
 * A status change as StatusUtils.makeStatusMsg records it: the presence XML, its id, the time in
 * seconds, the presence's show value (ordinal) and its sender.
 */
public class StatusMessage {
	private String content;
	private String msgId;
	/**
	 * Epoch seconds as an int, set by makeStatusMsg; show stays 0 without a show value, the same
	 * as the first Show constant's ordinal.
	 */
	private int timeStamp;
	private int show;
	private String from;

	public void setContent(String content) {
		this.content = content;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setShow(int show) {
		this.show = show;
	}

	public void setFrom(String from) {
		this.from = from;
	}
}
