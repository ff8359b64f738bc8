/*
 * Spring service bean for group chat details: a single lookup by company id and room id and a list
 * query by a parameter map, both delegated to the injected room DAO.
 */
package com.zalmevel.emobile.module.msgaudit.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.impl.AbstractBaseServiceImpl;
import com.zalmevel.emobile.module.msgaudit.dao.CpMsgAuditRoomDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditRoomEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditRoomService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CpMsgAuditRoomServiceImpl extends AbstractBaseServiceImpl<CpMsgAuditRoomEntity> implements CpMsgAuditRoomService {

    @Autowired
    private CpMsgAuditRoomDao roomDao;

    /**
     * Returns the injected DAO as a BaseDao; it is null until Spring injects it.
     */
    public BaseDao<CpMsgAuditRoomEntity> getDao() {
        return roomDao;
    }

    @Override
    public CpMsgAuditRoomEntity queryByCorpIdAndRoomId(String corpId, String roomId) throws Exception {
        return roomDao.queryByCorpIdAndRoomId(corpId, roomId);
    }

    /**
     * The params map is forwarded unchanged, and the DAO decides which keys count.
     */
    @Override
    public List<CpMsgAuditRoomEntity> queryByCondition(Map<String, Object> params) throws Exception {
        return roomDao.queryByCondition(params);
    }
}
