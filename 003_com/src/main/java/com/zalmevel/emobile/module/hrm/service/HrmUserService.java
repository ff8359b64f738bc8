package com.zalmevel.emobile.module.hrm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.module.hrm.entity.HrmDeptUserEntity;
import com.zalmevel.emobile.module.hrm.entity.HrmUserAttrEntity;
import com.zalmevel.emobile.module.hrm.entity.HrmUserEntity;
import com.zalmevel.emobile.module.hrm.vo.DefaultTenantHrmUserVo;
import com.zalmevel.emobile.module.hrm.vo.DelAttrsVo;
import com.zalmevel.emobile.module.hrm.vo.HrmConvertBaseUserIdVo;
import com.zalmevel.emobile.module.hrm.vo.HrmConvertUseridVo;
import com.zalmevel.emobile.module.hrm.vo.HrmUserAdjustVo;
import com.zalmevel.emobile.module.hrm.vo.HrmUserSetStatusVo;
import com.zalmevel.emobile.module.hrm.vo.HrmUserVo;
import com.zalmevel.emobile.module.hrm.vo.SetAttrsVo;
import com.zalmevel.emobile.module.hrm.vo.UpdateAttrsVo;
import com.zalmevel.emobile.module.hrm.vo.UserSortVo;
import com.zalmevel.emobile.module.sys.entity.SysBaseUserEntity;

import java.util.List;
import java.util.Map;

/**
 * Contract for HRM user operations on top of BaseService<HrmUserEntity>. Most methods both return
 * R and declare Exception, so callers must check the result code and also handle thrown failures.
 * Mutating methods take the operator and a track or header string along with the data.
 */
public interface HrmUserService extends BaseService<HrmUserEntity> {

	/**
	 * There is the method to create object
	 * 
	 * @param hrmUserVo
	 * @param operator
	 * @param track
	 * @return R
	 * @throws Exception
	 */
	R create(HrmUserVo hrmUserVo, SysBaseUserEntity operator, String track) throws Exception;

	/**
	 * Get the HrmUser by the user Id.
	 * 
	 * @param id
	 * @param operator
	 * @return R
	 * @throws Exception
	 */
	R get(String id, SysBaseUserEntity operator) throws Exception;

    /**
     * 功能描述：获取与baseUserId和tenantId匹配的所有hrm人员记录
     *
     * @param baseUserIdList
     * @param param
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    List<HrmUserEntity> getHrmUserByUserOpenIdListAndTenantId(
        List<String> baseUserIdList, String param)
        throws Exception;

	/**
	 * There is the method to update object
	 * 
	 * @param hrmUserVo
	 * @param operator
	 * @param track
	 * @return R
	 * @throws Exception
	 */
	R updateHrmUser(HrmUserVo hrmUserVo, SysBaseUserEntity operator, String track) throws Exception;

	/**
	 * There is the method to delete object
	 * 
	 * @param id
	 * @param operator
	 * @param track
	 * @return R
	 * @throws Exception
	 */
	R deleteHrmUser(String id, SysBaseUserEntity operator, String track) throws Exception;

	/**
	 * Delete the object
	 * 
	 * @param hrmUserEntity
	 * @param operator
	 * @param track
	 * @throws Exception
	 */
    void deleteHrmUser2DbService(HrmUserEntity hrmUserEntity, SysBaseUserEntity operator, String track)
			throws Exception;

	/**
	 * delete HrmUser batch
	 * 
	 * @param ids
	 * @param operator
	 * @param track
	 * @throws Exception
	 */
    void deleteBatchHrmUser2DbService(List<String> ids, SysBaseUserEntity operator, String track)
        throws Exception;

	/**
	 * There is the method to delete object
	 * 
	 * @param id
	 * @param operator
	 * @param track
	 * @return R
	 * @throws Exception
	 */
    R batchdeleteHrmUser(String[] id, SysBaseUserEntity operator, String track, String sourceType)
			throws Exception;
	
	/**
     * 功能描述：删除指定租户下的指定人员数据
     *
     * @param id
     * @param operator
     * @param track
     * @param sourceType
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    R delUsersDataForDelMsg(String[] id, SysBaseUserEntity operator, String track, String sourceType)
            throws Exception;
	
	  /**
     * 功能描述：删除指定租户下的指定人员数据(群组和自定义群组删除用)
     *
     * @param id
     * @param operator
     * @param track
     * @param sourceType
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    R delUsersDataForDelGroup(String[] id, SysBaseUserEntity operator, String track, String sourceType)
            throws Exception;

	/**
	 * There is the method to select simple list
	 * 
	 * @param pageNo
	 * @param pageSize
     * @param keyword
	 * @param deptId
	 * @param status
	 * @param type
	 *            type 0全部,1已分配私钥,2未分配私钥
	 *            type 4 级别为0 和 级别重复用户
	 * @param sort
	 *            排序 1升序, 2倒序
	 * @param track
	 * @return R
	 * @throws Exception
	 */
    R simplelist(Integer pageNo, Integer pageSize, String keyword, Integer deptId, Integer status,
        Integer type, String sort, String track) throws Exception;

	/**
	 * There is the method to select list
	 * 
	 * @param pageNo
	 * @param pageSize
     * @param keyword
	 * @param deptId
	 * @param status
	 * @param filterType
	 *            1已激活，2未激活，3 —— 冻结   4--是禁用
	 * @param sortType
	 *            0 默认  1 更新时间 2 编号
	 * @param level
	 * @param sort
	 *            排序 1升序, 2倒序
	 * @param track
	 * @return R
	 * @throws Exception
	 */
    R list(Integer pageNo, Integer pageSize, String keyword, String deptId, Integer status,
        Integer filterType, Integer sortType, Integer level, String sort, String track)
        throws Exception;

	/**
	 * 功能描述：将Excel数据转成人员数据
	 * 
	 * @param excelData
	 * @param tenantId
	 * @param lang
	 * @param track
	 * @return
	 * @throws Exception
	 *             @see
	 */
    R excelconverHrmUser(List<List<List<Object>>> excelData, String tenantId, String lang,
            String track) throws Exception;

	/**
	 * 功能描述：导入excel文件
	 * 
	 * @param hrmuserlist
	 * @param tenantId
	 * @param operator
	 * @param lang
	 * @param track
	 * @return
	 * @throws Exception
	 *             @see
	 */
    R importExcel(List<List<List<Object>>> hrmuserlist, String tenantId,
            SysBaseUserEntity operator, String lang, String track) throws Exception;

	/**
	 * 功能描述：根据baseUser获取所有Hrm人员信息和租户信息
	 * 
	 * @param baseUserId
	 * @param operator
	 * @return
	 * @throws Exception
	 * @see
	 */
    List<Map<String, Object>> getUserHrmAndTenantInfoByBaseIdForClient(String baseUserId,
        SysBaseUserEntity operator) throws Exception;
	
		/**
	 * 功能描述：在对应的租户下激活所有未激活的人员
	 * 
	 * @param tenantId
	 * @throws Exception
	 * @return void
	 * @see
	 */
    void activeHrmUserInTenant(String tenantId) throws Exception;

	/**
	 * 功能描述：获取指定租户Id下面的指定userId的对应的HrmUserEntity
	 * 
	 * @param userIds
	 * @param tenantId
	 * @see
	 */
    List<HrmUserEntity> getBatchHrmUserListByUserIds(String[] userIds,
            String tenantId) throws Exception;

	/**
	 * 功能描述：添加部门人员关系
	 * 
	 * @param hrmDeptUser
	 * @throws Exception
	 * @see
	 */
    void saveDeptUser(HrmDeptUserEntity hrmDeptUser) throws Exception;

    /**
     * 功能描述：根据id批量获取用户
     *
     * @param ids
     * @param tenantId
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    List<Map<String, Object>> getUserIdAndNameListByIds(List<String> ids, String tenantId) throws Exception;

	/**
	 * 功能描述：根据code获取基本人员信息
	 * 
	 * @param code
	 * @param tenantId
	 * @return
	 * @throws Exception
	 * @see
	 */
    R getuserinfoByCode(String code, String tenantId) throws Exception;

	/**
	 * 功能描述：根据code获取人员信息
	 * 
	 * @param code
	 * @param tenantId
	 * @return
	 * @throws Exception
	 * @see
	 */
    R gettokeninfoByCode(String code, String tenantId) throws Exception;
    
    /**
     * 功能描述：根据租户Id获取所有DataId集合
     *
     * @param tenantId
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    List<String> getHrmDataIdListByTenantId(String tenantId) throws Exception;
    
    /**
     * 功能描述：根据部门DataId集合获取人员DataId集合
     *
     * @param deptDataIdList
     * @param maxLevel
     * @param tenantId
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    List<String> getHrmDataIdListByDeptDataIdList(List<String> deptDataIdList, Integer maxLevel, String tenantId) throws Exception;

    /**
     * 功能描述：对人员进行排序
     *
     * @param userSortVo
     * @param tenantId
     * @param lang
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    R sort(UserSortVo userSortVo, String tenantId, String lang) throws Exception;

    /**
     * Scoped by tenantId and takes lang, like sort and setattr. The changes come in
     * HrmUserAdjustVo.
     */
    R adjust(HrmUserAdjustVo hrmUserAdjustVo, String tenantId, String lang)
            throws Exception;

	/**
	 * 功能描述：设置人员属性
	 * 
	 * @param setAttrVo
	 * @param tenantId
	 * @param lang
	 * @return 
	 * @see
	 */
    R setattr(SetAttrsVo setAttrVo, String tenantId, String lang) throws Exception;

    /**
     * 功能描述：删除指定userId所有HrmUser
     *
     * @param userId
     * @param tenantId
     * @throws Exception 
     *      
     * @see
     */
    void deleteAllUserByTenantId(String userId, String tenantId) throws Exception;

	/**
	 * 功能描述：根据tenantId获取其下扩展属性
	 * 
	 * @param tenantId
	 * @return 
	 * @see
	 */
    List<HrmUserAttrEntity> getAttrsByTenantId(String tenantId) throws Exception;

    /**
     * 功能描述：通过基础人员Id修改HRM人员信息
     *
     * @param baseUserId
     * @param mobilesplits
     * @param tenantId 
     * @throws Exception 
     *      
     * @see
     */
    void modifyMobileByBaseUserId(String baseUserId, String mobilesplits, String tenantId) throws Exception;

	/**
	 * 功能描述：获取人员属性
	 * 
	 * @param attrId
	 * @return R
	 * @see
	 */
    R getattr(String attrId) throws Exception;

    /**
     * 功能描述：设置用户状态
     *
     * @param hrmUserSetStatusVo
     * @param operator
     * @param header
     * @return 
     *      
     * @see
     */
    R setStatus(HrmUserSetStatusVo hrmUserSetStatusVo, SysBaseUserEntity operator, String header)
            throws Exception;
    
    /**
     * 设置用户的状态
     * @param userId
     * @param status
     * @param operator
     * @param header
     * @throws Exception
     */
    void setStatus2DbService(String userId, int status, SysBaseUserEntity operator, String header)
            throws Exception;

	/**
	 * One status value is passed for the whole id list. Unlike setStatus it returns nothing, so
	 * failures surface only as exceptions.
	 */
	void setBatchStatus2DbService(List<String> id,
			int status, SysBaseUserEntity operator, String header)
			throws Exception;

	/**
	 * 功能描述：删除人员属性
	 * 
	 * @param delAttrsVo
	 * @param header
	 * @param lang
	 * @return R
	 * @see
	 */
    R delattr(DelAttrsVo delAttrsVo, String header, String lang) throws Exception;

    /**
     * Counterpart of setattr and delattr, with the same header and lang parameters as delattr.
     */
    R updateattr(UpdateAttrsVo updateAttrsVo, String header, String lang) throws Exception;

    /**
     * Paging here uses start and limit offsets, not the pageNo and pageSize used by list and
     * simplelist.
     */
    R listForClient(String keyword, Integer start, Integer limit, SysBaseUserEntity operator,
        String sort, String header) throws Exception;
    
    /**
     * 功能描述：客户端搜索人员信息
     *
     * @param operator
     * @param keyword
     * @param start
     * @param limit
     * @param header
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    R searchForClient(SysBaseUserEntity operator, String keyword, Integer start, Integer limit,
        String header) throws Exception;

    /**
     * 功能描述：根据租户和用户获取用户所有下级
     *
     * @param userId
     * @param header
     * @param lang
     * @return 
     *      
     * @see
     */
    R subordinate(String userId, String header, String lang) throws Exception;

    /**
     * 功能描述：根据客户端的租户和用户获取用户所有下级
     *
     * @param keyword
     * @param level
     * @param operator
     * @param header
     * @return 
     *      
     * @see
     */
    R subordinateForClient(String keyword, Integer level, SysBaseUserEntity operator, String header)
            throws Exception;

	R createForDefaultTenant(
			DefaultTenantHrmUserVo defaultTenantHrmUserVo,
			SysBaseUserEntity operator, String header) throws Exception;

	/**
	 * Takes status and baseuserid explicitly, which createForDefaultTenant does not receive as
	 * parameters.
	 */
	R createDefaultTenantHrmUser2DbService(
			DefaultTenantHrmUserVo defaultTenantHrmUserVo,
			SysBaseUserEntity operator, String header, Integer status, String baseuserid)
			throws Exception;

	R updateForDefaultTenant(
			DefaultTenantHrmUserVo defaultTenantHrmUserVo,
			SysBaseUserEntity operator, String header) throws Exception;

	/**
	 * Same parameters as updateForDefaultTenant.
	 */
	R updateDefaultTenantHrmUser2DbService(
			DefaultTenantHrmUserVo defaultTenantHrmUserVo,
			SysBaseUserEntity operator, String header) throws Exception;

	/**
	 * Both arguments are Strings. The second is named operator but is not the SysBaseUserEntity
	 * used by the other methods.
	 */
	List<HrmUserEntity> getHrmUserListForClientByBaseUserAndTenantId(
			String userId, String operator) throws Exception;

	/**
	 * Returns nothing, so failures come only as exceptions.
	 */
	void deleteDefaultTenantHrmUser2DbService(String id,
			SysBaseUserEntity operator, String header) throws Exception;

    /**
     * baseUserId和userId转化
     * 
     * @param hrmConvertUseridVo
     * @param header
     * @return
     * @throws Exception
     * @see
     */
    R baseUserId2UserIdForClient(HrmConvertUseridVo hrmConvertUseridVo, String header)
        throws Exception;
    
    /**
     * 功能描述：baseUserId和userId转化
     * 
     * @param hrmConvertBaseUserIdVo
     * @param header
     * @return
     * @throws Exception
     *      
     * @see
     */
    R userId2BaseUserIdForClient(HrmConvertBaseUserIdVo hrmConvertBaseUserIdVo, String header)
            throws Exception;

	/**
	 * 获取人员属性值
	 * @param key
	 * @param userId
	 * @param tenantId
	 * @return
	 * @throws Exception
	 * @see
	 */
    String getHrmUserExtattrValueByAttrId(String key, String userId, String tenantId)
        throws Exception;

	/**
	 * 根据KEY和VALUE获取人员userId
	 * 
	 * @param key
	 * @param value
	 * @param tenantId
	 * @return
	 * @see
	 */
    List<String> getHrmUserListByAttrKeyAndAttrValue(String key, String value, String tenantId)
            throws Exception;
	
	/**
	 * 功能描述：根据姓名和userid模糊查询
	 * 
	 * @param keyword
	 * @param tenantId
	 * @param userId
	 * @return
	 * @throws Exception
	 * @see
	 */
    List<String> queryHrmUserByNameAndUserid(String keyword, String tenantId, String userId)
        throws Exception;

    /**
     * 获取主帐号的相关信息
     * 
     * @param authcode
     * @return
     * @see
     */
    HrmUserEntity getMainHrmUserBySubHrmUserId(String authcode) throws Exception;

	void fetchChildAllSubordinate(List<String> subMemberIds, String track, int size, String dec)
			throws Exception;

	/**
	 * Keyed by the outSysUserId, tenantId and outSysId together. It returns a list, so the
	 * signature allows more than one match.
	 */
	List<HrmUserEntity> getHrmUserListByOutSysUserPrimaryKey(
			String outSysUserId, String tenantId, String outSysId)
			throws Exception;
	
	/**
	 * 对接E10，清除HRM相关信息
	 * @param delmode
	 */
	R cleanHrm(int delmode) throws Exception;
	
	/**
	 * Takes the OA user as a raw JsonNode rather than a vo, scoped by tenantId and the acting
	 * user.
	 */
	R pushOAUser2Em(JsonNode oaUser,SysBaseUserEntity currentUser,String tenantId)throws Exception;
	
	/**
	 * Returns a List<R> rather than one R, so results can be reported per entry instead of once
	 * for the batch.
	 */
	List<R> deleteOAUser2Em(List<String> oaEmIdList,SysBaseUserEntity currentUser,String tenantId)throws Exception;

	/**
	 * Takes no tenant or operator argument.
	 */
	R deleteInvalidHrmData() throws Exception;
	
	/**
	 * The only method here that neither declares Exception nor returns a result, so failures can
	 * escape only as unchecked exceptions.
	 */
	public void offLine(List<String> memberIds);
	
	/**
	 * Takes several field types but a single value, with no tenant argument and no checked
	 * exception.
	 */
	List<String> queryBaseUserIdListByFieldTypeAndFieldValue(List<String> fieldTypes,String fieldValue);

	/**
	 * 获取E8离职员工列表
	 * @return
	 * @throws Exception
	 */
	R getE8Leave() throws Exception;

}
