/*
 * MyBatis mapper for saved file rows, with only the operations it inherits from BaseDao.
 */
package com.zalmevel.emobile.module.sys.dao;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.module.sys.entity.SysBaseFileEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysBaseFileDao extends BaseDao<SysBaseFileEntity> {
}
