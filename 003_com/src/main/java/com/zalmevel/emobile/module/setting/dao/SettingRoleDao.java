package com.zalmevel.emobile.module.setting.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.setting.entity.SettingRoleEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SettingRoleDao extends BaseDao<SettingRoleEntity> {

    int getRoleCountInRoleType(@Param("roleName") String roleName, @Param("englishName") String englishName,
        @Param("roleType") int roleType, @Param("tenantId") String tenantId) throws Exception;

    /**
     * The next free open role id of the tenant.
     */
    int getOpenRoleId(@Param("tenantId") String tenantId) throws Exception;

    /**
     * Stores the role and fills in its id.
     */
    void addRole(SettingRoleEntity role) throws Exception;
}
