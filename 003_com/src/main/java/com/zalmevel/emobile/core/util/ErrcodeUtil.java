package com.zalmevel.emobile.core.util;

import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.core.exception.EMException;
import com.zalmevel.emobile.module.sys.entity.SysErrcodeEntity;

/**
 * Error codes and their texts; the table of texts per language is not in this tree, so a code's text names the code.
 */
public class ErrcodeUtil {

    public static SysErrcodeEntity getErrcode(int errcode) {
        return getErrcode(errcode, null);
    }

    /**
     * lang is not used; a code has the same text in every language.
     */
    public static SysErrcodeEntity getErrcode(int errcode, String lang) {
        SysErrcodeEntity entity = new SysErrcodeEntity();
        entity.setErrcode(errcode);
        // Example: 4001 gives errmsg "errcode 4001".
        entity.setErrmsg("errcode " + errcode);
        return entity;
    }

    public static R getR(int errcode) {
        return R.error(errcode, getErrcode(errcode).getErrmsg());
    }

    public static EMException getEx(int errcode) {
        // The exception carries the code, so the handler answers with it rather than 500.
        return new EMException(getR(errcode));
    }
}
