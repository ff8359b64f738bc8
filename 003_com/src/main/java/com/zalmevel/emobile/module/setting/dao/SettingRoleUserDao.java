/*
 * MyBatis mapper linking base users to roles. It stores one link, lists the links of one user in a
 * tenant, and updates the status of that user's links in the tenant.
 */
package com.zalmevel.emobile.module.setting.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.setting.entity.SettingRoleUserEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SettingRoleUserDao extends BaseDao<SettingRoleUserEntity> {

    void addRoleUser(SettingRoleUserEntity roleUser) throws Exception;

    /**
     * The result can be empty; each entry gives back only its settingRoleId through a getter.
     */
    List<SettingRoleUserEntity> getRoleUserByUserIdAndTenantId(@Param("baseUserId") String baseUserId, @Param("tenantId") String tenantId) throws Exception;

    void updateRoleUserStatusByUserIdAndTenantId(@Param("baseUserId") String baseUserId, @Param("tenantId") String tenantId) throws Exception;
}
