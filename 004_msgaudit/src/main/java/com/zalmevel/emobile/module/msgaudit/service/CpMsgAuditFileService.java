package com.zalmevel.emobile.module.msgaudit.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditFileEntity;

import java.util.List;

/**
 * 存档文件
 */
public interface CpMsgAuditFileService extends BaseService<CpMsgAuditFileEntity> {

    /**
     * 查询未同步的文档
     * @return 文档
     * @throws Exception Error
     */
    List<CpMsgAuditFileEntity> queryNotSync() throws Exception;
}
