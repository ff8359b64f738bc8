/*
 * MyBatis mapper for tenant admins. It lists admin details by type, counts a user's admin rows,
 * and inserts one admin or a list. It changes the status for one user, for a list of users, or for
 * the whole tenant. The creator rows are read, and their status changed, through their own
 * methods, and an admin can be found by bind id within a tenant.
 */
package com.zalmevel.emobile.module.sys.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.sys.entity.SysTenantAdminDetailEntity;
import com.zalmevel.emobile.module.sys.entity.SysTenantAdminEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Administrators of the tenants; status 1 is valid, 2 deleted.
 */
@Mapper
public interface SysTenantAdminDao extends BaseDao<SysTenantAdminEntity> {

    /**
     * adminType is an Integer and may be passed as null; each row comes back as a
     * SysTenantAdminDetailEntity.
     */
    List<SysTenantAdminDetailEntity> getTenantAdminDetail(@Param("tenantId") String tenantId, @Param("adminType") Integer adminType) throws Exception;

    int getTenantAdminCount(@Param("userId") String userId, @Param("tenantId") String tenantId) throws Exception;

    void setTenantAdmin(SysTenantAdminEntity admin) throws Exception;

    void setTenantAdmins(@Param("list") List<SysTenantAdminEntity> list) throws Exception;

    /**
     * status takes the codes above, 1 valid or 2 deleted; the same holds for the other status
     * updates here.
     */
    void updateAllTenantAdminStatus(@Param("tenantId") String tenantId, @Param("status") int status) throws Exception;

    void updateTenantAdminStatus(@Param("userId") String userId, @Param("tenantId") String tenantId, @Param("status") int status) throws Exception;

    /**
     * userIds is bound under the name list, so the mapper's SQL refers to it by that name.
     */
    void batchUpdateTenantAdminStatus(@Param("list") List<String> userIds, @Param("tenantId") String tenantId, @Param("status") int status) throws Exception;

    List<SysTenantAdminEntity> getTenantCreater(@Param("tenantId") String tenantId) throws Exception;

    /**
     * The parameter order differs from updateTenantAdminStatus: base user id, status, then tenant.
     */
    void updateTenantCreaterStatus(@Param("baseUserId") String baseUserId, @Param("status") int status, @Param("tenantId") String tenantId) throws Exception;

    SysTenantAdminEntity getTenantAdminByBindId(@Param("bindId") String bindId, @Param("tenantId") String tenantId) throws Exception;
}
