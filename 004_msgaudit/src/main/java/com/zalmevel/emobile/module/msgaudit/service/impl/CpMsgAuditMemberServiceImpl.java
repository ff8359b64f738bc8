/*
 * Spring service bean that looks up a member by company id and member id by delegating to the
 * injected member DAO.
 */
package com.zalmevel.emobile.module.msgaudit.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.impl.AbstractBaseServiceImpl;
import com.zalmevel.emobile.module.msgaudit.dao.CpMsgAuditMemberDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditMemberEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditMemberService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CpMsgAuditMemberServiceImpl extends AbstractBaseServiceImpl<CpMsgAuditMemberEntity>
        implements CpMsgAuditMemberService {

    @Autowired
    private CpMsgAuditMemberDao memberDao;

    /**
     * Returns the injected DAO as a BaseDao; it is null until Spring fills the field.
     */
    public BaseDao<CpMsgAuditMemberEntity> getDao() {
        return memberDao;
    }

    /**
     * Arguments pass through unchecked, so nulls reach the DAO directly.
     */
    @Override
    public CpMsgAuditMemberEntity queryByCorpIdAndMemberId(String corpId, String memberId) throws Exception {
        return memberDao.queryByCorpIdAndMemberId(corpId, memberId);
    }
}
