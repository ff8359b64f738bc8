/*
 * Manages a tenant's administrators. Super admins are added, replaced or deleted either one at a
 * time or as lists of user ids. Child, outer, agent and interface admins are added from a
 * SettingSetAdminVo, which also carries a role name, an English name, a description and a rights
 * list, and they are deleted by user id.
 */
package com.zalmevel.emobile.module.setting.service;

import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.module.integrate.entity.IntegrateOutsysInfoEntity;
import com.zalmevel.emobile.module.setting.dto.DetailDto;
import com.zalmevel.emobile.module.setting.vo.SettingSetAdminVo;

import java.util.List;

/**
 * Tenant administrators and the roles of the lower ones.
 */
public interface SettingAdminService {

    /**
     * adminType is an Integer, so callers may pass null; each row comes back as a DetailDto.
     */
    List<DetailDto> getTenantAdminDetail(String tenantId, Integer adminType) throws Exception;

    int addSuperAdmin(String userId, String tenantId) throws Exception;

    int addSuperAdmins(List<String> listUserId, String tenantId) throws Exception;

    int setSuperAdmins(List<String> listUserId, String tenantId) throws Exception;

    int deleteSuperAdmin(String userId, String tenantId) throws Exception;

    int deleteSuperAdmins(List<String> listUserId, String tenantId) throws Exception;

    int addChildAdmin(String tenantId, SettingSetAdminVo settingSetAdminVo) throws Exception;

    int addOuterAdmin(String tenantId, SettingSetAdminVo settingSetAdminVo) throws Exception;

    int addAgentAdmin(String tenantId, SettingSetAdminVo settingSetAdminVo) throws Exception;

    int addInterfaceAdmin(String tenantId, SettingSetAdminVo settingSetAdminVo) throws Exception;

    int deleteChildAdmin(String userId, String tenantId) throws Exception;

    int deleteOuterAdmin(String userId, String tenantId) throws Exception;

    int deleteAgentAdmin(String userId, String tenantId) throws Exception;

    int deleteInterfaceAdmin(String userId, String tenantId) throws Exception;

    /**
     * Answers with an R reply rather than an int. The target is a base user id, not the plain user
     * id the other methods take.
     */
    R transferCreater(String transferBaseUserId, String tenantId) throws Exception;

    /**
     * Both take the outside system's settings, its tenant, name and access token, and answer with
     * R replies.
     */
    R createIntegrateOustSysManageUser(IntegrateOutsysInfoEntity info) throws Exception;

    R updateIntegrateOustSysManageUser(IntegrateOutsysInfoEntity info) throws Exception;
}
