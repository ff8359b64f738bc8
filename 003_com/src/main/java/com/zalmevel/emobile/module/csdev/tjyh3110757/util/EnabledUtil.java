package com.zalmevel.emobile.module.csdev.tjyh3110757.util;

import com.zalmevel.emobile.common.util.PropertiesUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Switches of the file encryption service, in csdev/tjyh3110757/tjyh3110757.properties; each is off unless "true".
 */
public class EnabledUtil {

    private static final String FILE = "csdev/tjyh3110757/tjyh3110757.properties";

    private static boolean isOn(String key) {
        // Exact, case-sensitive match: "TRUE", "yes" or a missing key all count as off. Each
        // switch re-reads the file, so a call gives its current value.
        return "true".equals(PropertiesUtils.getProperty(FILE, key));
    }

    public static boolean getEnable() {
        return isOn("emobile.tjyh3110757.enable");
    }

    public static boolean getUploadEncrypt() {
        return isOn("emobile.tjyh3110757.uploadEncrypt");
    }

    public static boolean getDownloadDecrypt() {
        return isOn("emobile.tjyh3110757.downloadDecrypt");
    }

    /**
     * Whether the task after a file is saved runs in the background.
     */
    public static boolean syncDealTask() {
        return isOn("emobile.tjyh3110757.syncDealTask");
    }

    /**
     * File extensions that pass without the service, as one text.
     */
    public static String getWhitesuffixUpload() {
        // A missing key gives an empty text, never null.
        return StringUtils.defaultString(PropertiesUtils.getProperty(FILE, "emobile.tjyh3110757.whitesuffixUpload"));
    }

    public static String getWhitesuffixDownload() {
        // As for upload: a missing key gives an empty text.
        return StringUtils.defaultString(PropertiesUtils.getProperty(FILE, "emobile.tjyh3110757.whitesuffixDownload"));
    }
}
