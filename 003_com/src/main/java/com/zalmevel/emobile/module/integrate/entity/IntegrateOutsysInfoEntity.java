/*
 * Settings of one integrated outside system: its tenant, name and access token. Each has a getter,
 * and none is set in this class.
 */
package com.zalmevel.emobile.module.integrate.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class IntegrateOutsysInfoEntity extends BaseEntity {

    private String tenantId;

    private String sysName;

    private String sysAccesstoken;

    public String getTenantId() {
        return tenantId;
    }

    public String getSysName() {
        return sysName;
    }

    public String getSysAccesstoken() {
        return sysAccesstoken;
    }
}
