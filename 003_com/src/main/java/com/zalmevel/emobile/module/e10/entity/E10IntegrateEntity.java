/*
 * E10 integration settings: its address and corp id; E10ManagerUtil builds the cached token's key
 * from the corp id.
 */
package com.zalmevel.emobile.module.e10.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class E10IntegrateEntity extends BaseEntity {

    private String emUrl;

    private String emCorpid;

    public String getEmUrl() {
        return emUrl;
    }

    public String getEmCorpid() {
        return emCorpid;
    }
}
