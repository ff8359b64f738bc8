/*
 * Read-only view of a tenant admin's open user id, user name and base user id: it has getters and
 * no setters.
 */
package com.zalmevel.emobile.module.sys.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SysTenantAdminDetailEntity extends BaseEntity {

    private String openUserId;

    private String userName;

    private String baseUserId;

    public String getOpenUserId() {
        return openUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getBaseUserId() {
        return baseUserId;
    }
}
