/*
 * Holds broker connection settings as plain mutable state. Each field has one getter and one
 * setter, with no checks and no defaults beyond Java's, so an unset port reads 0, SSL reads false
 * and each string reads null.
 */
package org.jivesoftware.openfire.plugin.anyoffice;

/** The broker a client connects to: address, port, credentials and, for SSL, the trust store. */
public class MQTTServer {

	private String serverIp;
	private int serverPort;
	private String userName;
	private String password;
	private String keyStorePath;
	private String keyStorePwd;
	private boolean SSL;

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePwd() {
		return keyStorePwd;
	}

	public void setKeyStorePwd(String keyStorePwd) {
		this.keyStorePwd = keyStorePwd;
	}

	public boolean isSSL() {
		return SSL;
	}

	/**
	 * The getter is isSSL and the field is SSL, so JavaBeans introspection sees a boolean property
	 * named SSL.
	 */
	public void setSSL(boolean SSL) {
		this.SSL = SSL;
	}
}
