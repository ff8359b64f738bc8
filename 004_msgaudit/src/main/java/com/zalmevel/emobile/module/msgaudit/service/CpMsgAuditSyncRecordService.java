package com.zalmevel.emobile.module.msgaudit.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditSyncRecordEntity;

/**
 * 消息同步记录
 */
public interface CpMsgAuditSyncRecordService extends BaseService<CpMsgAuditSyncRecordEntity> {
}
