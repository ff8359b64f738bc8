/*
 * MyBatis mapper for audit file records, adding to the inherited BaseDao operations a lookup of
 * records still awaiting sync.
 */
package com.zalmevel.emobile.module.msgaudit.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditFileEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpMsgAuditFileDao extends BaseDao<CpMsgAuditFileEntity> {
    /**
     * 查询未同步的记录
     *
     * @return
     * @throws Exception
     */
    List<CpMsgAuditFileEntity> queryNotSync() throws Exception;

}
