/*
 * MyBatis mapper for room-live records, adding a per-corp listing and a delete scoped to one corp
 * and room.
 */
package com.zalmevel.emobile.module.msgaudit.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditRoomLiveEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CpMsgAuditRoomLiveDao extends BaseDao<CpMsgAuditRoomLiveEntity> {

    List<CpMsgAuditRoomLiveEntity> queryByCorpId(String corpId) throws Exception;


    /**
     * Both ids scope the delete, so rows for the same room id under another corp stay untouched.
     */
    void deleteByCorpIdAndRoomId(@Param("corpId") String corpId, @Param("roomId") String roomId) throws Exception;

}
