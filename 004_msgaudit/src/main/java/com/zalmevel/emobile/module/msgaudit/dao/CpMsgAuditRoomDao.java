/*
 * MyBatis mapper for audit room records, adding a filtered list query and a single-room lookup by
 * corp and room id.
 */
package com.zalmevel.emobile.module.msgaudit.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditRoomEntity;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CpMsgAuditRoomDao extends BaseDao<CpMsgAuditRoomEntity> {

    /**
     * 根据条件查询
     *
     * @param map
     * @return
     */
    List<CpMsgAuditRoomEntity> queryByCondition(Map<String, Object> map) throws Exception;


    /**
     * A single-row result, so MyBatis returns null when the room is not found for that corp.
     */
    CpMsgAuditRoomEntity queryByCorpIdAndRoomId(@Param("corpId") String corpId, @Param("roomId") String roomId) throws Exception;


}
