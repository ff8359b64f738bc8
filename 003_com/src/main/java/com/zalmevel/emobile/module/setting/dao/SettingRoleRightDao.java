/*
 * MyBatis mapper for role rights. It inserts a batch bound as the list parameter, and it changes
 * the status of the rights of several roles of one tenant in a single call.
 */
package com.zalmevel.emobile.module.setting.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.setting.entity.SettingRoleRightEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SettingRoleRightDao extends BaseDao<SettingRoleRightEntity> {

    void addRoleRights(@Param("list") List<SettingRoleRightEntity> list) throws Exception;

    /**
     * roleIds: the role ids separated by commas.
     */
    void updateRoleRightStatusByRoleIdsAndTenantId(@Param("tenantId") String tenantId, @Param("roleIds") String roleIds) throws Exception;
}
