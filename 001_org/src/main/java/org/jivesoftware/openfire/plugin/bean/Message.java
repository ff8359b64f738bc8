/*
 * Base for notification beans; subclasses assign type and objectName in their constructors, and
 * only getters expose them.
 */
package org.jivesoftware.openfire.plugin.bean;

/***
 * 系统消息
 */
public class Message {

    /**
     * 消息类型
     */
    protected int type;

    /**
     * 消息对象名
     */
    protected String objectName;

    public int getType() {
        return type;
    }

    public String getObjectName() {
        return objectName;
    }
}
