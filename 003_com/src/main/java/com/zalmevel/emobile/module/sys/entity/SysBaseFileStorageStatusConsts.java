package com.zalmevel.emobile.module.sys.entity;

/**
 * Where a stored file stands in its copy to the object storage.
 */
public class SysBaseFileStorageStatusConsts {

    /**
     * Equal to an int field's default, so a file never set is in this state.
     */
    public static final int NOT_STORE = 0;
}
