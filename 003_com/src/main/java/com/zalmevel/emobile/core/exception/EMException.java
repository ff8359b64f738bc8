package com.zalmevel.emobile.core.exception;

import com.zalmevel.emobile.common.util.R;

/**
 * Refusal carrying the reply to give; EMExceptionHandler answers with it.
 */
public class EMException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final R r;

    /**
     * The reply gets errcode 500.
     */
    public EMException(String msg) {
        this(R.error(msg));
    }

    public EMException(R r) {
        // The reply's errmsg becomes the exception message, so logs show the same text.
        super(r.getErrorMsg());
        this.r = r;
    }

    public R getR() {
        return r;
    }
}
