/*
 * Holds one group's key and its shown name for the pinyin job; toString gives
 * "groupName:description" for logs.
 */
package org.jivesoftware.openfire.plugin.util.pinyinutil;

/**
 * A group whose name the pinyin thread writes into ofgroup.searchGroupName.
 */
public class GroupPinYinBean {

	private String groupName;
	/**
	 * The shown name, the same column that GroupTagUtil.searchGroupTag returns as groupName.
	 */
	private String description;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return groupName + ":" + description;
	}
}
