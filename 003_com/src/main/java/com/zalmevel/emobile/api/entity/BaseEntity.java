package com.zalmevel.emobile.api.entity;

import java.io.Serializable;

/**
 * Base of the entities: every row is known by a string id.
 */
public class BaseEntity implements Serializable {

    /**
     * Null until set; nothing here makes or checks the id.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
