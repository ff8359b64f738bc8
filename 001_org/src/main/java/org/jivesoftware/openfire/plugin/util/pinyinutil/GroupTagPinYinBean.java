/*
 * Carries one ofgrouptag row for the pinyin job. groupname, username and tagvalue are the three
 * columns GroupTagUtil uses to find a single tag row, and toString joins them with colons for
 * logs.
 */
package org.jivesoftware.openfire.plugin.util.pinyinutil;

/**
 * A row of ofgrouptag whose tag the pinyin thread writes into searchTagValue.
 */
public class GroupTagPinYinBean {

	private String groupname;
	private String username;
	private String tagvalue;

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTagvalue() {
		return tagvalue;
	}

	public void setTagvalue(String tagvalue) {
		this.tagvalue = tagvalue;
	}

	@Override
	public String toString() {
		return groupname + ":" + username + ":" + tagvalue;
	}
}
