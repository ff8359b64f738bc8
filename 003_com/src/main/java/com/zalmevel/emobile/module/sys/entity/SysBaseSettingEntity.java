/*
 * Reads back an Integer switch for file storage, which is null when absent, and an object storage
 * template held as a BaseEntity.
 */
package com.zalmevel.emobile.module.sys.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SysBaseSettingEntity extends BaseEntity {

    private Integer enableFileStorage;

    private BaseEntity ossTemplate;

    public Integer getEnableFileStorage() {
        return enableFileStorage;
    }

    public BaseEntity getOssTemplate() {
        return ossTemplate;
    }
}
