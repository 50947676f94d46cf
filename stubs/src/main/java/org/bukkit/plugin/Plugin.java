package org.bukkit.plugin;

/**
 * Stand-in for the Bukkit API's plugin type.
 */
public interface Plugin {

    String getName();

    void onEnable();

    void onDisable();
}
