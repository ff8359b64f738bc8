/*
 * Spring service bean that reads a company's sync setting through the injected DAO's queryLast.
 */
package com.zalmevel.emobile.module.msgaudit.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.impl.AbstractBaseServiceImpl;
import com.zalmevel.emobile.module.msgaudit.dao.CpMsgAuditSyncSettingDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditSyncSettingEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditSyncSettingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CpMsgAuditSyncSettingServiceImpl extends AbstractBaseServiceImpl<CpMsgAuditSyncSettingEntity>
        implements CpMsgAuditSyncSettingService {

    @Autowired
    private CpMsgAuditSyncSettingDao syncSettingDao;

    /**
     * Exposes the injected DAO as a BaseDao; it is null until Spring fills the field.
     */
    public BaseDao<CpMsgAuditSyncSettingEntity> getDao() {
        return syncSettingDao;
    }

    /**
     * corpId goes to the DAO unchecked; if no setting exists, the result is whatever the DAO
     * returns.
     */
    @Override
    public CpMsgAuditSyncSettingEntity queryLast(String corpId) throws Exception {
        return syncSettingDao.queryLast(corpId);
    }
}
