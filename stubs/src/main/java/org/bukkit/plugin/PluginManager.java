package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bukkit API's plugin manager: it holds every plugin the stand-in server loaded.
 */
public final class PluginManager {

    private final List<Plugin> plugins = new ArrayList<>();

    public void register(Plugin plugin) {
        plugins.add(plugin);
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }
}
