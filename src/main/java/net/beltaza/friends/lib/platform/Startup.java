/*
 * Reports a successful start in the server log.
 */
package net.beltaza.friends.lib.platform;

import org.bukkit.plugin.Plugin;

/** The start-up line. */
public final class Startup {

    private Startup() {
    }

    /** Logs that the plugin, with its version, is running. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " is running.");
    }
}
