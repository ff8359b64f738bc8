/*
 * MyBatis mapper for audit message records, adding a filtered query driven by a parameter map.
 */
package com.zalmevel.emobile.module.msgaudit.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditMessageEntity;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpMsgAuditMessageDao extends BaseDao<CpMsgAuditMessageEntity> {

    /**
     * 根据条件查询
     *
     * @param map
     * @return
     */
    List<CpMsgAuditMessageEntity> queryByCondition(Map<String, Object> map) throws Exception;
}
