/* Stand-in for Openfire's CacheFactory: one cache per name, its lifetime from cache.<name>.maxLifetime. */
package org.jivesoftware.util.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.util.JiveGlobals;

public class CacheFactory {

    private static final Map<String, Cache> caches = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Cache> T createCache(String name) {
        Cache cache = caches.get(name);
        if (cache == null) {
            String key = "cache." + name.replaceAll(" ", "") + ".maxLifetime";
            // Here an unset lifetime never expires and there is no size limit, unlike Openfire's
            // default caches.
            cache = new DefaultCache(JiveGlobals.getLongProperty(key, -1));
            caches.put(name, cache);
        }
        return (T) cache;
    }
}
