package com.zalmevel.emobile.core.util;

import com.zalmevel.emobile.core.context.SpringApplicationContext;

import org.springframework.core.env.Environment;

/**
 * Switches of the application, read from its settings (emobile.*).
 */
public class BaseSettingUtils {

    private static Environment env() {
        // Looked up on each call, so these work only after Spring has started.
        return SpringApplicationContext.getBean(Environment.class);
    }

    /**
     * "2" logs the data exchanged with the OA system.
     */
    public static String getIsLogSyncOauserDate() {
        // Unset gives an empty text, never null.
        return env().getProperty("emobile.isLogSyncOauserDate", "");
    }

    /**
     * Failed tries allowed on one verification code; 0 or less checks no count.
     */
    public static int getVerifyVCodeLimit() {
        // Unset gives 0, which turns the count off.
        return env().getProperty("emobile.verifyVCodeLimit", Integer.class, 0);
    }

    /**
     * Whether DingTalk mobile numbers are taken as they are, without the country code.
     */
    public static boolean enabledSyncDDBusAccount() {
        // Unset gives false.
        return env().getProperty("emobile.syncDDBusAccount", Boolean.class, false);
    }
}
