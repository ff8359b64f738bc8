package com.zalmevel.emobile.module.msgaudit.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditSyncSettingEntity;

/**
 * 消息同步设置
 */
public interface CpMsgAuditSyncSettingService extends BaseService<CpMsgAuditSyncSettingEntity> {

    /**
     *
     * @param corpId 企业id
     * @return 消息同步设置
     * @throws Exception Error
     */
    CpMsgAuditSyncSettingEntity queryLast(String corpId) throws Exception;
}
