/*
 * MyBatis mapper for archive key records, adding lookups by corp id alone and by corp id plus
 * version.
 */
package com.zalmevel.emobile.module.msgaudit.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditKeyEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CpMsgAuditKeyDao extends BaseDao<CpMsgAuditKeyEntity> {

    List<CpMsgAuditKeyEntity> queryByCorpId(@Param("corpId") String corpId) throws Exception;


    /**
     * A single-row query: MyBatis returns null when nothing matches, and the controller relies on
     * that null to allow creation.
     */
    CpMsgAuditKeyEntity queryByCorpIdAndVersion(@Param("corpId") String corpId, @Param("version") int version) throws Exception;

}
