package com.zalmevel.emobile.common.util;

import org.apache.commons.lang3.StringUtils;

public class CommUtils {

    /**
     * A user's mobile field may hold several numbers separated by commas; the first one is used.
     */
    public static String getMobileFromStr(String mobiles) {
        // Example: " 13800, 13900" gives "13800"; null or blank gives null.
        return StringUtils.isBlank(mobiles) ? null : mobiles.split(",")[0].trim();
    }
}
