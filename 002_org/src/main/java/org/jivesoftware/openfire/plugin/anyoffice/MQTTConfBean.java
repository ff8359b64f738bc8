/*
 * A plain holder for MQTT broker connection settings: a TLS switch with keystore path and
 * password, host and port, account name and password, client id, topic, and the further values
 * appname, parameter and target. It has a getter and a setter for each field, and a toString meant
 * for logging.
 */
package org.jivesoftware.openfire.plugin.anyoffice;

/** The broker settings of conf/MQTTBroker.properties (AnyOfficeConf); toString leaves the passwords out. */
public class MQTTConfBean {

	/**
	 * The boolean field is named isSSL, so its accessors are isSSL() and setSSL(), and as a
	 * JavaBean the property is "SSL".
	 */
	private boolean isSSL;
	private String KEYSTORE_PATH;
	/**
	 * Keystore password, which toString skips.
	 */
	private String KETSTORE_PW;
	private String ipAddr;
	/**
	 * Defaults to 0 until it is set.
	 */
	private int portNum;
	private String userName;
	/**
	 * Account password, also kept out of toString.
	 */
	private String passWord;
	private String clientID;
	private String topic;
	private String appname;
	private String parameter;
	/**
	 * An int that stays 0 until it is set.
	 */
	private int target;

	public boolean isSSL() {
		return isSSL;
	}

	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	public String getKEYSTORE_PATH() {
		return KEYSTORE_PATH;
	}

	public void setKEYSTORE_PATH(String KEYSTORE_PATH) {
		this.KEYSTORE_PATH = KEYSTORE_PATH;
	}

	public String getKETSTORE_PW() {
		return KETSTORE_PW;
	}

	public void setKETSTORE_PW(String KETSTORE_PW) {
		this.KETSTORE_PW = KETSTORE_PW;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public int getPortNum() {
		return portNum;
	}

	public void setPortNum(int portNum) {
		this.portNum = portNum;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	@Override
	public String toString() {
		// Prints every field except KETSTORE_PW and passWord, so logging the bean leaves both
		// passwords out.
		return "MQTTConfBean [isSSL=" + isSSL + ", KEYSTORE_PATH=" + KEYSTORE_PATH + ", ipAddr=" + ipAddr + ", portNum=" + portNum
				+ ", userName=" + userName + ", clientID=" + clientID + ", topic=" + topic + ", appname=" + appname + ", parameter=" + parameter
				+ ", target=" + target + "]";
	}
}
