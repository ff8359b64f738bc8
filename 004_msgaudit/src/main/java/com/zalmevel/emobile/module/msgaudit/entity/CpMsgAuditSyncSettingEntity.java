/*
 * Holds per-company sync progress as a single long seq, read and written through plain accessors.
 */
package com.zalmevel.emobile.module.msgaudit.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

/**
 * 消息同步设置
 */
public class CpMsgAuditSyncSettingEntity extends BaseEntity {

	private static final long serialVersionUID = -9149603154434575328L;

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 下一次同步序号
     */
    private long seq;

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    /**
     * A primitive long, so a fresh entity reports 0 until it is set.
     */
    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
