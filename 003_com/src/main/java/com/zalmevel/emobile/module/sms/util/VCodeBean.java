/*
 * The four fields are plain get/set pairs with no checks. A new bean has a null code, zero times
 * and a count of 0. Nothing here compares the times or raises the count, so callers do both.
 */
package com.zalmevel.emobile.module.sms.util;

import java.io.Serializable;

/**
 * One verification code as cached, with its times in milliseconds and the failed tries.
 */
public class VCodeBean implements Serializable {

    private String code;

    private long createTime;

    private long expireTime;

    /**
     * Not bounded here; a caller that limits tries must compare it itself.
     */
    private int ccount;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public int getCcount() {
        return ccount;
    }

    public void setCcount(int ccount) {
        this.ccount = ccount;
    }
}
