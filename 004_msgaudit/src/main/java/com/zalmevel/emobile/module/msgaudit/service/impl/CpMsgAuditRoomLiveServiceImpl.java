/*
 * Spring service bean for live group chats: listing by company and deleting one company and room
 * pair are both forwarded to the injected DAO without checks.
 */
package com.zalmevel.emobile.module.msgaudit.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.impl.AbstractBaseServiceImpl;
import com.zalmevel.emobile.module.msgaudit.dao.CpMsgAuditRoomLiveDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditRoomLiveEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditRoomLiveService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CpMsgAuditRoomLiveServiceImpl extends AbstractBaseServiceImpl<CpMsgAuditRoomLiveEntity> implements CpMsgAuditRoomLiveService {
   
    @Autowired
    private CpMsgAuditRoomLiveDao roomLiveDao;

    /**
     * Returns the injected DAO typed as BaseDao; it is null until Spring sets the field.
     */
    public BaseDao<CpMsgAuditRoomLiveEntity> getDao() {
        return roomLiveDao;
    }

    @Override
    public List<CpMsgAuditRoomLiveEntity> queryByCorpId(String corpId) throws Exception {
        return roomLiveDao.queryByCorpId(corpId);
    }

    /**
     * Returns nothing, so a caller cannot tell from this method whether a row was removed.
     */
    @Override
    public void deleteByCorpIdAndRoomId(String corpId, String roomId) throws Exception {
        roomLiveDao.deleteByCorpIdAndRoomId(corpId, roomId);
    }
}
