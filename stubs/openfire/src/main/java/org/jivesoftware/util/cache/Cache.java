/* Stand-in for Openfire's Cache. */
package org.jivesoftware.util.cache;

import java.util.Map;

public interface Cache<K, V> extends Map<K, V> {

    void setMaxLifetime(long maxLifetime);
}
