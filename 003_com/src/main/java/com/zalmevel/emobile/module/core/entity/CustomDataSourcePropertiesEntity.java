/*
 * Carries a database user name and password, written through setters; the class has no getters.
 */
package com.zalmevel.emobile.module.core.entity;

public class CustomDataSourcePropertiesEntity {

    private String username;

    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
