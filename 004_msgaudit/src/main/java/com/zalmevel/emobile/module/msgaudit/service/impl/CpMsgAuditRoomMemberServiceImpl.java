/*
 * Spring service bean that finds a room membership by room id and member id through the injected
 * DAO.
 */
package com.zalmevel.emobile.module.msgaudit.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.impl.AbstractBaseServiceImpl;
import com.zalmevel.emobile.module.msgaudit.dao.CpMsgAuditRoomMemberDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditRoomMemberEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditRoomMemberService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CpMsgAuditRoomMemberServiceImpl extends AbstractBaseServiceImpl<CpMsgAuditRoomMemberEntity>
        implements CpMsgAuditRoomMemberService {

    @Autowired
    private CpMsgAuditRoomMemberDao roomMemberDao;

    /**
     * Hands back the field-injected DAO as a BaseDao; it is null outside Spring injection.
     */
    public BaseDao<CpMsgAuditRoomMemberEntity> getDao() {
        return roomMemberDao;
    }

    /**
     * Unlike the room lookup, it takes no company id and passes only the two ids to the DAO.
     */
    @Override
    public CpMsgAuditRoomMemberEntity queryByRoomIdAndMemberId(String roomId, String memberId) throws Exception {
        return roomMemberDao.queryByRoomIdAndMemberId(roomId, memberId);
    }
}
