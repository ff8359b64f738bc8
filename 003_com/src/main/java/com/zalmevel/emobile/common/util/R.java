package com.zalmevel.emobile.common.util;

import java.util.HashMap;

/**
 * Reply body: errcode 0 and errmsg "ok" on success, other entries added with put.
 */
public class R extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public R() {
        put("errcode", 0);
        put("errmsg", "ok");
    }

    public static R ok() {
        return new R();
    }

    public static R ok(String msg) {
        return new R().put("errmsg", msg);
    }

    public static R error() {
        return error(500, "unknown error");
    }

    public static R error(String msg) {
        return error(500, msg);
    }

    public static R error(int errcode, String msg) {
        return new R().put("errcode", errcode).put("errmsg", msg);
    }

    public int getErrorCode() {
        return ((Number) get("errcode")).intValue();
    }

    public String getErrorMsg() {
        return (String) get("errmsg");
    }

    @Override
    public R put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
