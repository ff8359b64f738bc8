/*
 * Links a base user to a tenant as an admin. It records a status, an admin type, an agent id, and
 * who created and last updated the link and when. Only baseUserId can be read back through this
 * class.
 */
package com.zalmevel.emobile.module.sys.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

import java.util.Date;

public class SysTenantAdminEntity extends BaseEntity {

    private String baseUserId;

    private String tenantId;

    /**
     * Status and admin type are primitive ints, so each reads as 0 when it was never set.
     */
    private int status;

    private int adminType;

    private String agentBaseId;

    private String createUserId;

    /**
     * java.util.Date is mutable, and the setter keeps the object it is given. Changing that Date
     * afterwards therefore also changes this record.
     */
    private Date createTime;

    private String updateUserId;

    private Date updateTime;

    public String getBaseUserId() {
        return baseUserId;
    }

    public void setBaseUserId(String baseUserId) {
        this.baseUserId = baseUserId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAdminType(int adminType) {
        this.adminType = adminType;
    }

    public void setAgentBaseId(String agentBaseId) {
        this.agentBaseId = agentBaseId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateUserId(String updateUserId) {
        this.updateUserId = updateUserId;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
