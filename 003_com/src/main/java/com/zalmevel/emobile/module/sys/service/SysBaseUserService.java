/*
 * Contract for reading a user by id and for storing new or changed users. Each write also takes
 * the acting user and a track string.
 */
package com.zalmevel.emobile.module.sys.service;

import com.zalmevel.emobile.module.sys.entity.SysBaseUserEntity;

public interface SysBaseUserService {

    SysBaseUserEntity queryById(String id) throws Exception;

    /**
     * Stores a new user and fills in its id.
     */
    void save(SysBaseUserEntity baseUser, SysBaseUserEntity operator, String track) throws Exception;

    void update(SysBaseUserEntity baseUser, SysBaseUserEntity operator, String track, boolean changePassword) throws Exception;
}
