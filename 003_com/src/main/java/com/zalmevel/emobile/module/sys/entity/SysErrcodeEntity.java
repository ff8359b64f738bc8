/*
 * Pairs a numeric error code with its message. The code can only be set here, while the message
 * can be both set and read.
 */
package com.zalmevel.emobile.module.sys.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SysErrcodeEntity extends BaseEntity {

    private int errcode;

    private String errmsg;

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
