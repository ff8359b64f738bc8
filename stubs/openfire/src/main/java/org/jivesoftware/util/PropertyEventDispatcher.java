/* Stand-in for Openfire's PropertyEventDispatcher: tells the registered listeners of property changes. */
package org.jivesoftware.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PropertyEventDispatcher {

    /**
     * Openfire also has xml_property_set and xml_property_deleted; this stub has only the two
     * database-property events.
     */
    public enum EventType { property_set, property_deleted }

    private static final List<PropertyEventListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(PropertyEventListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PropertyEventListener listener) {
        listeners.remove(listener);
    }

    public static void dispatchEvent(String property, EventType eventType, Map<String, Object> params) {
        for (PropertyEventListener listener : listeners) {
            if (eventType == EventType.property_set) {
                listener.propertySet(property, params);
            } else {
                listener.propertyDeleted(property, params);
            }
        }
    }
}
