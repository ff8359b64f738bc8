/*
 * Spring service bean that answers file queries by passing them straight to an injected DAO.
 */
package com.zalmevel.emobile.module.msgaudit.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.impl.AbstractBaseServiceImpl;
import com.zalmevel.emobile.module.msgaudit.dao.CpMsgAuditFileDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditFileEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditFileService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CpMsgAuditFileServiceImpl extends AbstractBaseServiceImpl<CpMsgAuditFileEntity> implements CpMsgAuditFileService {

    @Autowired
    private CpMsgAuditFileDao fileDao;

    /**
     * Exposes the injected DAO typed as BaseDao; it is null until Spring injects the field.
     */
    public BaseDao<CpMsgAuditFileEntity> getDao() {
        return fileDao;
    }

    /**
     * Adds no filtering or checks; an empty or null result is whatever the DAO returns.
     */
    @Override
    public List<CpMsgAuditFileEntity> queryNotSync() throws Exception {
        return fileDao.queryNotSync();
    }
}
