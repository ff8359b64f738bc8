package org.jivesoftware.openfire.plugin.bean;

/**
 * 推送配置(缓存到redis的json)
 */
public class PushInfoBean {

	private String appKey;
	private String secret;
	private String appName;

	public PushInfoBean(String appKey, String secret, String appName) {
		this.appKey = appKey;
		this.secret = secret;
		this.appName = appName;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getSecret() {
		return secret;
	}

	public String getAppName() {
		return appName;
	}
}
