/*
 * Declares message storage operations on top of BaseService.
 */
package com.zalmevel.emobile.module.msgaudit.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditMessageEntity;

import java.util.List;
import java.util.Map;

/**
 * 消息存储
 */
public interface CpMsgAuditMessageService extends BaseService<CpMsgAuditMessageEntity> {
    /**
     * The implementation decides how the keys and values in params are interpreted.
     */
    List<CpMsgAuditMessageEntity> queryByCondition(Map<String, Object> params) throws Exception;
}
