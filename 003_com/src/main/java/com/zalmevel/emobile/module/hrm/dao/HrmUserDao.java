/*
 * MyBatis mapper for HrmUserEntity rows; beyond BaseDao, it looks up a single user by user id and
 * tenant id.
 */
package com.zalmevel.emobile.module.hrm.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.hrm.entity.HrmUserEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface HrmUserDao extends BaseDao<HrmUserEntity> {

    HrmUserEntity getHrmUserByUserOpenIdAndTenantId(@Param("userId") String userId, @Param("tenantId") String tenantId) throws Exception;
}
