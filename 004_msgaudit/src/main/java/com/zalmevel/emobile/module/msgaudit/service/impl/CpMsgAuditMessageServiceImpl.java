/*
 * Spring service bean for stored messages; its conditional query passes a parameter map straight
 * to the injected message DAO.
 */
package com.zalmevel.emobile.module.msgaudit.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.impl.AbstractBaseServiceImpl;
import com.zalmevel.emobile.module.msgaudit.dao.CpMsgAuditMessageDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditMessageEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditMessageService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CpMsgAuditMessageServiceImpl extends AbstractBaseServiceImpl<CpMsgAuditMessageEntity> implements CpMsgAuditMessageService {
    
    @Autowired
    private CpMsgAuditMessageDao messageDao;

    /**
     * Returns the field-injected DAO as a BaseDao; it is null until Spring injects it.
     */
    public BaseDao<CpMsgAuditMessageEntity> getDao() {
        return messageDao;
    }

    /**
     * The map is forwarded as given, so its keys must match what the DAO expects, and no defaults
     * are added.
     */
    @Override
    public List<CpMsgAuditMessageEntity> queryByCondition(Map<String, Object> params) throws Exception {
        return messageDao.queryByCondition(params);
    }
}
