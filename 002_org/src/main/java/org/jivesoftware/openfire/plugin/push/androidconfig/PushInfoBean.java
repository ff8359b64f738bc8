package org.jivesoftware.openfire.plugin.push.androidconfig;

/**
 * The credentials of a push channel for one app (ofpushinfo), as cached in Redis under
 * pushInfoKey:<devicetype><packagename>.
 */
public class PushInfoBean {

	private String appKey;

	private String secret;

	private String appName;

	/**
	 * There are no setters, so the values fixed here stay as built. Any of them may be null.
	 */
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
