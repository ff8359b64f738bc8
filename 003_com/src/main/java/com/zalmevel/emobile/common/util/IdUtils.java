package com.zalmevel.emobile.common.util;

import java.util.UUID;

public class IdUtils {

    /**
     * A new random secret of 32 hex digits.
     */
    public static String getSecret() {
        // A UUID's 36 characters less its four dashes leave 32.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
