/*
 * Holds a user's name, login id, type, password, status and mobile. Setters fill the first five,
 * and only mobile can be read back through this class.
 */
package com.zalmevel.emobile.module.sys.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SysBaseUserEntity extends BaseEntity {

    private String userName;

    private String loginId;

    private int userType;

    /**
     * Stored exactly as passed in; this class does no hashing or checking of the value.
     */
    private String password;

    private int status;

    private String mobile;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMobile() {
        return mobile;
    }
}
