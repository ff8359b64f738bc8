/*
 * Carries the client type of a token as an Integer, which is null when unset.
 */
package com.zalmevel.emobile.module.sys.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SysBaseUserTokenEntity extends BaseEntity {

    private Integer clientType;

    public Integer getClientType() {
        return clientType;
    }
}
