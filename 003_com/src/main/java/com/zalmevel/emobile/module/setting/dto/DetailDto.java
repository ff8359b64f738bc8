/*
 * One admin detail row as returned by SettingAdminService.getTenantAdminDetail: id, name and base
 * user id, set through setters only.
 */
package com.zalmevel.emobile.module.setting.dto;

public class DetailDto {

    private String id;

    private String name;

    private String base_user_id;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBase_user_id(String base_user_id) {
        this.base_user_id = base_user_id;
    }
}
