package com.zalmevel.emobile.core.util;

import com.zalmevel.emobile.module.sys.entity.SysBaseUserEntity;

import org.apache.shiro.SecurityUtils;

public class BaseUserCacheUtil {

    /**
     * The signed-in user of this request, as the sign-in put it on the Shiro subject.
     */
    public static SysBaseUserEntity getCurrentBaseUser() {
        // Null when no one is signed in; the cast fails if the principal is of another type.
        return (SysBaseUserEntity) SecurityUtils.getSubject().getPrincipal();
    }
}
