/*
 * Link between a base user and a role in one tenant. SettingRoleUserDao.addRoleUser stores it, and
 * getRoleUserByUserIdAndTenantId lists such links. Only settingRoleId has a getter, so the listed
 * links give back just their role ids.
 */
package com.zalmevel.emobile.module.setting.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SettingRoleUserEntity extends BaseEntity {

    private String settingRoleId;

    private String baseUserId;

    private int status;

    private String tenantId;

    public String getSettingRoleId() {
        return settingRoleId;
    }

    public void setSettingRoleId(String settingRoleId) {
        this.settingRoleId = settingRoleId;
    }

    public void setBaseUserId(String baseUserId) {
        this.baseUserId = baseUserId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
