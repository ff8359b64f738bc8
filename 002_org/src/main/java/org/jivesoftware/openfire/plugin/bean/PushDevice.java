/*
 * Holds one mobile device's push registration: the device token and type, push status, language,
 * an extra device token, app version and package, a push flag, a start/end time pair and the
 * terminal type. The data is plain strings with getters and setters, and nothing is validated or
 * converted.
 */
package org.jivesoftware.openfire.plugin.bean;

/**
 * 移动端的设备信息
 */
public class PushDevice {

    /**
     * Device token, set by both argument constructors.
     */
    private String token;
    private String type;
    private String  pushStatus;
    private String language;
    private String pushKitDeviceToken;
    //移动端版本号
    private String mobileVersion;
    //移动端包名
    private String packageName;
    //是否推送
    private String isPush = "0";
    // 开始时间
    private String startTime;
    // 结束时间
    private String endTine;
    // 终端类型: 注册时JID的resource (mobile/pad)
    private String userType;

    /**
     * Leaves every field null except isPush.
     */
    public PushDevice(){

    }

    /**
     * Fills seven fields; isPush keeps "0", while userType, startTime and endTine stay null.
     */
    public PushDevice(String type,String token,String  pushStatus,String language,String pushKitDeviceToken,String mobileVersion,String packageName){
        this.type = type;
        this.token = token;
        this.pushStatus =  pushStatus;
        this.language =  language;
        this.pushKitDeviceToken =  pushKitDeviceToken;
        this.mobileVersion =  mobileVersion;
        this.packageName =  packageName;
    }

    /**
     * Delegates to the seven-argument constructor, then sets userType, so the two paths differ
     * only in that field.
     */
    public PushDevice(String type,String token,String  pushStatus,String language,String pushKitDeviceToken,String mobileVersion,String packageName,String userType){
        this(type, token, pushStatus, language, pushKitDeviceToken, mobileVersion, packageName);
        this.userType = userType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(String pushStatus) {
        this.pushStatus = pushStatus;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public String getPushKitDeviceToken() {
        return pushKitDeviceToken;
    }

    public void setPushKitDeviceToken(String pushKitDeviceToken) {
        this.pushKitDeviceToken = pushKitDeviceToken;
    }

    public String getMobileVersion() {
        return mobileVersion;
    }

    public void setMobileVersion(String mobileVersion) {
        this.mobileVersion = mobileVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getIsPush() {
        return isPush;
    }

    public void setIsPush(String isPush) {
        this.isPush = isPush;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTine() {
        return endTine;
    }

    public void setEndTine(String endTine) {
        this.endTine = endTine;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
