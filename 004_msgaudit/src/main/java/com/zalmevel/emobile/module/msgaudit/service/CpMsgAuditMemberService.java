package com.zalmevel.emobile.module.msgaudit.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditMemberEntity;

/**
 * 成员
 */
public interface CpMsgAuditMemberService extends BaseService<CpMsgAuditMemberEntity> {

    /**
     *
     * @param corpId 企业id
     * @param memberId 成员id
     * @return 员工
     * @throws Exception Error
     */
    CpMsgAuditMemberEntity queryByCorpIdAndMemberId(String corpId, String memberId) throws Exception;
}
