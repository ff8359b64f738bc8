/*
 * Entity that adds only baseUserId to BaseEntity; the field has a getter but no setter here.
 */
package com.zalmevel.emobile.module.hrm.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class HrmUserEntity extends BaseEntity {

    private String baseUserId;

    public String getBaseUserId() {
        return baseUserId;
    }
}
