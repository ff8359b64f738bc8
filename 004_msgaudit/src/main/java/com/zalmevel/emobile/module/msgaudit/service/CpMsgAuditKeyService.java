package com.zalmevel.emobile.module.msgaudit.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditKeyEntity;

import java.util.List;

/**
 * 公钥
 */
public interface CpMsgAuditKeyService extends BaseService<CpMsgAuditKeyEntity> {

    /**
     * 根据企业查询
     * @param corpId 企业id
     * @return 所有
     * @throws Exception Error
     */
    List<CpMsgAuditKeyEntity> queryByCorpId(String corpId) throws Exception;

    /**
     *
     * @param corpId 企业id
     * @param version 版本
     * @return 公钥
     * @throws Exception Error
     */
    CpMsgAuditKeyEntity queryByCorpIdAndVersion(String corpId, int version) throws Exception;
}
