/*
 * MyBatis mapper for room-member records, adding a lookup of one member within one room.
 */
package com.zalmevel.emobile.module.msgaudit.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditRoomMemberEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CpMsgAuditRoomMemberDao extends BaseDao<CpMsgAuditRoomMemberEntity> {


    /**
     * Unlike the other lookups here, this method declares no checked exception.
     */
    CpMsgAuditRoomMemberEntity queryByRoomIdAndMemberId(@Param("roomId") String roomId, @Param("memberId") String memberId);
}
