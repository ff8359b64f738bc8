/*
 * Keeps one ConcurrentHashMap per CommonCacheModule value, all created once when the class loads,
 * so reads, writes and removals always find a map for their module; nothing here ever expires an
 * entry.
 */
package com.zalmevel.emobile.core.util.cache;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory caches, one per module.
 */
public class CommonCacheUtils {

    /**
     * The EnumMap itself is not synchronized, but it is only written in the static block; later
     * calls only read it and change the inner maps.
     */
    private static final Map<CommonCacheModule, Map<String, Object>> CACHES = new EnumMap<CommonCacheModule, Map<String, Object>>(CommonCacheModule.class);

    static {
        for (CommonCacheModule module : CommonCacheModule.values()) {
            CACHES.put(module, new ConcurrentHashMap<String, Object>());
        }
    }

    public static Object getCache(CommonCacheModule module, String key) {
        return CACHES.get(module).get(key);
    }

    public static void makeCache(CommonCacheModule module, String key, Object value) {
        // A null key or value throws, since ConcurrentHashMap refuses both; a second put for the
        // same key replaces the first value.
        CACHES.get(module).put(key, value);
    }

    public static void removeCache(CommonCacheModule module, String key) {
        CACHES.get(module).remove(key);
    }
}
