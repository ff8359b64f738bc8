package com.zalmevel.emobile.module.msgaudit.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditRoomMemberEntity;

/**
 * 群成员
 */
public interface CpMsgAuditRoomMemberService extends BaseService<CpMsgAuditRoomMemberEntity> {

    /**
     *
     * @param roomId 群聊id
     * @param memberId 成员id
     * @return 群成员
     * @throws Exception Error
     */
    CpMsgAuditRoomMemberEntity queryByRoomIdAndMemberId(String roomId, String memberId) throws Exception;
}
