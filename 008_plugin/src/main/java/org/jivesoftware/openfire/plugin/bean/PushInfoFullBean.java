/*
 * Mutable holder for one push configuration, keyed by device type and package name, filled one
 * field at a time through setters after construction. It has no getters, so none of its values can
 * be read back through this class.
 */
package org.jivesoftware.openfire.plugin.bean;

/**
 * ofpushinfo的一行
 */
public class PushInfoFullBean {

	private String deviceType;
	private String packageName;
	private String appKey;
	private String secret;
	private String appName;
	private String appId;

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
