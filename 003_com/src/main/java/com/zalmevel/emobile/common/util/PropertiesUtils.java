package com.zalmevel.emobile.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {

    /**
     * Reads one value of a properties file on the class path; null when the file or the key is missing.
     */
    public static String getProperty(String resource, String key) {
        Properties properties = new Properties();
        // The file is read again on every call; nothing is cached.
        try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            properties.load(in);
        } catch (IOException e) {
            // A read error is treated like a missing file.
            return null;
        }
        return properties.getProperty(key);
    }
}
