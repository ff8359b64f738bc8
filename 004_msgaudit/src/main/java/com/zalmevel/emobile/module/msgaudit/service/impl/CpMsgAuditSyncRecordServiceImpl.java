/*
 * Spring service bean for sync records that declares no query of its own and only exposes the
 * injected DAO through getDao.
 */
package com.zalmevel.emobile.module.msgaudit.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.impl.AbstractBaseServiceImpl;
import com.zalmevel.emobile.module.msgaudit.dao.CpMsgAuditSyncRecordDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditSyncRecordEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditSyncRecordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CpMsgAuditSyncRecordServiceImpl extends AbstractBaseServiceImpl<CpMsgAuditSyncRecordEntity> implements CpMsgAuditSyncRecordService {
    
    @Autowired
    private CpMsgAuditSyncRecordDao syncRecordDao;

    /**
     * Returns the field-injected DAO typed as BaseDao; it is null until Spring sets it.
     */
    public BaseDao<CpMsgAuditSyncRecordEntity> getDao() {
        return syncRecordDao;
    }
}
