package com.zalmevel.emobile.module.msgaudit.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditRoomLiveEntity;

import java.util.List;

/**
 * 存活的群聊
 */
public interface CpMsgAuditRoomLiveService extends BaseService<CpMsgAuditRoomLiveEntity> {

    /**
     *
     * @param corpId 企业id
     * @return 群聊
     * @throws Exception Error
     */
    List<CpMsgAuditRoomLiveEntity> queryByCorpId(String corpId) throws Exception;

    /**
     *
     * @param corpId 企业id
     * @param roomId 群聊id
     * @throws Exception Error
     */
    void deleteByCorpIdAndRoomId(String corpId, String roomId) throws Exception;
}
