package org.jivesoftware.openfire.plugin.util.pinyinutil;

/**
 * A user whose name the pinyin thread writes into ofuser.searchname.
 */
public class UserNamePinYinBean {

	/**
	 * username picks the ofUser row. name is the display name the pinyin is made from: 张三 gives
	 * 张三^zhangsan^zs.
	 */
	private String username;
	private String name;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return username + ":" + name;
	}
}
