/*
 * Record of one message sync run for a company: the first and last sequence numbers covered, the
 * message count and an error text, all set and read through plain accessors with no validation.
 */
package com.zalmevel.emobile.module.msgaudit.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

/**
 * 消息同步记录
 */
public class CpMsgAuditSyncRecordEntity extends BaseEntity {

	private static final long serialVersionUID = 8686490391514566378L;

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 开始序号
     */
    private long firstSeq;

    /**
     * 结束序号
     */
    private long lastSeq;

    /**
     * 消息数量
     */
    private long messageCount;

    /**
     * 失败原因
     */
    private String errorMsg;

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    /**
     * Sequence values are primitive longs, so an unset record reads 0 rather than null.
     */
    public long getFirstSeq() {
        return firstSeq;
    }

    public void setFirstSeq(long firstSeq) {
        this.firstSeq = firstSeq;
    }

    public long getLastSeq() {
        return lastSeq;
    }

    public void setLastSeq(long lastSeq) {
        this.lastSeq = lastSeq;
    }

    public long getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(long messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * Null unless a caller stores a reason.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
