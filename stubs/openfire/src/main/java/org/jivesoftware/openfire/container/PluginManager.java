/* Stand-in for Openfire's PluginManager: the loaded plugins by name (the host's start loads them). */
package org.jivesoftware.openfire.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public void register(String name, Plugin plugin) {
        plugins.put(name, plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public String getName(Plugin plugin) {
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            if (entry.getValue() == plugin) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void destroyPlugins() {
        for (Plugin plugin : plugins.values()) {
            plugin.destroyPlugin();
        }
        plugins.clear();
    }
}
