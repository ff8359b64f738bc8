/*
 * Request for adding a lower admin: the user id, the role's name, English name and description,
 * and its rights as a list of SettingRoleRightVo. There are getters only, so rolerightlist is null
 * unless something outside this class fills it.
 */
package com.zalmevel.emobile.module.setting.vo;

import java.util.List;

public class SettingSetAdminVo {

    private String userid;

    private String rolename;

    private String english_name;

    private String description;

    private List<SettingRoleRightVo> rolerightlist;

    public String getUserid() {
        return userid;
    }

    public String getRolename() {
        return rolename;
    }

    public String getEnglish_name() {
        return english_name;
    }

    public String getDescription() {
        return description;
    }

    public List<SettingRoleRightVo> getRolerightlist() {
        return rolerightlist;
    }
}
