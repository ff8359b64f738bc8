/*
 * Holds one device's push registration details as plain strings with getter and setter pairs. It
 * performs no validation and has no behaviour beyond storing values.
 */
package org.jivesoftware.openfire.plugin.util;

/**
 * The class is package-private, so only classes in this util package can create or read it.
 */
class PushDevice {
    private String token;
    private String type;
    /**
     * The status is stored as free text; no allowed values are enforced here.
     */
    private String pushStatus;
    private String language ;
    /**
     * This second token is stored and set separately from token.
     */
    private String pushKitDeviceToken;
    /**
     * The version is kept as a string, so no numeric ordering is applied here.
     */
    private String mobileVersion;
    private String packageName;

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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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
}
