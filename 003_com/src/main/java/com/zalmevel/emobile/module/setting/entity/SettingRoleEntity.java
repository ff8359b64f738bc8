/*
 * Role record written only through setters, with no getters. SettingRoleDao.addRole stores such a
 * record and fills in its id. openRoleId has the int type of getOpenRoleId's answer, the tenant's
 * next free open role id. roleName, englishName, roleType and tenantId match the parameters of
 * getRoleCountInRoleType.
 */
package com.zalmevel.emobile.module.setting.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SettingRoleEntity extends BaseEntity {

    private int openRoleId;

    private String roleName;

    private String englishName;

    private String description;

    private int roleType;

    private int status;

    private String tenantId;

    public void setOpenRoleId(int openRoleId) {
        this.openRoleId = openRoleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
