/*
 * Stand-in for Openfire's JiveGlobals: the server's properties, seeded from
 * <home>/conf/openfire.properties, then from the ofProperty table once the database is up.
 * Setting or deleting a property writes it to ofProperty and tells the property listeners.
 */
package org.jivesoftware.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveGlobals {

    private static final Logger Log = LoggerFactory.getLogger(JiveGlobals.class);

    private static String home;
    private static Map<String, String> properties;
    private static boolean databaseReady;

    public static synchronized String getHomeDirectory() {
        if (home == null) {
            home = new File(System.getProperty("openfireHome", "home")).getAbsolutePath();
        }
        return home;
    }

    private static synchronized Map<String, String> props() {
        if (properties == null) {
            properties = new ConcurrentHashMap<>();
            // Reads a Java properties file, whereas Openfire's JiveGlobals keeps its local
            // settings in conf/openfire.xml.
            File file = new File(getHomeDirectory(), "conf/openfire.properties");
            if (file.isFile()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    Properties p = new Properties();
                    p.load(reader);
                    for (String name : p.stringPropertyNames()) {
                        properties.put(name, p.getProperty(name).trim());
                    }
                } catch (Exception e) {
                    Log.error("cannot read " + file, e);
                }
            }
        }
        return properties;
    }

    /** Called by the host once the database is up: properties kept in ofProperty win over the file. */
    public static void loadDatabaseProperties() {
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement("SELECT name, propValue FROM ofProperty");
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                props().put(rs.getString(1), rs.getString(2) == null ? "" : rs.getString(2));
            }
            databaseReady = true;
        } catch (Exception e) {
            Log.error("cannot read ofProperty", e);
        }
    }

    public static String getProperty(String name) {
        return props().get(name);
    }

    public static String getProperty(String name, String defaultValue) {
        String value = props().get(name);
        return value != null ? value : defaultValue;
    }

    public static int getIntProperty(String name, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(name));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long getLongProperty(String name, long defaultValue) {
        try {
            return Long.parseLong(getProperty(name));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean getBooleanProperty(String name) {
        return Boolean.parseBoolean(getProperty(name));
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public static void setProperty(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        props().put(name, value);
        // Before loadDatabaseProperties has succeeded, a set value stays in memory only; outside
        // setup mode Openfire writes it to ofProperty at once.
        if (databaseReady) {
            store("DELETE FROM ofProperty WHERE name=?", name, null);
            store("INSERT INTO ofProperty (name, propValue) VALUES (?, ?)", name, value);
        }
        PropertyEventDispatcher.dispatchEvent(name, PropertyEventDispatcher.EventType.property_set,
                Collections.<String, Object>singletonMap("value", value));
    }

    public static void deleteProperty(String name) {
        // Removes only this exact name; Openfire's JiveGlobals also removes the properties nested
        // under it.
        props().remove(name);
        if (databaseReady) {
            store("DELETE FROM ofProperty WHERE name=?", name, null);
        }
        PropertyEventDispatcher.dispatchEvent(name, PropertyEventDispatcher.EventType.property_deleted,
                Collections.<String, Object>emptyMap());
    }

    private static void store(String sql, String name, String value) {
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, name);
            if (value != null) {
                pstmt.setString(2, value);
            }
            pstmt.executeUpdate();
        } catch (Exception e) {
            Log.error("cannot write property " + name, e);
        }
    }
}
