/*
 * Manages a tenant's administrators: super admins (type 2), role-backed admins (types 3 to 6),
 * creator transfer, and the type 7 account tied to an integrated outside system. Callers pass open
 * user ids, which are resolved through hrmUserDao to the base user id stored on admin, role-user
 * and account rows. Most methods return an int code, where 0 means success and 1002 to 1013 name a
 * failed check, while the creator and integration methods return R. Every delete here is a DAO
 * status update, with 1 meaning valid and 2 meaning deleted, rather than a row removal.
 */
package com.zalmevel.emobile.module.setting.service.impl;

import com.zalmevel.emobile.common.util.IdUtils;
import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.core.util.ErrcodeUtil;
import com.zalmevel.emobile.core.util.TenantCacheUtil;
import com.zalmevel.emobile.module.hrm.dao.HrmUserDao;
import com.zalmevel.emobile.module.hrm.entity.HrmUserEntity;
import com.zalmevel.emobile.module.integrate.entity.IntegrateOutsysInfoEntity;
import com.zalmevel.emobile.module.setting.dao.SettingRoleDao;
import com.zalmevel.emobile.module.setting.dao.SettingRoleRightDao;
import com.zalmevel.emobile.module.setting.dao.SettingRoleUserDao;
import com.zalmevel.emobile.module.setting.dto.DetailDto;
import com.zalmevel.emobile.module.setting.entity.SettingRoleEntity;
import com.zalmevel.emobile.module.setting.entity.SettingRoleRightEntity;
import com.zalmevel.emobile.module.setting.entity.SettingRoleUserEntity;
import com.zalmevel.emobile.module.setting.service.SettingAdminService;
import com.zalmevel.emobile.module.setting.vo.SettingRoleRightVo;
import com.zalmevel.emobile.module.setting.vo.SettingSetAdminVo;
import com.zalmevel.emobile.module.sys.dao.SysTenantAdminDao;
import com.zalmevel.emobile.module.sys.entity.SysBaseUserEntity;
import com.zalmevel.emobile.module.sys.entity.SysTenantAdminDetailEntity;
import com.zalmevel.emobile.module.sys.entity.SysTenantAdminEntity;
import com.zalmevel.emobile.module.sys.service.SysBaseUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SettingAdminServiceImpl implements SettingAdminService{

	@Autowired
	private SysTenantAdminDao sysTenantAdminDao;

	@Autowired
	private HrmUserDao hrmUserDao;
	
	@Autowired
	private SettingRoleDao settingRoleDao;
	
	@Autowired
	private SettingRoleUserDao settingRoleUserDao;
	
	@Autowired
	private SettingRoleRightDao settingRoleRightDao;
	
	@Autowired
	private SysBaseUserService sysBaseUserService;
	
	/**
	 * Copies each detail row, in DAO order, into a DetailDto. The DTO's id is the open user id,
	 * not the base user id, which goes into base_user_id instead. An empty DAO result gives an
	 * empty list.
	 */
	@Override
	public List<DetailDto> getTenantAdminDetail(String tenantId, Integer adminType) throws Exception {

		List<SysTenantAdminDetailEntity> listSysTenantAdminDetailEntity = sysTenantAdminDao.getTenantAdminDetail(tenantId, adminType);

		List<DetailDto> listDetail = new ArrayList<DetailDto>();

		for (int i = 0; i < listSysTenantAdminDetailEntity.size(); i++) {
			SysTenantAdminDetailEntity sysTenantAdminDetailEntity = listSysTenantAdminDetailEntity.get(i);
			DetailDto detailDto = new DetailDto();
			detailDto.setId(sysTenantAdminDetailEntity.getOpenUserId());
			detailDto.setName(sysTenantAdminDetailEntity.getUserName());
			detailDto.setBase_user_id(sysTenantAdminDetailEntity.getBaseUserId());
			listDetail.add(detailDto);
		}
		return listDetail;
	}
	
	@Override
	public int addSuperAdmin(String userId, String tenantId) throws Exception {
		
		// The admin check runs before the user lookup, so a user who is already an admin gets 1002
		// even if the HRM lookup would have failed.
		int count = sysTenantAdminDao.getTenantAdminCount(userId, tenantId);
		if (count > 0) {
			return 1002;// 当前员工已是管理员
		}
		
		HrmUserEntity hrmUserEntity = hrmUserDao.getHrmUserByUserOpenIdAndTenantId(userId, tenantId);
		if (null == hrmUserEntity) {
			return 1003;// 用户不存在
		}

		SysTenantAdminEntity sysTenantAdminEntity = new SysTenantAdminEntity();
		// The admin row stores the base user id, while the count check above is queried by the
		// open id.
		sysTenantAdminEntity.setBaseUserId(hrmUserEntity.getBaseUserId());
		sysTenantAdminEntity.setTenantId(tenantId);// 租户号id
		sysTenantAdminEntity.setStatus(1);// 删除状态(1-有效的 ;2 -已删除)
		sysTenantAdminEntity.setAdminType(2);
		sysTenantAdminDao.setTenantAdmin(sysTenantAdminEntity);// 添加管理员
		return 0;// 添加成功成为管理员
	}

	@Override
	@Transactional
	public int addSuperAdmins(List<String> listUserId, String tenantId) throws Exception {
		
		List<SysTenantAdminEntity> listSysTenantAdminEntity = new ArrayList<SysTenantAdminEntity>();
		
		// A null or empty list returns 1011 before any DAO call.
		if(null == listUserId || listUserId.size() == 0) {
			return 1011;// 用户id列表为空
		}
		
		for (int i = 0; i < listUserId.size(); i++) {
			String userId = listUserId.get(i);
			// Ids that are already admins, or that have no HRM user, are skipped rather than
			// failing the call. The method still returns 0 after inserting whatever rows were
			// collected.
			int count = sysTenantAdminDao.getTenantAdminCount(userId, tenantId);
			if (count > 0) {
				continue;
			}
			HrmUserEntity hrmUserEntity = hrmUserDao.getHrmUserByUserOpenIdAndTenantId(userId, tenantId);
			if (null == hrmUserEntity) {
				continue;
			}
			SysTenantAdminEntity sysTenantAdminEntity = new SysTenantAdminEntity();
			sysTenantAdminEntity.setBaseUserId(hrmUserEntity.getBaseUserId());
			sysTenantAdminEntity.setTenantId(tenantId);// 租户号id
			sysTenantAdminEntity.setStatus(1);// 删除状态(1-有效的 ;2 -已删除)
			sysTenantAdminEntity.setAdminType(2);// 拥有者
			listSysTenantAdminEntity.add(sysTenantAdminEntity);
		}
		
		// All collected rows are written in one batch call.
		sysTenantAdminDao.setTenantAdmins(listSysTenantAdminEntity);// 添加管理员
		return 0;// 添加成功成为管理员
	}

	@Override
	@Transactional
	public int setSuperAdmins(List<String> listUserId, String tenantId) throws Exception {
		
		// Replaces the tenant's whole super admin set with the given users. For example, if admins
		// are A and B and the input is [B, C], then A and B are marked deleted and new valid rows
		// are inserted for B and C.
		List<SysTenantAdminEntity> listSysTenantAdminEntity = new ArrayList<SysTenantAdminEntity>();
		
		// An empty or null list is allowed and simply marks every existing admin row as deleted.
		if(null == listUserId || listUserId.size() == 0) {
			// 表示当前租户管理员允许为0
			sysTenantAdminDao.updateAllTenantAdminStatus(tenantId, 2);// 先删除所有super_admin的状态 
			return 0;// 添加成功成为管理员
		}
		
		// Every user is validated before any write. One unknown id returns 1003 with the current
		// admins left untouched.
		for (int i = 0; i < listUserId.size(); i++) {
			String userId = listUserId.get(i);
			HrmUserEntity hrmUserEntity = hrmUserDao.getHrmUserByUserOpenIdAndTenantId(userId, tenantId);
			if (null == hrmUserEntity) {
				return 1003;// 用户不存在
			}
			SysTenantAdminEntity sysTenantAdminEntity = new SysTenantAdminEntity();
			sysTenantAdminEntity.setBaseUserId(hrmUserEntity.getBaseUserId());
			sysTenantAdminEntity.setTenantId(tenantId);// 租户号id
			sysTenantAdminEntity.setStatus(1);// 删除状态(1-有效的 ;2 -已删除)
			sysTenantAdminEntity.setAdminType(2);// 拥有者
			listSysTenantAdminEntity.add(sysTenantAdminEntity);
		}
		
		// The old rows must be marked deleted before the insert; in the other order, the freshly
		// inserted rows would also be marked deleted. Both writes run in one transaction.
		sysTenantAdminDao.updateAllTenantAdminStatus(tenantId, 2);// 先删除所有super_admin的状态 
		
		sysTenantAdminDao.setTenantAdmins(listSysTenantAdminEntity);// 添加管理员
		return 0;// 添加成功成为管理员
	}
	
	@Override
	public int deleteSuperAdmin(String userId, String tenantId) throws Exception {
		
		HrmUserEntity hrmUserEntity = hrmUserDao.getHrmUserByUserOpenIdAndTenantId(userId, tenantId);
		if (null == hrmUserEntity) {
			return 1003;// 用户不存在
		}

		// The status update is keyed by the open user id; the HRM lookup above only gates it.
		sysTenantAdminDao.updateTenantAdminStatus(userId, tenantId, 2);
		return 0;// 成功删除
	}

	@Override
	@Transactional
	public int deleteSuperAdmins(List<String> listUserId, String tenantId) throws Exception {
		
		// Validates every id first, so one unknown user returns 1003 before the batch update runs.
		for (int i = 0; i < listUserId.size(); i++) {
			String userId = listUserId.get(i);
			HrmUserEntity hrmUserEntity = hrmUserDao.getHrmUserByUserOpenIdAndTenantId(userId, tenantId);
			if (null == hrmUserEntity) {
				return 1003;// 用户不存在
			}
		}

		// 批量将管理员状态改为已删除
		sysTenantAdminDao.batchUpdateTenantAdminStatus(listUserId, tenantId, 2);
		return 0;// 成功删除
	}
	
	/**
	 * Shared by the four add*Admin wrappers, which differ only in adminType. Checks run in this
	 * order: user exists (1003), not already an admin (1002), role name present (1005), role name
	 * unused (1006). Only after all of them pass does it write an admin row, a new role, a
	 * role-user link and the role's rights.
	 */
	private int setRoleAdmin(String tenantId, SettingSetAdminVo settingSetAdminVo, int adminType) throws Exception {
		
		String userId = settingSetAdminVo.getUserid();

		HrmUserEntity hrmUserEntity = hrmUserDao.getHrmUserByUserOpenIdAndTenantId(userId, tenantId);
		if (null == hrmUserEntity) {
			return 1003;// 用户不存在
		}
		
		// 查看当前用户是否已是管理员
		int count = sysTenantAdminDao.getTenantAdminCount(userId, tenantId);
		if (count > 0) {
			return 1002;// 当前员工已是管理员
		}
		
		// 查看角色名是否填写， 重复
		String roleName = settingSetAdminVo.getRolename();
		String englishName = settingSetAdminVo.getEnglish_name();
		// A null or empty role name returns 1005. Uniqueness is checked against role type 1 in
		// this tenant, using both the role name and the English name.
		if(null != roleName && !roleName.equals("")) {
			int roleCount = settingRoleDao.getRoleCountInRoleType(roleName, englishName, 1, tenantId);//查看角色名是否重复
			if (roleCount > 0) {
				return 1006;// 角色名已经占用
			}
		}else {
			return 1005;// 角色名没填
		}
		
		String baseUserId = hrmUserEntity.getBaseUserId();
		
		// 创建管理员
		SysTenantAdminEntity sysTenantAdminEntity = new SysTenantAdminEntity();
		sysTenantAdminEntity.setBaseUserId(baseUserId);
		sysTenantAdminEntity.setTenantId(tenantId);// 租户号id
		sysTenantAdminEntity.setStatus(1);// 删除状态(1-有效的 ;2 -已删除)
		sysTenantAdminEntity.setAdminType(adminType);// 管理员,下级管理员
		sysTenantAdminDao.setTenantAdmin(sysTenantAdminEntity);// 添加子管理员
		
		// 创建角色
		SettingRoleEntity settingRoleEntity = new SettingRoleEntity();
		// The open role id comes from the DAO for this tenant, not from the request.
		settingRoleEntity.setOpenRoleId(settingRoleDao.getOpenRoleId(tenantId));
		settingRoleEntity.setRoleName(roleName);
		settingRoleEntity.setEnglishName(englishName);
		settingRoleEntity.setDescription(settingSetAdminVo.getDescription());
		settingRoleEntity.setRoleType(1);// 自定义角色
		settingRoleEntity.setStatus(1);//有效
		settingRoleEntity.setTenantId(tenantId);
		settingRoleDao.addRole(settingRoleEntity);

		// 角色和用户关联
		String roleId = settingRoleEntity.getId();
		SettingRoleUserEntity settingRoleUserEntity = new SettingRoleUserEntity();
		settingRoleUserEntity.setSettingRoleId(roleId);
		settingRoleUserEntity.setBaseUserId(baseUserId);
		settingRoleUserEntity.setStatus(1);
		settingRoleUserEntity.setTenantId(tenantId);
		settingRoleUserDao.addRoleUser(settingRoleUserEntity);

		// 创建角色对应的权限
		List<SettingRoleRightEntity> listRoleRightEntity = new ArrayList<SettingRoleRightEntity>();
		List<SettingRoleRightVo> listSettingRoleRightVo = settingSetAdminVo.getRolerightlist();
		// Each right entry in the request becomes one valid right row on the new role, and all of
		// them are written by one batch call.
		for (int i = 0; i < listSettingRoleRightVo.size(); i++) {
			SettingRoleRightVo settingRoleRightVo = listSettingRoleRightVo.get(i);
            SettingRoleRightEntity settingRoleRightEntity = new SettingRoleRightEntity();
            settingRoleRightEntity.setSettingRoleId(roleId);
            settingRoleRightEntity.setRightDataType(settingRoleRightVo.getRightdatatype());
            settingRoleRightEntity.setRightDataId(settingRoleRightVo.getRightdataId());
            settingRoleRightEntity.setRightLevel(settingRoleRightVo.getRightlevel());
            settingRoleRightEntity.setStatus(1);
            settingRoleRightEntity.setTenantId(tenantId);
            listRoleRightEntity.add(settingRoleRightEntity);
		}
		settingRoleRightDao.addRoleRights(listRoleRightEntity);

		return 0;
	}
	
	@Override
	@Transactional
	public int addChildAdmin(String tenantId, SettingSetAdminVo settingSetAdminVo) throws Exception {
		// This wrapper and the three below run setRoleAdmin inside their own transaction. Because
		// setRoleAdmin is a private call on the same bean, its four writes happen within that
		// transaction.
		return setRoleAdmin(tenantId, settingSetAdminVo, 3);// 3 表示下级管理员
	}

	@Override
	@Transactional
	public int addOuterAdmin(String tenantId, SettingSetAdminVo settingSetAdminVo) throws Exception {
		return setRoleAdmin(tenantId, settingSetAdminVo, 4);// 4 表示外部管理员
	}

	@Override
	@Transactional
	public int addAgentAdmin(String tenantId, SettingSetAdminVo settingSetAdminVo) throws Exception {
		return setRoleAdmin(tenantId, settingSetAdminVo, 5);// 5 表示代理
	}
	
	@Override
	@Transactional
	public int addInterfaceAdmin(String tenantId, SettingSetAdminVo settingSetAdminVo) throws Exception {
		return setRoleAdmin(tenantId, settingSetAdminVo, 6);// 6 表示接口管理员
	}
	
	/**
	 * Shared by the four delete*Admin wrappers. It finds every role linked to the user's base id
	 * in this tenant, then updates the rights of those roles, the admin row and the role-user
	 * links.
	 */
	private int deleteRoleAdmin(String userId, String tenantId, int adminType) throws Exception {

		HrmUserEntity hrmUserEntity = hrmUserDao.getHrmUserByUserOpenIdAndTenantId(userId, tenantId);
		if (null == hrmUserEntity) {
			return 1003;// 用户不存在
		}
		String baseUserId = hrmUserEntity.getBaseUserId();
		
		List<SettingRoleUserEntity> listRoleUser = settingRoleUserDao.getRoleUserByUserIdAndTenantId(baseUserId, tenantId);

		// 拼接成以逗号分隔的角色id
		String roleIds = "";
		int size = listRoleUser.size();
		for (int i = 0; i < size; i++) {
			String roleId = listRoleUser.get(i).getSettingRoleId();
			if (i == size - 1)
				roleIds += roleId;
			else
				roleIds += (roleId + ",");
		}

		// A user with no linked roles returns 1004 before any of the three updates runs.
		if (roleIds.equals("")) {
			return 1004;// 用户没有关联的角色
		}
		
		settingRoleRightDao.updateRoleRightStatusByRoleIdsAndTenantId(tenantId, roleIds);
		sysTenantAdminDao.updateTenantAdminStatus(userId, tenantId, adminType);
		settingRoleUserDao.updateRoleUserStatusByUserIdAndTenantId(baseUserId, tenantId);
		
		return 0;// 成功删除
	}
	
	@Override
	@Transactional
	public int deleteChildAdmin(String userId, String tenantId) throws Exception {

		return deleteRoleAdmin(userId, tenantId, 3);// 3表示子管理员
	}

	@Override
	@Transactional
	public int deleteOuterAdmin(String userId, String tenantId) throws Exception {

		return deleteRoleAdmin(userId, tenantId, 4);// 4 表示外部管理员
	}

	@Override
	@Transactional
	public int deleteAgentAdmin(String userId, String tenantId) throws Exception {
		
		return deleteRoleAdmin(userId, tenantId, 5);// 5 表示代理管理员
	}

	@Override
	@Transactional
	public int deleteInterfaceAdmin(String userId, String tenantId) throws Exception {
		
		return deleteRoleAdmin(userId, tenantId, 6);// 6 表示接口管理员
	}

	@Override
	@Transactional
	public R transferCreater(String transferBaseUserId, String tenantId) throws Exception {
		
		// Exactly one creator row is expected. None returns 1012 and more than one returns 1013.
		List<SysTenantAdminEntity> listTenantAdmin = sysTenantAdminDao.getTenantCreater(tenantId);// 获取创建者
		if(null == listTenantAdmin || listTenantAdmin.size() == 0)
			return ErrcodeUtil.getR(1012);// 不存在创建者
		
		if(listTenantAdmin.size() > 1)
			return ErrcodeUtil.getR(1013);// 创建者信息异常
		
		SysTenantAdminEntity sysTenantAdminEntity = listTenantAdmin.get(0);
		
		Date current = new Date();
		
		// The old creator's base id is captured before the entity is changed below, because the
		// status update needs the old id.
		String baseUserId = sysTenantAdminEntity.getBaseUserId();
		// The fetched creator entity is reused as the template for a new row. Clearing the id
		// makes setTenantAdmin insert a new row rather than reuse the old one, and the audit
		// fields record the old creator as the one who made the change.
		sysTenantAdminEntity.setId(null);
		sysTenantAdminEntity.setCreateUserId(baseUserId);// 创建者id
		sysTenantAdminEntity.setCreateTime(current);// 创建时间
		sysTenantAdminEntity.setUpdateUserId(baseUserId);// 编辑者id
		sysTenantAdminEntity.setUpdateTime(current);// 编辑时间
		sysTenantAdminEntity.setBaseUserId(transferBaseUserId);// 设置转移后的用户id
		
		// The old creator's row is updated first, then the new row carrying transferBaseUserId is
		// inserted. Both calls run in one transaction.
		sysTenantAdminDao.updateTenantCreaterStatus(baseUserId, 1, tenantId);// 更新租户创建者的状态
		sysTenantAdminDao.setTenantAdmin(sysTenantAdminEntity);
		
		return R.ok();
	}

	@Override
	@Transactional
	public R createIntegrateOustSysManageUser(IntegrateOutsysInfoEntity info) throws Exception {
		// A null info returns 71010. A tenant with no corp id in the tenant cache returns 3003,
		// and nothing is written in either case.
		if (info == null) {
			return ErrcodeUtil.getR(71010);
		}
		String corpid = TenantCacheUtil.tenantId2CorpId(info.getTenantId(),true);
		if(StringUtils.isBlank(corpid)) {
			return ErrcodeUtil.getR(3003);
		}
		// The outside system's access token becomes the account password. When the token is blank,
		// a secret from IdUtils is used instead.
		String secret = StringUtils.isBlank(info.getSysAccesstoken())?IdUtils.getSecret():info.getSysAccesstoken();
		SysBaseUserEntity user = new SysBaseUserEntity();
		user.setUserName(info.getSysName());
		user.setLoginId(corpid);// 登录名用corpid
		user.setUserType(5);
		user.setPassword(secret);
		user.setStatus(1);
		// The admin row below takes user.getId() after save, so it depends on save filling in the
		// new user's id.
		sysBaseUserService.save(user, null, null);
		//将对应的第三方的系统管理员暂存
		SysTenantAdminEntity admin = new SysTenantAdminEntity();
		admin.setAdminType(7);
		// agentBaseId links the admin row to the integration record;
		// updateIntegrateOustSysManageUser looks the row up again by this id and the tenant.
		admin.setAgentBaseId(info.getId());
		admin.setBaseUserId(user.getId());
		admin.setStatus(1);
		admin.setTenantId(info.getTenantId());
		sysTenantAdminDao.save(admin);
		return R.ok().put("user", user);
	}

	@Override
	@Transactional
	public R updateIntegrateOustSysManageUser(IntegrateOutsysInfoEntity info) throws Exception {
		// With no info, or with both the token and the name blank, there is nothing to change, so
		// the method returns ok without touching the DAO.
		if (info == null || (StringUtils.isBlank(info.getSysAccesstoken()) && StringUtils.isBlank(info.getSysName()))) {
			return R.ok();
		}
		SysTenantAdminEntity admin = sysTenantAdminDao.getTenantAdminByBindId(info.getId(),info.getTenantId());
		// A missing admin binding or a missing base user falls back to creating a fresh account.
		// For that path, the create method's corp id check and secret generation apply.
		if (admin == null) {
			return createIntegrateOustSysManageUser(info);
		}
		SysBaseUserEntity user = sysBaseUserService.queryById(admin.getBaseUserId());
		if (user == null) {
			return createIntegrateOustSysManageUser(info);
		}
		// Only non-blank fields overwrite the stored values. For example, a blank name with a
		// token "x" changes only the password.
		if (StringUtils.isNotBlank(info.getSysAccesstoken())) {
			user.setPassword(info.getSysAccesstoken());
		}
		if (StringUtils.isNotBlank(info.getSysName())) {
			user.setUserName(info.getSysName());
		}
		sysBaseUserService.update(user, null, null,false);
		return R.ok();
	}
}
