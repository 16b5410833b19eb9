/*
 * Stateless static helper that finds other plugins through the server's plugin manager; it cannot
 * be instantiated.
 */
package net.beltaza.friends.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Looks up another installed plugin by name.
 */
public final class SKLookup {

    private SKLookup() {
    }

    /** The plugin with that name, or {@code null} if it is not installed. */
    public static Plugin find(String pluginName) {
        return Bukkit.getPluginManager().getPlugin(pluginName);
    }
}
