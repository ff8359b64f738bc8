/*
 * MyBatis mapper for sync-record rows, using only the inherited BaseDao operations.
 */
package com.zalmevel.emobile.module.msgaudit.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditSyncRecordEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpMsgAuditSyncRecordDao extends BaseDao<CpMsgAuditSyncRecordEntity> {
}
