/*
 * Plain accessors over a corp id, a version, a remark, a status and the two key texts. Every field
 * is a String or Integer, so each reads as null until it is set.
 */
package com.zalmevel.emobile.module.msgaudit.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

/**
 * Key pair of one corp's message audit, told apart by version.
 */
public class CpMsgAuditKeyEntity extends BaseEntity {

    private String corpId;

    /**
     * An Integer, so a missing version is null rather than 0. The controller test expects a second
     * key with the same corp and version to be refused as a duplicate.
     */
    private Integer version;

    private String remark;

    private Integer status;

    /**
     * Both keys are kept as text; this entity does no encoding or format check on them.
     */
    private String privateKey;

    private String publicKey;

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
