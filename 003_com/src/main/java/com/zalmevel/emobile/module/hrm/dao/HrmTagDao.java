package com.zalmevel.emobile.module.hrm.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.hrm.entity.HrmTagEntity;
import com.zalmevel.emobile.module.hrm.entity.HrmTagUserEntity;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Description:标签表
 * 
 */
@Mapper
public interface HrmTagDao extends BaseDao<HrmTagEntity> {

    /**
     * 功能描述：根据openTagId和tenantId获取HrmTagEntity
     * @param openTagId
     * @param tenantId
     * @return HrmTagEntity
     * @throws Exception 
     * @see
     */
    HrmTagEntity getHrmTagByTagOpenId(@Param("openTagId") Integer openTagId, @Param("tenantId") String tenantId) throws Exception;

    /**
    *  功能描述：获取标签总数并检查标签名称是否可用
    *
    * @param tagname
    * @param tagId
    * @param tenantId
    * @return 
    *      
    * @throws Exception 
    * @see
    */
    Map<String, Long> getTagTotalCountAndCheckNameOnly(@Param("tagname") String tagname, 
        @Param("tagId") Integer tagId,  @Param("tenantId") String tenantId) throws Exception;

    /**
     * 功能描述：是否存在相同名称的标签
     * @param tagname
     * @param tenantId
     * @see
     */
    int checkNameOnly(@Param("tagname") String tagname, @Param("tenantId") String tenantId) throws Exception;

    /**
     * 功能描述：根据tenantId获取租户里面标签总数
     * @param tenantId
     * @return
     * @throws Exception 
     * @see
     */
    int getHrmTagTotalCountByTenantId(String tenantId) throws Exception;
    
    /**
     * 功能描述：根据企业id，查询企业下最大的openTagId
     * @param tenantId
     * @return int
     * @throws Exception
     * @see
     */
    int getMaxOpenTagIdByTenant(String tenantId) throws Exception;

    /**
     * 功能描述：批量插入标签人员列表
     * @param list
     * @throws Exception
     * @see
     */
    void batchInsertHrmTagUser(@Param("list")List<HrmTagUserEntity> list) throws Exception;
    
    /**
     * 批量更新标签成员所有状态
     * @param hrmDataIdArry
     * @param hrmDataType
     * @param tenantId
     * @param status
     * @param tagid
     * @throws Exception 
     */
    void batchUpdateTagMembersStatus(@Param("hrmDataIdArry") List<String> hrmDataIdArry, @Param("hrmDataType") int hrmDataType,
        @Param("tenantId") String tenantId, @Param("status") int status, @Param("tagid") String tagid) throws Exception;
    
    /**
     * 功能描述：指定tenantId下获取全量标签列表
     * @param tenantId
     * @return List<HrmTagEntity>
     * @see
     */
    List<HrmTagEntity> getHrmTagListByTenantIdForCache(@Param("tenantId") String tenantId) throws Exception;

    /**
     * 功能描述：获取所有标签可见范围成员
     *
     * @param tenantId
     * @return 
     *      
     * @see
     */
    List<HrmTagUserEntity> getAllTagAllMembersByTenanIdForCache(@Param("tenantId") String tenantId) throws Exception;
    
    
    /**
     * 功能描述：根据标签dataId获取标签成员dataId
     *
     * @param tagId
     * @param tenantId
     * @return 
     *      
     * @see
     */
    List<String> getTagUserDataIdListByTagDataId(@Param("tagId") String tagId, @Param("tenantId") String tenantId) throws Exception;

    /**
     * 功能描述：根据标签id列表获取标签Id和名称列表
     *
     * @param list
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    List<Map<String, Object>> getTagIdAndNameListByIds(@Param("list") List<String> list) throws Exception;
    
    /**
     * 功能描述：根据标签id批量获取标签
     *
     * @param taglist
     * @param tenantId
     * @return 
     *      
     * @see
     */
    List<HrmTagEntity> getBatchHrmTagListByTagIds(@Param("taglist") Integer[] taglist, @Param("tenantId") String tenantId) throws Exception;
	
	/**
	 * 功能描述：根据openId列表获取标签id
	 */
	List<Map<String, Object>> getIdsByOpenIds(@Param("openIds") List<Integer> openIds,
			@Param("tenantId") String tenantId) throws Exception;

    /**
     * 功能描述：根据id更改状态
     *
     * @param id
     * @param status 
     *      
     * @see
     */
    void updateStatus(@Param("id") String id, @Param("status") int status) throws Exception;
    
    /**
     * 功能描述：根据人员dataId列表、标签dataId和tenantId获取标签成员dataId
     *
     * @param list
     * @param tagId
     * @param tenantId
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    List<String> getHrmDataIdListByHrmDataIdListAndTenantId(@Param("list") List<String> list,
        @Param("tagId") String tagId, @Param("tenantId") String tenantId) throws Exception;

    /**
     * 功能描述：根据dataId列表和租户id获取标签成员
     *
     * @param list
     * @param tenantId
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    List<HrmTagUserEntity> getTagUserListByTagDataId(@Param("list") List<String> list, @Param("tenantId") String tenantId) throws Exception;

    /**
     * 功能描述：tagOpenId2Id
     *
     * @param openId
     * @param tenantId
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    Map<String, Object> tagOpenId2Id(@Param("openId") Integer openId,
            @Param("tenantId") String tenantId) throws Exception;
    
    /**
     * 功能描述：deleteTagMember
     *
     * @param id 
     * @throws Exception 
     *      
     * @see
     */
    void deleteTagMember(@Param("tagDataId") String id) throws Exception;
    
    /**
     * 功能描述：根据用户及父部门，查询与之相关的标签Id集合(不包括类型3)
     *
     * @param userAndUnfeachDataIds
     * @param tenantId
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    List<String> getTagIdListByHrmUserIdTypeNo3(@Param("userAndUnfeachDataIds") List<String> userAndUnfeachDataIds,
        @Param("tenantId") String tenantId) throws Exception;
    
    /**
     * 功能描述：查询包含指定用户及部门为范围(类型3)的标签Id集合
     *
     * @param allParentDeptIdArry
     * @param tenantId
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    List<String> getTagIdListByHrmUserIdType3(@Param("allParentDeptIdArry") List<String> allParentDeptIdArry,
        @Param("tenantId")String tenantId) throws Exception;
    
    /**
     * 功能描述：根据标签名称获取本租户下标签信息
     *
     * @param propValue
     * @param tenantId
     * @return 
     * @throws Exception 
     *      
     * @see
     */
    HrmTagEntity getHrmTagByTagName(@Param("tagname") String propValue, @Param("tenantId") String tenantId) throws Exception;
    
    /**
     * 功能描述：根据标签dataId获取标签成员
     *
     * @param tagDataId
     * @return 
     *      
     * @see
     */
    List<HrmTagUserEntity> getTagUsersByTagDataId(String tagDataId) throws Exception;

    /**
     * 功能描述：删除标签指定成员类型的人员数据
     *
     * @param id
     * @param memberType 
     *      
     * @see
     */
    void deleteTagUserOfMemberType(@Param("tagDataId") String id, @Param("memberType") int memberType) throws Exception;
    
    /**
     * 功能描述：根据memberID列表删除标签成员
     */
    void deleteTagUserByMenberIdList(@Param("memberidlist") List<String> memberidlist,@Param("tagDataId") String tagDataId) throws Exception;

    /**
     * 功能描述：根据memberID查询标签成员数据
     *
     * @param dataIdList
     * @return 
     *      
     * @see
     */
    List<HrmTagUserEntity> getTagUserByMenberIdList(@Param("memberidlist") List<String> dataIdList);
    
}
