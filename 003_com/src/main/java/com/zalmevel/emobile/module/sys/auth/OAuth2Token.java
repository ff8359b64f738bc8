/*
 * Shiro token whose principal and credentials are both the same access token string. The user type
 * rides along for whatever reads getUserType.
 */
package com.zalmevel.emobile.module.sys.auth;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * A request's access token, with the kind of user it signs in.
 */
public class OAuth2Token implements AuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final String token;

    /**
     * Not part of Shiro's AuthenticationToken interface; it is read only through getUserType.
     */
    private final String userType;

    public OAuth2Token(String token, String userType) {
        this.token = token;
        this.userType = userType;
    }

    public String getUserType() {
        return userType;
    }

    @Override
    public Object getPrincipal() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
