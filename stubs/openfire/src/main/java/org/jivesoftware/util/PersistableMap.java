/* Stand-in for Openfire's PersistableMap: a map whose changes its owner writes through to storage. */
package org.jivesoftware.util;

import java.util.HashMap;

public abstract class PersistableMap<K, V> extends HashMap<K, V> {
}
