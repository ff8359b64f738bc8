/*
 * Request body of checkSSOCode, holding only auth_code, which has a getter.
 */
package com.zalmevel.emobile.module.e10.vo;

public class SSOCodeVo {

    private String auth_code;

    public String getAuth_code() {
        return auth_code;
    }
}
