package org.jivesoftware.openfire.plugin.action;

import org.jivesoftware.openfire.plugin.util.TokenCacheUtil;

/**
 * 获取用户token(用户不存在时创建用户)
 */
public class TokenService {

	/**
	 * @param username 用户名(id|udid)
	 * @param name 显示名
	 * @param url 新建用户时记录的邮箱/地址
	 * @param fromRequest true: 客户端请求获取token；false: 人员同步创建用户
	 */
	public String getToken(String username, String name, String url, boolean fromRequest) {
		// Returns whatever TokenCacheUtil.getTokenObj yields for the username, name and url.
		return TokenCacheUtil.getTokenObj(username, name, url);
	}
}
