/*
 * Spring service bean for key records; each query forwards its arguments unchanged to the injected
 * key DAO and returns the result as is.
 */
package com.zalmevel.emobile.module.msgaudit.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.impl.AbstractBaseServiceImpl;
import com.zalmevel.emobile.module.msgaudit.dao.CpMsgAuditKeyDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditKeyEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditKeyService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CpMsgAuditKeyServiceImpl extends AbstractBaseServiceImpl<CpMsgAuditKeyEntity> implements CpMsgAuditKeyService {

    @Autowired
    private CpMsgAuditKeyDao keyDao;

    /**
     * Gives out the field-injected DAO, which stays null outside a Spring container.
     */
    public BaseDao<CpMsgAuditKeyEntity> getDao() {
        return keyDao;
    }

    @Override
    public List<CpMsgAuditKeyEntity> queryByCorpId(String corpId) throws Exception {
        return keyDao.queryByCorpId(corpId);
    }

    /**
     * There is no null check on corpId; a missing corpId and version pair yields whatever the DAO
     * returns.
     */
    @Override
    public CpMsgAuditKeyEntity queryByCorpIdAndVersion(String corpId, int version) throws Exception {
        return keyDao.queryByCorpIdAndVersion(corpId, version);
    }
}
