/*
 * MyBatis mapper for sync-setting rows, adding a single-record lookup per corp.
 */
package com.zalmevel.emobile.module.msgaudit.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditSyncSettingEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpMsgAuditSyncSettingDao extends BaseDao<CpMsgAuditSyncSettingEntity> {

    /**
     * Returns one setting, or null when the corp has none.
     */
    CpMsgAuditSyncSettingEntity queryLast(String corpId) throws Exception;
}
