/*
 * One right in an admin request, read through getters: rightdatatype, rightdataId and rightlevel,
 * matching SettingRoleRightEntity's three right fields.
 */
package com.zalmevel.emobile.module.setting.vo;

public class SettingRoleRightVo {

    private Integer rightdatatype;

    private String rightdataId;

    private Integer rightlevel;

    public Integer getRightdatatype() {
        return rightdatatype;
    }

    public String getRightdataId() {
        return rightdataId;
    }

    public Integer getRightlevel() {
        return rightlevel;
    }
}
