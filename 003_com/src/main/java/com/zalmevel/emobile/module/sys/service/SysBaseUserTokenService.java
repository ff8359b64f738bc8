package com.zalmevel.emobile.module.sys.service;

import com.zalmevel.emobile.module.sys.entity.SysBaseUserTokenEntity;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationException;

/**
 * Sign-in tokens of the users.
 */
public interface SysBaseUserTokenService {

    String getAccessToken(HttpServletRequest request);

    /**
     * The stored row of a token, which carries its client type.
     */
    SysBaseUserTokenEntity queryByToken(String token) throws Exception;

    /**
     * Answers a failed sign-in; true lets the request go on.
     */
    boolean dealIncorrectCredentialsException(AuthenticationException e, ServletRequest request, ServletResponse response);
}
