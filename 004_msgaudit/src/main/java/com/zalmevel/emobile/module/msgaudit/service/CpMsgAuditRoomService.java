package com.zalmevel.emobile.module.msgaudit.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditRoomEntity;

import java.util.List;
import java.util.Map;

/**
 * 群信息
 */
public interface CpMsgAuditRoomService extends BaseService<CpMsgAuditRoomEntity> {

    /**
     *
     * @param corpId 企业id
     * @param roomId 群聊id
     * @return 群信息
     * @throws Exception Error
     */
    CpMsgAuditRoomEntity queryByCorpIdAndRoomId(String corpId, String roomId) throws Exception;

    /**
     * 根据条件查询群列表
     * @param params 参数信息
     * @return 群列表
     * @throws Exception Error
     */
    List<CpMsgAuditRoomEntity> queryByCondition(Map<String, Object> params) throws Exception;
}
