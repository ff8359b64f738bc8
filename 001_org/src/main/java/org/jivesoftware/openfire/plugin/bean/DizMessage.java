/*
 * Notification payload that becomes a chat message body. The constructors fix objectName and set
 * type, operator and extension, and optional setters fill the remaining fields. toString turns the
 * whole object into JSON through GsonUtil. ProcessSetSecretGroupChat, for example, builds one,
 * sets content and places toString() in the message body.
 */
package org.jivesoftware.openfire.plugin.bean;

import org.jivesoftware.openfire.plugin.util.GsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统消息
 */
public class DizMessage extends Message {

    private String operator;      // 操作者
    private String extension;     // 操作信息
    private String failedExtension;    // 失败的操作信息
    /**
     * Starts as an empty string from either constructor, unlike the other optional fields, which
     * stay null until set.
     */
    private String admins;
    private String content;
    private String no_db;
    private String to_users;

    private String no_conv;

    private String show_userIds;

    public String getShow_userIds() {
        return show_userIds;
    }

    public void setShow_userIds(String show_userIds) {
        this.show_userIds = show_userIds;
    }

    private static final Logger Log = LoggerFactory.getLogger(DizMessage.class);

    /**
     * Basic form; failedExtension stays null.
     */
    public DizMessage(int type, String operator, String extension) {
        objectName = "RC:DizNtf";
        this.type = type;
        this.operator = operator;
        this.extension = extension;
        admins = "";//admins不设为null
    }

    // 同时携带失败操作信息
    public DizMessage(int type, String operator, String extension, String failedExtension) {
        objectName = "RC:DizNtf";
        this.type = type;
        this.operator = operator;
        this.extension = extension;
        admins = "";//admins不设为null
        this.failedExtension = failedExtension;
    }
    
    
    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getAdmins() {
        return admins;
    }

    public void setAdmins(String admins) {
        this.admins = admins;
    }

    public String getFailedExtension() {
        return failedExtension;
    }

    public void setFailedExtension(String failedExtension) {
        this.failedExtension = failedExtension;
    }

    public String getNo_db() {
        return no_db;
    }

    public void setNo_db(String no_db) {
        this.no_db = no_db;
    }

    public String getTo_users() {
        return to_users;
    }

    public void setTo_users(String to_users) {
        this.to_users = to_users;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNo_conv() {
        return no_conv;
    }

    public void setNo_conv(String no_conv) {
        this.no_conv = no_conv;
    }

    /**
     * Serializes against DizMessage.class, so the JSON produced here is what receivers see in the
     * message body.
     */
    @Override
    public String toString() {
        return GsonUtil.toJson(this, DizMessage.class);
    }
}
