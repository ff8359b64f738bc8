/*
 * Stand-in for Openfire's DefaultCache: a map whose entries expire maxLifetime milliseconds after they
 * were put (never when the lifetime is not above 0).
 */
package org.jivesoftware.util.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike Openfire's DefaultCache, this has no size bound and no least-recently-used eviction.
 */
public class DefaultCache<K, V> extends ConcurrentHashMap<K, V> implements Cache<K, V> {

    private final Map<Object, Long> putTimes = new ConcurrentHashMap<>();
    private volatile long maxLifetime;

    public DefaultCache(long maxLifetime) {
        this.maxLifetime = maxLifetime;
    }

    @Override
    public void setMaxLifetime(long maxLifetime) {
        this.maxLifetime = maxLifetime;
    }

    private void expire() {
        if (maxLifetime <= 0) {
            return;
        }
        long oldest = System.currentTimeMillis() - maxLifetime;
        for (Iterator<Map.Entry<Object, Long>> it = putTimes.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object, Long> entry = it.next();
            if (entry.getValue() < oldest) {
                super.remove(entry.getKey());
                it.remove();
            }
        }
    }

    @Override
    public V put(K key, V value) {
        if (value == null) {
            return remove(key);
        }
        putTimes.put(key, System.currentTimeMillis());
        return super.put(key, value);
    }

    @Override
    public V get(Object key) {
        // Only get expires entries here, so containsKey, size and iteration still see stale ones,
        // which Openfire's cache drops first.
        expire();
        return super.get(key);
    }

    @Override
    public V remove(Object key) {
        putTimes.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        putTimes.clear();
        super.clear();
    }
}
