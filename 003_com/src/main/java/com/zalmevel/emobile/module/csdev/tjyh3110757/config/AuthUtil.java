package com.zalmevel.emobile.module.csdev.tjyh3110757.config;

import com.zalmevel.emobile.common.util.PropertiesUtils;

/**
 * Settings of the signed requests, in csdev/tjyh3110757/tjyh3110757.properties.
 */
public class AuthUtil {

    /**
     * Read again on each call; a missing file or key gives null from every getter.
     */
    private static final String FILE = "csdev/tjyh3110757/tjyh3110757.properties";

    /**
     * Paths that need a signature, separated by commas; * stands for any characters.
     */
    public static String getAuthUrl() {
        return PropertiesUtils.getProperty(FILE, "emobile.tjyh3110757.authUrl");
    }

    public static String getSystemid() {
        return PropertiesUtils.getProperty(FILE, "emobile.tjyh3110757.systemid");
    }

    public static String getPassword() {
        return PropertiesUtils.getProperty(FILE, "emobile.tjyh3110757.password");
    }
}
