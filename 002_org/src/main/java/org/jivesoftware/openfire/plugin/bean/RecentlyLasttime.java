package org.jivesoftware.openfire.plugin.bean;

/**
 * A conversation (history GroupId) and the time of its newest message.
 */
public class RecentlyLasttime {

	private String groupid;

	/**
	 * Kept as text in whatever format the store gives. Nothing here parses it.
	 */
	private String lasttime;

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getLasttime() {
		return lasttime;
	}

	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;
	}
}
