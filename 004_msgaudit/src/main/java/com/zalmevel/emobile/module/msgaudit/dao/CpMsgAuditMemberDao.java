/*
 * MyBatis mapper for audit member records, adding a lookup of one member by corp id and member id.
 */
package com.zalmevel.emobile.module.msgaudit.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditMemberEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CpMsgAuditMemberDao extends BaseDao<CpMsgAuditMemberEntity> {


    /**
     * Both keys are needed because member ids are looked up within a corp.
     */
    CpMsgAuditMemberEntity queryByCorpIdAndMemberId(@Param("corpId") String corpId, @Param("memberId") String memberId) throws Exception;


}
