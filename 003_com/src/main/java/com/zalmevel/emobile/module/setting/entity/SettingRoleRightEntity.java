/*
 * Right given to a role in a tenant. settingRoleId names the role, and the three right fields
 * mirror those read from SettingRoleRightVo. Setters fill it for
 * SettingRoleRightDao.addRoleRights. rightDataType and rightLevel are Integer, so they can stay
 * null; status is an int that defaults to 0 when it is not set.
 */
package com.zalmevel.emobile.module.setting.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SettingRoleRightEntity extends BaseEntity {

    private String settingRoleId;

    private Integer rightDataType;

    private String rightDataId;

    private Integer rightLevel;

    private int status;

    private String tenantId;

    public void setSettingRoleId(String settingRoleId) {
        this.settingRoleId = settingRoleId;
    }

    public void setRightDataType(Integer rightDataType) {
        this.rightDataType = rightDataType;
    }

    public void setRightDataId(String rightDataId) {
        this.rightDataId = rightDataId;
    }

    public void setRightLevel(Integer rightLevel) {
        this.rightLevel = rightLevel;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
